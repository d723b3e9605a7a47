package com.tortavik.bsp_inventorysync.data;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Item serialization with missing-mod protection.
 *
 * <p>An item whose id is not registered on this server is not dropped: it
 * comes back as a placeholder that carries the original item tag untouched.
 * It cannot be used, but it is not lost either: on a server with the mod it
 * is saved as the original item again.
 */
public final class ItemCodec {

    private ItemCodec() {}

    /** Where a placeholder keeps the item it stands in for. */
    public static final String ORIGINAL = "bsp_inventorysync:original";

    /** The exact tag of a vanilla stack, or its original tag for a placeholder. */
    public static CompoundTag save(ItemStack stack) {
        var tag = stack.m_41783_();
        // The check matches isPlaceholder(), so every placeholder is saved as its original item,
        // never as itself.
        if (tag != null && tag.m_128425_(ORIGINAL, 10)) {
            // The placeholder's current count replaces the stored one.
            CompoundTag original = tag.m_128469_(ORIGINAL).m_6426_();
            // Example: an original of Count 16 split down to a placeholder of 5 is saved with
            // Count 5.
            original.m_128344_("Count", (byte) stack.m_41613_());
            return original;
        }
        // Name and lore live beside ORIGINAL on the placeholder, so they never reach the saved
        // tag.
        return stack.m_41739_(new CompoundTag());
    }

    /** Unknown items come back as a placeholder instead of being dropped. */
    public static ItemStack load(CompoundTag tag) {
        // An empty tag decodes to the empty stack, not to a placeholder.
        if (tag.m_128456_()) return ItemStack.f_41583_;
        String id = tag.m_128461_("id");
        var key = ResourceLocation.m_135820_(id);
        // A null key also falls through to a placeholder, so an unusable id is never dropped.
        Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        // ForgeRegistries returns AIR for an unknown id. AIR is a legitimate
        // item, so it is only accepted when the id really is AIR's own.
        if (item == null || (item == Items.f_41852_ && !key.equals(ForgeRegistries.ITEMS.getKey(Items.f_41852_)))) {
            return placeholder(tag);
        }
        return ItemStack.m_41712_(tag);
    }

    /** True for a stack this mod had to stand in for an unavailable item. */
    public static boolean isPlaceholder(ItemStack stack) {
        // Empty stacks and stacks without a tag are never placeholders.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128425_(ORIGINAL, 10);
    }

    private static ItemStack placeholder(CompoundTag original) {
        // At least 1, so a tag with no or zero Count still gives a non-empty stack. Example: Count
        // 0 gives 1.
        int count = Math.max(1, original.m_128445_("Count"));
        ItemStack out = new ItemStack(Items.f_42127_, count);
        CompoundTag tag = out.m_41784_();
        // Keep it exactly as it was -- enchants, custom name, nested items, other mods' data.
        tag.m_128365_(ORIGINAL, original.m_6426_());

        String id = original.m_128461_("id");
        out.m_41714_(Component.m_237113_("Missing item: " + id)
                .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC));
        ListTag lore = new ListTag();
        // Lore lines are stored as JSON text components inside string tags.
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_("Turns back into the item on a server with its mod.")
                        .m_130940_(ChatFormatting.GRAY))));
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                Component.m_237113_("Keep it: it is the real item.")
                        .m_130940_(ChatFormatting.GRAY))));
        tag.m_128469_("display").m_128365_("Lore", lore);
        return out;
    }
}
