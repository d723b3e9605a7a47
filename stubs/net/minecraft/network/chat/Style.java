// Stand-in for Minecraft's Style (the game can't be had here): only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/**
 * How a component looks and acts: a colour, formats each set on or off (or left unset, to be
 * inherited), and click and hover events. A style never changes; the with* members give a new one.
 */
public final class Style {

    static final Style EMPTY = new Style(null, new EnumMap<>(ChatFormatting.class), null, null);

    @Nullable
    private final ChatFormatting color;
    private final Map<ChatFormatting, Boolean> formats;
    @Nullable
    private final ClickEvent click;
    @Nullable
    private final HoverEvent hover;

    private Style(@Nullable ChatFormatting color, Map<ChatFormatting, Boolean> formats,
                  @Nullable ClickEvent click, @Nullable HoverEvent hover) {
        this.color = color;
        this.formats = formats;
        this.click = click;
        this.hover = hover;
    }

    /** withColor: the colour, or no colour when {@code color} is not one */
    public Style m_131140_(@Nullable ChatFormatting color) {
        return new Style(color != null && color.m_126664_() ? color : null, formats, click, hover);
    }

    /** withItalic: on, off, or unset (null) */
    public Style m_131155_(@Nullable Boolean italic) {
        return withFormat(ChatFormatting.ITALIC, italic);
    }

    /** withClickEvent */
    public Style m_131142_(@Nullable ClickEvent click) {
        return new Style(color, formats, click, hover);
    }

    /** withHoverEvent */
    public Style m_131144_(@Nullable HoverEvent hover) {
        return new Style(color, formats, click, hover);
    }

    /** getClickEvent */
    @Nullable
    public ClickEvent m_131182_() {
        return click;
    }

    /** A colour replaces the colour, a format is turned on, RESET gives the empty style. */
    Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            return EMPTY;
        }
        return format.m_126664_() ? m_131140_(format) : withFormat(format, true);
    }

    private Style withFormat(ChatFormatting format, @Nullable Boolean on) {
        Map<ChatFormatting, Boolean> changed = new EnumMap<>(ChatFormatting.class);
        changed.putAll(formats);
        if (on == null) {
            changed.remove(format);
        } else {
            changed.put(format, on);
        }
        return new Style(color, changed, click, hover);
    }

    /** Adds the JSON text keys of what is set: "bold": true, "color": "gray", "clickEvent": {...}. */
    void writeTo(JsonObject json) {
        formats.forEach((format, on) -> json.addProperty(format == ChatFormatting.UNDERLINE
                ? "underlined" : format.name().toLowerCase(Locale.ROOT), on));
        if (color != null) {
            json.addProperty("color", color.name().toLowerCase(Locale.ROOT));
        }
        if (click != null) {
            json.add("clickEvent", click.toJson());
        }
        if (hover != null) {
            json.add("hoverEvent", hover.toJson());
        }
    }
}
