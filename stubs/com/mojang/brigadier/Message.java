// Stand-in for Brigadier's Message (the library can't be had here): only what this mod uses.
package com.mojang.brigadier;

/** A text shown to whoever ran a command, e.g. an error message. */
public interface Message {
    /** The plain text of the message. */
    String getString();
}
