// Stand-in for Minecraft's AttributeInstance (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** An entity's value of one attribute: its base and its modifiers. */
public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.base = attribute.m_22082_();
    }

    /** addPermanentModifier */
    public void m_22118_(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    /** removeModifier(UUID) */
    public void m_22120_(UUID id) {
        modifiers.remove(id);
    }

    /** getBaseValue */
    public double m_22115_() {
        return base;
    }

    /** setBaseValue */
    public void m_22100_(double base) {
        this.base = base;
    }

    /** getValue: base, plus additions, times the multipliers */
    public double m_22135_() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADDITION) v += m.amount();
        }
        double total = v;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.MULTIPLY_BASE) total += v * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.MULTIPLY_TOTAL) total *= 1.0 + m.amount();
        }
        return attribute.m_6740_(total);
    }
}
