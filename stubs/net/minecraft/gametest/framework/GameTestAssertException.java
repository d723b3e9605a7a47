// Stand-in for Minecraft's GameTestAssertException (the game can't be had here): only what this mod's tests use.
package net.minecraft.gametest.framework;

/** A failed in-game test assertion. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
