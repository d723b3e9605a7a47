// Stand-in for Minecraft's StringRepresentable (the game can't be had here): only what this mod calls.
package net.minecraft.util;

/** A value with a name for saving. */
public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
