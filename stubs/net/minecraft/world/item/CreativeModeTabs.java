// Stand-in for Minecraft's CreativeModeTabs (the game can't be had here): only what this mod calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraftforge.registries.ForgeRegistries;

/** The creative tabs: the category tabs hold every registered item by its tab; search holds them all. */
public final class CreativeModeTabs {
    private static final List<CreativeModeTab> TABS = List.of(
            new CreativeModeTab("building_blocks", "Building Blocks", CreativeModeTab.Type.CATEGORY),
            new CreativeModeTab("colored_blocks", "Colored Blocks", CreativeModeTab.Type.CATEGORY),
            new CreativeModeTab("functional_blocks", "Functional Blocks", CreativeModeTab.Type.CATEGORY),
            new CreativeModeTab("tools_and_utilities", "Tools & Utilities", CreativeModeTab.Type.CATEGORY),
            new CreativeModeTab("combat", "Combat", CreativeModeTab.Type.CATEGORY),
            new CreativeModeTab("food_and_drinks", "Food & Drinks", CreativeModeTab.Type.CATEGORY),
            new CreativeModeTab("ingredients", "Ingredients", CreativeModeTab.Type.CATEGORY),
            new CreativeModeTab("search", "Search", CreativeModeTab.Type.SEARCH),
            new CreativeModeTab("inventory", "Survival Inventory", CreativeModeTab.Type.INVENTORY));

    private CreativeModeTabs() {
    }

    /** allTabs */
    public static List<CreativeModeTab> m_257478_() {
        return TABS;
    }

    /** tryRebuildTabContents: fills the tabs from the registry; true when it rebuilt them */
    public static synchronized boolean m_269226_(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider registries) {
        for (CreativeModeTab tab : TABS) tab.displayItems.clear();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item == Items.f_41852_) continue;
            for (CreativeModeTab tab : TABS) {
                if (tab.id().equals(item.tab) || tab.m_257962_() == CreativeModeTab.Type.SEARCH) {
                    tab.displayItems.add(new ItemStack(item));
                }
            }
        }
        return true;
    }
}
