// Stand-in for Minecraft's GameTestSequence (the game can't be had here): only what this mod's in-game tests use.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Steps of an in-game test that run one after the other. */
public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Runnable> steps = new ArrayList<>();

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    /** thenWaitUntil: the step is retried until it no longer fails */
    public GameTestSequence m_177552_(Runnable step) {
        steps.add(step);
        return this;
    }

    /** thenExecute */
    public GameTestSequence m_177562_(Runnable step) {
        steps.add(step);
        return this;
    }

    /** thenIdle */
    public GameTestSequence m_177544_(int ticks) {
        return this;
    }

    /** thenSucceed: the steps run, then the test succeeds */
    public void m_177543_() {
        helper.later.add(() -> {
            steps.forEach(Runnable::run);
            helper.m_177412_();
        });
    }
}
