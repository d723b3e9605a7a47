// Stand-in for Minecraft's Explosion (the game can't be had here): only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** An explosion: the blocks it takes and what happens to them. */
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction interaction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction interaction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.interaction = interaction;
    }

    /**
     * explode: collects the non-air blocks within the radius whose resistance the power beats, then posts Forge's
     * ExplosionEvent.Detonate with them and the entities nearby
     */
    public void m_46061_() {
        int r = (int) Math.ceil(radius);
        BlockPos centre = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos p = centre.m_7918_(dx, dy, dz);
                    BlockState s = level.m_8055_(p);
                    if (s.m_60795_()) continue;
                    float resistance = s.m_60734_().getExplosionResistance(s, level, p, this);
                    if ((resistance + 0.3f) * 0.3f < radius * 1.3f) toBlow.add(p);
                }
            }
        }
        // Forge: the blocks and entities are chosen; listeners may take some out before anything is blown
        double reach = radius * 2.0;
        List<Entity> hit = level.m_6249_(source, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> true);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, new ArrayList<>(hit)));
    }

    /** finalizeExplosion: the blocks left in the list are blown */
    public void m_46075_(boolean spawnParticles) {
        if (interaction == BlockInteraction.KEEP) return;
        for (BlockPos p : toBlow) {
            BlockState s = level.m_8055_(p);
            s.m_60734_().onBlockExploded(s, level, p, this);
        }
    }

    /** getToBlow */
    public List<BlockPos> m_46081_() {
        return toBlow;
    }

    /** What an explosion does to blocks. */
    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY
    }
}
