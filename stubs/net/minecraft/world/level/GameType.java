// Stand-in for Minecraft's GameType (the game can't be had here): only what this mod calls.
package net.minecraft.world.level;

/** The game modes. */
public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** getId */
    public int m_46392_() {
        return id;
    }

    /** getName */
    public String m_46405_() {
        return name;
    }

    /** byId: survival for an unknown id */
    public static GameType m_46393_(int id) {
        for (GameType t : values()) {
            if (t.id == id) return t;
        }
        return SURVIVAL;
    }

    /** byName(name, fallback) */
    public static GameType m_46402_(String name, GameType fallback) {
        for (GameType t : values()) {
            if (t.name.equals(name)) return t;
        }
        return fallback;
    }

    /** isCreative */
    public boolean m_46408_() {
        return this == CREATIVE;
    }

    /** isSurvival */
    public boolean m_46409_() {
        return this == SURVIVAL || this == ADVENTURE;
    }
}
