package com.tortavik.bsp_inventorysync.storage;

import java.util.Locale;

/**
 * What produced a snapshot.
 */
public enum SaveCause {
    LOGOUT,
    TRANSFER,
    DEATH,
    AUTOSAVE,
    WORLD_SAVE,
    ADMIN;

    /** The lower-case name. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The cause with this id; unknown ids map to {@link #ADMIN}. */
    public static SaveCause byId(String id) {
        for (SaveCause c : values()) {
            if (c.id().equals(id)) return c;
        }
        return ADMIN;
    }
}
