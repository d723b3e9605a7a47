// Stand-in for Minecraft's Font (the game can't be had here): only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * The client's text drawer. Every character is {@value #ADVANCE} pixels wide, and drawn text
 * is kept in order (see {@link #drawn()}) instead of becoming glyphs.
 */
public class Font {
    /** Stand-in: the width of each character, 5 pixels and 1 of spacing. */
    public static final int ADVANCE = 6;

    private final List<Text> drawn = new ArrayList<>();

    /** width: the text's width in pixels */
    public int m_92895_(String text) {
        return text.length() * ADVANCE;
    }

    /**
     * drawInBatch: draws text at x, y under the matrix, with a packed background colour (alpha
     * in the top byte) and packed light; returns the x just past the text.
     */
    public int m_271703_(String text, float x, float y, int colour, boolean dropShadow, Matrix4f matrix,
                         MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        // The matrix is copied: the caller's pose may change once this returns.
        drawn.add(new Text(text, x, y, colour, dropShadow, new Matrix4f(matrix), mode, background, light));
        return (int) x + m_92895_(text) + (dropShadow ? 1 : 0);
    }

    /** Stand-in: the text drawn so far, oldest first. */
    public List<Text> drawn() {
        return Collections.unmodifiableList(drawn);
    }

    /** Stand-in: one drawInBatch call. */
    public record Text(String text, float x, float y, int colour, boolean dropShadow, Matrix4f matrix,
                       DisplayMode mode, int background, int light) {
    }

    /** How text shows through what is in front of it. */
    public enum DisplayMode {
        NORMAL
    }
}
