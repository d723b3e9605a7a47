// Stand-in for Minecraft's CreativeModeTab (the game can't be had here): only what this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A tab of the creative inventory and the items it shows. */
public class CreativeModeTab {
    private final String id;
    private final Component name;
    private final Type type;
    final List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(String id, String name, Type type) {
        this.id = id;
        this.name = Component.m_237113_(name);
        this.type = type;
    }

    /** getDisplayName */
    public Component m_40786_() {
        return name;
    }

    /** getType */
    public Type m_257962_() {
        return type;
    }

    /** getDisplayItems */
    public Collection<ItemStack> m_260957_() {
        return List.copyOf(displayItems);
    }

    String id() {
        return id;
    }

    /** The kinds of tab. */
    public enum Type {
        CATEGORY, INVENTORY, HOTBAR, SEARCH
    }
}
