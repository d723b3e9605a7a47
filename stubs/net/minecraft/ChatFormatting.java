// Stand-in for Minecraft's ChatFormatting (the game can't be had here): only what this mod calls.
package net.minecraft;

/** The text colours and formats, each with its legacy code ({@code §} + code char). */
public enum ChatFormatting {
    BLACK('0'),
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    OBFUSCATED('k', true),
    BOLD('l', true),
    STRIKETHROUGH('m', true),
    UNDERLINE('n', true),
    ITALIC('o', true),
    RESET('r');

    private final char code;
    private final boolean format;

    ChatFormatting(char code) {
        this(code, false);
    }

    ChatFormatting(char code, boolean format) {
        this.code = code;
        this.format = format;
    }

    /** isFormat: bold, italic and the like, not a colour */
    public boolean m_126661_() {
        return format;
    }

    /** isColor: a colour, not a format nor RESET */
    public boolean m_126664_() {
        return !format && this != RESET;
    }

    /** The legacy code, e.g. "§c" for RED. */
    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
