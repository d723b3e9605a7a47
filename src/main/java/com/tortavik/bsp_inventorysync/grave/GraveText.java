package com.tortavik.bsp_inventorysync.grave;

import java.util.UUID;

/** Текст, который показывается над могилой. */
public final class GraveText {
    /** Owner name, status line and whether the viewer may open the grave. */
    public record Lines(String name, String status, boolean mayOpen) {}

    private GraveText() {}

    public static Lines lines(UUID viewer, UUID owner, String ownerName, long publicAt, long now) {
        // The owner may always open the grave. Others may open it from the moment now reaches
        // publicAt, inclusive.
        boolean mayOpen = viewer.equals(owner) || now >= publicAt;
        return new Lines(ownerName,
            mayOpen ? "Right-click to open" : "Public in " + clock(publicAt - now),
            mayOpen);
    }

    /** "47:30" / "1:05:42" — миллисекунды округляются вверх до целой секунды. */
    public static String clock(long ms) {
        // Rounding is up, so 1 ms shows "00:01", and zero or negative input shows "00:00". For
        // example, 2850000 gives "47:30" and 3942000 gives "1:05:42".
        long s = Math.max(0, (ms + 999) / 1000);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        return h > 0
            ? String.format("%d:%02d:%02d", h, m, sec)
            : String.format("%02d:%02d", m, sec);
    }
}
