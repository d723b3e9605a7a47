// Stand-in for Minecraft's Items (the game can't be had here): the vanilla items this mod and its tests name.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items. */
public final class Items {
    /** BEDROCK */
    public static final Item f_41829_ = register("bedrock", new Item.Properties().tab("building_blocks"));
    /** AIR */
    public static final Item f_41852_ = register("air", new Item.Properties().tab("ingredients"));
    /** STONE */
    public static final Item f_41905_ = register("stone", new BlockItem(Blocks.f_50069_, new Item.Properties().tab("building_blocks")));
    /** GOLD_BLOCK */
    public static final Item f_41912_ = register("gold_block", new Item.Properties().tab("building_blocks"));
    /** TORCH */
    public static final Item f_42000_ = register("torch", new Item.Properties().tab("functional_blocks"));
    /** CHEST */
    public static final Item f_42009_ = register("chest", new Item.Properties().tab("functional_blocks"));
    /** BEACON */
    public static final Item f_42065_ = register("beacon", new Item.Properties().tab("functional_blocks"));
    /** ENDER_CHEST */
    public static final Item f_42108_ = register("ender_chest", new Item.Properties().tab("functional_blocks"));
    /** BARRIER */
    public static final Item f_42127_ = register("barrier", new BlockItem(Blocks.f_50375_, new Item.Properties().tab("functional_blocks")));
    /** LIME_STAINED_GLASS_PANE */
    public static final Item f_42181_ = register("lime_stained_glass_pane", new Item.Properties().tab("colored_blocks"));
    /** GRAY_STAINED_GLASS_PANE */
    public static final Item f_42183_ = register("gray_stained_glass_pane", new Item.Properties().tab("colored_blocks"));
    /** RED_STAINED_GLASS_PANE */
    public static final Item f_42190_ = register("red_stained_glass_pane", new Item.Properties().tab("colored_blocks"));
    /** BLACK_STAINED_GLASS_PANE */
    public static final Item f_42191_ = register("black_stained_glass_pane", new Item.Properties().tab("colored_blocks"));
    /** SHULKER_BOX */
    public static final Item f_42265_ = register("shulker_box", new Item.Properties().m_41487_(1).tab("colored_blocks"));
    /** YELLOW_CONCRETE */
    public static final Item f_42303_ = register("yellow_concrete", new Item.Properties().tab("colored_blocks"));
    /** LIME_CONCRETE */
    public static final Item f_42304_ = register("lime_concrete", new Item.Properties().tab("colored_blocks"));
    /** RED_CONCRETE */
    public static final Item f_42313_ = register("red_concrete", new Item.Properties().tab("colored_blocks"));
    /** DIRT */
    public static final Item f_42329_ = register("dirt", new Item.Properties().tab("building_blocks"));
    /** IRON_SWORD */
    public static final Item f_42383_ = register("iron_sword", new Item.Properties().m_41503_(250).tab("combat"));
    /** DIAMOND_SWORD */
    public static final Item f_42388_ = register("diamond_sword", new Item.Properties().m_41503_(1561).tab("combat"));
    /** DIAMOND_PICKAXE */
    public static final Item f_42390_ = register("diamond_pickaxe", new Item.Properties().m_41503_(1561).tab("tools_and_utilities"));
    /** NETHERITE_SWORD */
    public static final Item f_42393_ = register("netherite_sword", new Item.Properties().m_41503_(2031).tab("combat"));
    /** STICK */
    public static final Item f_42398_ = register("stick", new Item.Properties().tab("ingredients"));
    /** FEATHER */
    public static final Item f_42402_ = register("feather", new Item.Properties().tab("ingredients"));
    /** BREAD */
    public static final Item f_42406_ = register("bread", new Item.Properties().tab("food_and_drinks"));
    /** APPLE */
    public static final Item f_42410_ = register("apple", new Item.Properties().tab("food_and_drinks"));
    /** BOW */
    public static final Item f_42411_ = register("bow", new Item.Properties().m_41503_(384).tab("combat"));
    /** ARROW */
    public static final Item f_42412_ = register("arrow", new Item.Properties().tab("combat"));
    /** COAL */
    public static final Item f_42413_ = register("coal", new Item.Properties().tab("ingredients"));
    /** DIAMOND */
    public static final Item f_42415_ = register("diamond", new Item.Properties().tab("ingredients"));
    /** IRON_INGOT */
    public static final Item f_42416_ = register("iron_ingot", new Item.Properties().tab("ingredients"));
    /** GOLD_INGOT */
    public static final Item f_42417_ = register("gold_ingot", new Item.Properties().tab("ingredients"));
    /** NETHERITE_INGOT */
    public static final Item f_42418_ = register("netherite_ingot", new Item.Properties().tab("ingredients"));
    /** GOLDEN_APPLE */
    public static final Item f_42436_ = register("golden_apple", new Item.Properties().tab("food_and_drinks"));
    /** IRON_HELMET */
    public static final Item f_42468_ = register("iron_helmet", new Item.Properties().m_41487_(1).wornIn(EquipmentSlot.HEAD).tab("combat"));
    /** IRON_CHESTPLATE */
    public static final Item f_42469_ = register("iron_chestplate", new Item.Properties().m_41487_(1).wornIn(EquipmentSlot.CHEST).tab("combat"));
    /** IRON_BOOTS */
    public static final Item f_42471_ = register("iron_boots", new Item.Properties().m_41487_(1).wornIn(EquipmentSlot.FEET).tab("combat"));
    /** DIAMOND_HELMET */
    public static final Item f_42472_ = register("diamond_helmet", new Item.Properties().m_41487_(1).wornIn(EquipmentSlot.HEAD).tab("combat"));
    /** GOLDEN_HELMET */
    public static final Item f_42476_ = register("golden_helmet", new Item.Properties().m_41487_(1).wornIn(EquipmentSlot.HEAD).tab("combat"));
    /** PAPER */
    public static final Item f_42516_ = register("paper", new Item.Properties().tab("ingredients"));
    /** BOOK */
    public static final Item f_42517_ = register("book", new Item.Properties().tab("tools_and_utilities"));
    /** COMPASS */
    public static final Item f_42522_ = register("compass", new Item.Properties().tab("tools_and_utilities"));
    /** CAULDRON */
    public static final Item f_42544_ = register("cauldron", new Item.Properties().tab("functional_blocks"));
    /** ROTTEN_FLESH */
    public static final Item f_42583_ = register("rotten_flesh", new Item.Properties().tab("food_and_drinks"));
    /** ENDER_PEARL */
    public static final Item f_42584_ = register("ender_pearl", new Item.Properties().m_41487_(1).m_41487_(16).tab("tools_and_utilities"));
    /** GOLD_NUGGET */
    public static final Item f_42587_ = register("gold_nugget", new Item.Properties().tab("ingredients"));
    /** COBBLESTONE */
    public static final Item f_42594_ = register("cobblestone", new Item.Properties().tab("building_blocks"));
    /** WRITABLE_BOOK */
    public static final Item f_42614_ = register("writable_book", new Item.Properties().m_41487_(1).tab("tools_and_utilities"));
    /** EMERALD */
    public static final Item f_42616_ = register("emerald", new Item.Properties().tab("ingredients"));
    /** OAK_PLANKS */
    public static final Item f_42647_ = register("oak_planks", new Item.Properties().tab("building_blocks"));
    /** MAP */
    public static final Item f_42676_ = register("map", new Item.Properties().tab("tools_and_utilities"));
    /** SHIELD */
    public static final Item f_42740_ = register("shield", new Item.Properties().m_41487_(1).wornIn(EquipmentSlot.OFFHAND).tab("combat"));
    /** ELYTRA */
    public static final Item f_42741_ = register("elytra", new Item.Properties().m_41487_(1).wornIn(EquipmentSlot.CHEST).tab("combat"));
    /** TOTEM_OF_UNDYING */
    public static final Item f_42747_ = register("totem_of_undying", new Item.Properties().m_41487_(1).tab("combat"));
    /** LODESTONE */
    public static final Item f_42790_ = register("lodestone", new BlockItem(Blocks.f_50729_, new Item.Properties().tab("building_blocks")));
    /** BUNDLE */
    public static final Item f_151058_ = register("bundle", new Item.Properties().m_41487_(1).tab("tools_and_utilities"));

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        // Every item registered through this overload is a plain Item, so in this stub block items
        // such as torch, chest or beacon and tools such as the swords, bow, shield or elytra carry
        // none of the placing, attacking or using behaviour they have in Minecraft, where they are
        // BlockItem, SwordItem, BowItem, ShieldItem or ElytraItem instances.
        return register(name, new Item(properties));
    }

    private static Item register(String name, Item item) {
        return ForgeRegistries.ITEMS.register(new ResourceLocation(name), item);
    }
}
