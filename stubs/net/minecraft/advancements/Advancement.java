// Stand-in for Minecraft's Advancement (the game can't be had here): only what this mod calls.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its id and the criteria that complete it (all of them). */
public class Advancement {
    private final ResourceLocation id;
    private final Map<String, Object> criteria = new LinkedHashMap<>();

    public Advancement(ResourceLocation id, String... criteria) {
        this.id = id;
        for (String c : criteria) this.criteria.put(c, c);
    }

    /** getId */
    public ResourceLocation m_138327_() {
        return id;
    }

    /** getCriteria */
    public Map<String, Object> m_138325_() {
        return criteria;
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
