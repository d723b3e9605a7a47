// Stand-in for Minecraft's SoundType (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block;

/** The sounds of a block, by name only (no sound plays here). */
public class SoundType {
    /** STONE */
    public static final SoundType f_56742_ = new SoundType("stone");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
