// Stand-in for Minecraft's Options, the client settings (the game can't be had here): only what this mod calls.
package net.minecraft.client;

/** The client's settings. */
public class Options {
    /** Stand-in: the "background for chat only" setting, on by default. */
    public boolean backgroundForChatOnly = true;
    /** Stand-in: the text background opacity setting, 0 to 1, 0.5 by default. */
    public double textBackgroundOpacity = 0.5;

    /**
     * getBackgroundOpacity: the text background opacity, or {@code fallback} while the
     * background is for chat only.
     */
    public float m_92141_(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
