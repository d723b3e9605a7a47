// Stand-in for Minecraft's Enchantments (the game can't be had here): only what this mod calls.
package net.minecraft.world.item.enchantment;

/** The vanilla enchantments used here. */
public final class Enchantments {
    /** SHARPNESS */
    public static final Enchantment f_44977_ = new Enchantment("minecraft:sharpness");

    private Enchantments() {
    }
}
