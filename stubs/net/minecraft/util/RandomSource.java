// Stand-in for Minecraft's RandomSource (the game can't be had here): only what this mod calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** create(long seed) */
    static RandomSource m_216335_(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override
            public boolean m_188499_() {
                return r.nextBoolean();
            }

            @Override
            public double m_188500_() {
                return r.nextDouble();
            }

            @Override
            public float m_188501_() {
                return r.nextFloat();
            }

            @Override
            public int m_188503_(int bound) {
                return r.nextInt(bound);
            }
        };
    }

    /** create() */
    static RandomSource m_216327_() {
        return m_216335_(System.nanoTime());
    }

    /** nextBoolean */
    boolean m_188499_();

    /** nextDouble */
    double m_188500_();

    /** nextFloat */
    float m_188501_();

    /** nextInt(bound) */
    int m_188503_(int bound);
}
