// Stand-in for Minecraft's MutableComponent (the game can't be had here): only what this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A literal text component whose style and siblings can be changed; the changers give this. */
public final class MutableComponent implements Component {

    final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** append: a literal of {@code text} */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** withStyle: adds the colour or format to the style */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    /** withStyle: adds each colour or format to the style, in order */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return this;
    }

    /** withStyle: replaces the style with {@code change} applied to it */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(text);
        siblings.forEach(sibling -> b.append(sibling.getString()));
        return b.toString();
    }

    /** getStyle */
    @Override
    public Style m_7383_() {
        return style;
    }

    /** getSiblings */
    @Override
    public List<Component> m_7360_() {
        return siblings;
    }
}
