// Stand-in for Minecraft's GameTestHelper (the game can't be had here): only what this mod's in-game tests use.
// The suite runs on a real Forge GameTest server; here it is compiled, not run.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

/** A running in-game test: its level, its place in it, and its outcome. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    final List<Runnable> later = new ArrayList<>();
    private boolean done;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos relative) {
        return origin.m_121955_(relative);
    }

    /** relativePos */
    public BlockPos m_177452_(BlockPos absolute) {
        return absolute.m_7918_(-origin.m_123341_(), -origin.m_123342_(), -origin.m_123343_());
    }

    /** absoluteVec */
    public Vec3 m_177227_(Vec3 relative) {
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** setBlock(relative position, block) */
    public void m_177245_(BlockPos relative, Block block) {
        level.m_7731_(m_177449_(relative), block.m_49966_(), 3);
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** fail */
    public void m_177284_(String message) {
        throw new GameTestAssertException(message);
    }

    /** succeed */
    public void m_177412_() {
        done = true;
    }

    /** runAfterDelay: the task runs after the ticks (here, when the runner calls tick) */
    public void m_177306_(long ticks, Runnable task) {
        later.add(task);
    }

    /** startSequence */
    public GameTestSequence m_177425_() {
        return new GameTestSequence(this);
    }

    /** Whether the test succeeded. */
    public boolean succeeded() {
        return done;
    }
}
