// Stand-in for Brigadier's Suggestion (the library can't be had here): only what this mod uses.
package com.mojang.brigadier.suggestion;

/** One completion offered for the argument being typed. */
public class Suggestion {
    private final String text;

    Suggestion(String text) {
        this.text = text;
    }

    /** The text that replaces the argument typed so far. */
    public String getText() {
        return text;
    }
}
