// Stand-in for Minecraft's FoodData (the game can't be had here): only what this mod calls.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

/** A player's hunger. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    /** getFoodLevel */
    public int m_38702_() {
        return foodLevel;
    }

    /** setFoodLevel */
    public void m_38705_(int level) {
        this.foodLevel = level;
    }

    /** getSaturationLevel */
    public float m_38722_() {
        return saturationLevel;
    }

    /** setSaturation */
    public void m_38717_(float saturation) {
        this.saturationLevel = saturation;
    }

    /** readAdditionalSaveData */
    public void m_38715_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            foodLevel = tag.m_128451_("foodLevel");
            saturationLevel = tag.m_128457_("foodSaturationLevel");
            exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }

    /** addAdditionalSaveData */
    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }
}
