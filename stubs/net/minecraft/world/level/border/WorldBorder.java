// Stand-in for Minecraft's WorldBorder (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.border;

/** The world border: a square around a centre, which may be moving to a new size. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;
    private double lerpFrom = size;
    private double lerpTo = size;
    private long lerpStart;
    private long lerpEnd;
    private int absoluteMaxSize = 29999984;

    /** getCenterX */
    public double m_6347_() {
        return centerX;
    }

    /** getCenterZ */
    public double m_6345_() {
        return centerZ;
    }

    /** setCenter */
    public void m_61949_(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    /** getSize: now, part way through a move */
    public double m_61959_() {
        long now = System.currentTimeMillis();
        if (now >= lerpEnd || lerpEnd == lerpStart) return lerpTo;
        double t = (double) (now - lerpStart) / (lerpEnd - lerpStart);
        return lerpFrom + (lerpTo - lerpFrom) * Math.max(0, t);
    }

    /** getLerpTarget */
    public double m_61961_() {
        return lerpTo;
    }

    /** setSize */
    public void m_61917_(double size) {
        this.size = size;
        this.lerpFrom = size;
        this.lerpTo = size;
        this.lerpStart = this.lerpEnd = System.currentTimeMillis();
    }

    /** lerpSizeBetween(from, to, ms) */
    public void m_61919_(double from, double to, long ms) {
        this.lerpFrom = from;
        this.lerpTo = to;
        this.lerpStart = System.currentTimeMillis();
        this.lerpEnd = lerpStart + ms;
    }

    /** getAbsoluteMaxSize */
    public int m_61963_() {
        return absoluteMaxSize;
    }

    /** setAbsoluteMaxSize */
    public void m_61923_(int max) {
        this.absoluteMaxSize = max;
    }

    /** getMinX */
    public double m_61955_() {
        return Math.max(centerX - m_61959_() / 2.0, -absoluteMaxSize);
    }

    /** getMaxX */
    public double m_61957_() {
        return Math.min(centerX + m_61959_() / 2.0, absoluteMaxSize);
    }

    /** getMinZ */
    public double m_61956_() {
        return Math.max(centerZ - m_61959_() / 2.0, -absoluteMaxSize);
    }

    /** getMaxZ */
    public double m_61958_() {
        return Math.min(centerZ + m_61959_() / 2.0, absoluteMaxSize);
    }

    /** isWithinBounds(x, z) */
    public boolean m_156093_(double x, double z) {
        return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_();
    }
}
