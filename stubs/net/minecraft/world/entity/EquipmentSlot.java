// Stand-in for Minecraft's EquipmentSlot (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity;

/** Where a living entity wears or holds an item; the armour ones carry their inventory index (36 + index). */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0), OFFHAND(Type.HAND, 1), FEET(Type.ARMOR, 0), LEGS(Type.ARMOR, 1), CHEST(Type.ARMOR, 2),
    HEAD(Type.ARMOR, 3);

    private final Type type;
    private final int index;

    EquipmentSlot(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    /** getType */
    public Type m_20743_() {
        return type;
    }

    /** getIndex */
    public int m_20749_() {
        return index;
    }

    /** Hands or armour. */
    public enum Type {
        HAND, ARMOR
    }
}
