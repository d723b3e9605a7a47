// Stand-in for Minecraft's Item (the game can't be had here): only what this mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of item. */
public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    @Nullable
    private final EquipmentSlot armourSlot;
    final String tab;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.armourSlot = properties.armourSlot;
        this.tab = properties.tab;
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getMaxDamage */
    public int m_41462_() {
        return maxDamage;
    }

    /** Stand-in: where this item is worn, or null. */
    @Nullable
    public EquipmentSlot armourSlot() {
        return armourSlot;
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** useOn: nothing, unless the item does something on a block */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** getName(stack): the item's name made from its id, "iron_sword" giving "Iron Sword" */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237113_(displayName());
    }

    /** getDescriptionId */
    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    String displayName() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        if (id == null) return "Unknown";
        StringBuilder b = new StringBuilder();
        for (String word : id.m_135815_().split("_")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return b.toString();
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "unregistered item" : id.m_135815_();
    }

    /** How an item acts. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        @Nullable
        EquipmentSlot armourSlot;
        String tab = "ingredients";

        /** stacksTo */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** durability */
        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        /** Stand-in: worn in this slot. */
        public Properties wornIn(EquipmentSlot slot) {
            this.armourSlot = slot;
            return this;
        }

        /** Stand-in: shown in this creative tab. */
        public Properties tab(String tab) {
            this.tab = tab;
            return this;
        }
    }
}
