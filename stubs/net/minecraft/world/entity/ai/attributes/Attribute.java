// Stand-in for Minecraft's Attribute (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

/** A numeric property of living entities with a default and a range. */
public class Attribute {
    private final String id;
    private final double defaultValue;
    private final double min;
    private final double max;

    Attribute(String id, double defaultValue, double min, double max) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    /** getDefaultValue */
    public double m_22082_() {
        return defaultValue;
    }

    /** sanitizeValue */
    public double m_6740_(double v) {
        return Math.max(min, Math.min(max, v));
    }

    public String id() {
        return id;
    }
}
