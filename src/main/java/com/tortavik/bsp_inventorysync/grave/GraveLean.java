package com.tortavik.bsp_inventorysync.grave;

import java.util.UUID;

import net.minecraft.util.StringRepresentable;

/** Which way a grave leans. Derived from the id, so every client and the server agree. */
public enum GraveLean implements StringRepresentable {
	LEFT("left", -1),
	RIGHT("right", 1);

	/** How far off true the lean sits, either way. */
	public static final float DEGREES = 18f;

	private final String name;
	private final int sign;

	GraveLean(String name, int sign) {
		this.name = name;
		this.sign = sign;
	}

	@Override
	public String m_7912_() {
		return name;
	}

	/** The signed angle this grave tilts to. */
	public float degrees() {
		// LEFT gives -18 and RIGHT gives 18.
		return sign * DEGREES;
	}

	/** The lean for one grave, taken from the lowest bit of its id. */
	public static GraveLean of(UUID graveId) {
		// Only the id decides, so a grave keeps its lean across reloads and on every side. An even
		// low bit gives LEFT.
		return (graveId.getLeastSignificantBits() & 1L) == 0 ? LEFT : RIGHT;
	}
}
