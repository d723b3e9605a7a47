// Stand-in for Minecraft's Enchantment (the game can't be had here): only what this mod calls.
package net.minecraft.world.item.enchantment;

/** An enchantment, by its id. */
public class Enchantment {
    private final String id;

    public Enchantment(String id) {
        this.id = id;
    }

    /** Stand-in: the registry id, as written in the item's tag. */
    public String id() {
        return id;
    }
}
