package com.tortavik.bsp_inventorysync.editor;

import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.ItemCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The items the editor offers: one category per creative tab, or the whole item registry
 * when the tabs cannot be built.
 */
public final class ItemCatalog {

    public record Category(String name, List<ItemStack> items) {
    }

    private ItemCatalog() {
    }

    /** One category per creative tab, holding a single item of each offered entry. */
    public static List<Category> categories(MinecraftServer server) {
        List<Category> out = new ArrayList<>();
        try {
            // Build the tab contents for the server's enabled features.
            CreativeModeTabs.m_269226_(server.m_129910_().m_247623_(), true, server.m_206579_());
            // Only CATEGORY tabs are used, and tabs of other types are skipped.
            for (CreativeModeTab tab : CreativeModeTabs.m_257478_()) {
                if (tab.m_257962_() != CreativeModeTab.Type.CATEGORY) {
                    continue;
                }
                List<ItemStack> items = new ArrayList<>();
                for (ItemStack s : tab.m_260957_()) {
                    if (offered(s)) {
                        // One item is taken per entry, whatever size the tab shows. Tabs that end
                        // up empty are dropped.
                        items.add(s.m_255036_(1));
                    }
                }
                if (!items.isEmpty()) {
                    out.add(new Category(tab.m_40786_().getString(), items));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure discards the partly built categories, so the registry fallback
            // is used instead of a partial list.
            out.clear();
        }
        if (out.isEmpty()) {
            out.add(new Category("All items", registry(null)));
        }
        return out;
    }

    /** Searches every registered item by id and by name. */
    public static Category search(String word) {
        // The word is lowercased, and ids and names are lowercased too, so matching ignores case.
        return new Category("Search: " + word, registry(word.toLowerCase(java.util.Locale.ROOT)));
    }

    private static List<ItemStack> registry(String word) {
        List<ItemStack> out = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS) {
            ItemStack s = new ItemStack(item);
            if (!offered(s)) {
                continue;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            // A null word means no filter. An item without an id can still match by name.
            if (word == null || id != null && id.toString().contains(word)
                    || s.m_41786_().getString().toLowerCase(java.util.Locale.ROOT).contains(word)) {
                out.add(s);
            }
        }
        return out;
    }

    /** Whether a catalogue should offer this item at all. */
    public static boolean offered(ItemStack s) {
        // Empty stacks, placeholders and live totems are never offered.
        if (s.m_41619_() || s.m_150930_(Items.f_41852_) || ItemCodec.isPlaceholder(s) || BspCore.isLiveTotem(s)) {
            return false;
        }
        // The shatter totem is never offered.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        // Items with no registry id are offered.
        return id == null || !id.toString().equals("bsp_core:shatter_totem");
    }
}
