// Stand-in for Minecraft's LevelResource (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.storage;

/** A folder or file inside the world folder. */
public final class LevelResource {
    /** PLAYER_ADVANCEMENTS_DIR */
    public static final LevelResource f_78174_ = new LevelResource("advancements");
    /** ROOT */
    public static final LevelResource f_78182_ = new LevelResource(".");
    /** PLAYER_DATA_DIR */
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    /** DATA */
    public static final LevelResource DATA = new LevelResource("data");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** getId */
    public String m_78186_() {
        return id;
    }
}
