// Stand-in for Minecraft's InteractionResult (the game can't be had here): only what this mod calls.
package net.minecraft.world;

/** How a use of an item or block ended. */
public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    /** consumesAction */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL;
    }
}
