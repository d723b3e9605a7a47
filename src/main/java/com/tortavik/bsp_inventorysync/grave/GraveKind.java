package com.tortavik.bsp_inventorysync.grave;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;

/** The four grave variants, chosen by where the grave is placed. */
public enum GraveKind implements StringRepresentable {
	/**
	 * The serialized names are the lowercase enum names; renaming one changes what gets stored or
	 * sent for that kind.
	 */
	STONE("stone"),
	DEEPSLATE("deepslate"),
	BLACKSTONE("blackstone"),
	END_STONE("end_stone");

	private final String name;

	GraveKind(String name) {
		this.name = name;
	}

	@Override
	public String m_7912_() {
		return name;
	}

	/** Blackstone in the nether, end stone in the end, otherwise deepslate below y 0 and stone above. */
	public static GraveKind forPlace(Level level, BlockPos pos) {
		if (level.m_46472_() == Level.f_46429_) return BLACKSTONE;
		if (level.m_46472_() == Level.f_46430_) return END_STONE;
		// The dimension checks come first, so the nether and the end never give deepslate. Exactly
		// y 0 counts as stone.
		return pos.m_123342_() < 0 ? DEEPSLATE : STONE;
	}
}
