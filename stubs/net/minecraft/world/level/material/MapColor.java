// Stand-in for Minecraft's MapColor (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.material;

/** A block's colour on maps. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    /** STONE */
    public static final MapColor f_283947_ = new MapColor(11, 0x707070);

    public final int id;
    public final int col;

    public MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
