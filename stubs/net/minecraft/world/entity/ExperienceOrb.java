// Stand-in for Minecraft's ExperienceOrb (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Experience lying in the world. */
public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(level);
        m_6034_(x, y, z);
        this.value = value;
    }

    /** award: spawns orbs worth this much experience at a place */
    public static void m_147082_(ServerLevel level, Vec3 at, int amount) {
        while (amount > 0) {
            int part = getExperienceValue(amount);
            amount -= part;
            level.m_7967_(new ExperienceOrb(level, at.f_82479_, at.f_82480_, at.f_82481_, part));
        }
    }

    /** getExperienceValue: the largest orb size that fits */
    public static int getExperienceValue(int amount) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
        for (int s : sizes) {
            if (amount >= s) return s;
        }
        return 1;
    }

    /** getValue */
    public int m_20801_() {
        return value;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Value", (short) value);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        value = tag.m_128448_("Value");
    }
}
