// Stand-in for Minecraft's AttributeModifier (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/** A change to an attribute's value. */
public record AttributeModifier(UUID id, String name, double amount, Operation operation) {
    /** How the amount applies. */
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }
}
