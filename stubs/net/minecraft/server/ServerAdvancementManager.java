// Stand-in for Minecraft's ServerAdvancementManager (the game can't be had here): only what this mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements: a few vanilla ones stand for them all here. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> all = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        add(new Advancement(new ResourceLocation("story/root"), "crafting_table"));
        add(new Advancement(new ResourceLocation("story/mine_stone"), "get_stone"));
        add(new Advancement(new ResourceLocation("story/upgrade_tools"), "stone_pickaxe"));
        add(new Advancement(new ResourceLocation("story/smelt_iron"), "iron"));
    }

    private void add(Advancement a) {
        all.put(a.m_138327_(), a);
    }

    /** getAdvancement */
    @Nullable
    public Advancement m_136041_(ResourceLocation id) {
        return all.get(id);
    }

    /** getAllAdvancements */
    public Collection<Advancement> m_136028_() {
        return all.values();
    }
}
