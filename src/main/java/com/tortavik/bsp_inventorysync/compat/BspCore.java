package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_core.api.BspTransfer;
import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.data.ItemRules;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * BSP-Core glue. Every totem entry point is resolved exactly once at class
 * load: BSP-Core's {@code api.BspTotems} when present, then its
 * {@code totem.TotemInventories} internal, then this class's own structural
 * rule (or {@link BspTransfer#handBack} for the hand-back).
 */
public final class BspCore {
    /** The BSP-Core Shatter Totem item. */
    private static final ResourceLocation TOTEM_ITEM =
            new ResourceLocation("bsp_core:shatter_totem");

    /** Tag flag marking a spent totem. */
    private static final String TAG_SPENT = "Spent";

    /**
     * Both BSP-Core classes are named only as strings, so a BSP-Core build without either one
     * leaves that handle null instead of failing class load.
     */
    private static final String API_TOTEMS =
            "com.tortavik.bsp_core.api.BspTotems";
    private static final String INTERNAL_INVENTORIES =
            "com.tortavik.bsp_core.totem.TotemInventories";

    /** {@code isTotem(ItemStack)} / {@code giveBack(player, stack)} from the
     *  API when present; otherwise the internal equivalents, otherwise null
     *  and the fallback is used. Resolved ONCE at class load. */
    @Nullable
    private static final MethodHandle IS_TOTEM;
    @Nullable
    private static final MethodHandle GIVE_BACK;
    private static final String IS_TOTEM_SOURCE;
    private static final String GIVE_BACK_SOURCE;

    /** The custom {@code ShatterTotemItemEntity} class and its item getter,
     *  when BSP-Core provides them. */
    @Nullable
    private static final Class<?> TOTEM_ENTITY;
    @Nullable
    private static final Method TOTEM_ENTITY_ITEM;

    static {
        // The lookup order is API, then internal, then null. The source strings recorded alongside
        // are what install() logs and sources() reports.
        MethodHandle is = find(API_TOTEMS, "isTotem",
                MethodType.methodType(boolean.class, ItemStack.class));
        String isSource = "api";
        if (is == null) {
            is = find(INTERNAL_INVENTORIES, "isTotem",
                    MethodType.methodType(boolean.class, ItemStack.class));
            isSource = is == null ? "own rule" : "internal";
        }
        IS_TOTEM = is;
        IS_TOTEM_SOURCE = isSource;

        MethodHandle give = find(API_TOTEMS, "giveBack",
                MethodType.methodType(void.class, ServerPlayer.class, ItemStack.class));
        String giveSource = "api";
        if (give == null) {
            // The internal giveBack takes a Player, not a ServerPlayer. invoke() still accepts the
            // ServerPlayer passed below, because it is a subtype.
            give = find(INTERNAL_INVENTORIES, "giveBack",
                    MethodType.methodType(void.class, Player.class, ItemStack.class));
            giveSource = give == null ? "BspTransfer.handBack" : "internal";
        }
        GIVE_BACK = give;
        GIVE_BACK_SOURCE = giveSource;

        TOTEM_ENTITY = Reflect.type(
                "com.tortavik.bsp_core.totem.ShatterTotemItemEntity");
        // TOTEM_ENTITY and TOTEM_ENTITY_ITEM may each be null; isDroppedTotem checks both before
        // use.
        TOTEM_ENTITY_ITEM = Reflect.method(TOTEM_ENTITY, "getItem");
    }

    private BspCore() {
    }

    @Nullable
    private static MethodHandle find(String className, String method,
                                     MethodType type) {
        try {
            Class<?> cls = Class.forName(className);
            // findStatic needs the exact MethodType, so a differing signature ends in
            // NoSuchMethodException and a null handle. publicLookup reaches public members only.
            return MethodHandles.publicLookup().findStatic(cls, method, type);
        } catch (ClassNotFoundException | NoSuchMethodException
                 | IllegalAccessException e) {
            return null; // the counterpart is not available
        }
    }

    /** Wire the live-totem exclusion into {@link ItemRules}. */
    public static void install() {
        ItemRules.addExclusion(BspCore::isLiveTotem);
        BSPInventorySync.LOGGER.info(
                "BSP-InventorySync: BSP-Core totem rule via {}, hand-back via {}",
                IS_TOTEM_SOURCE, GIVE_BACK_SOURCE);
    }

    /** Where the two totem entry points resolved. */
    public static String sources() {
        return "isTotem=" + IS_TOTEM_SOURCE + ", giveBack=" + GIVE_BACK_SOURCE;
    }

    /** The one rule that decides what counts as a live totem; shared with
     *  {@link #takeLiveTotems}. */
    public static boolean isLiveTotem(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (IS_TOTEM != null) {
            try {
                // A false from BSP-Core is final. A throw is logged, on every call, and the stack
                // is then judged by the fallback rule below.
                return (boolean) IS_TOTEM.invoke(stack);
            } catch (Throwable t) {
                BSPInventorySync.LOGGER.error(
                        "BSP-InventorySync: BSP-Core isTotem failed; using the fallback rule", t);
            }
        }
        // Fallback rule: the item must be the one registered as TOTEM_ITEM, and the stack must not
        // carry the Spent flag. A null tag counts as live.
        Item item = ForgeRegistries.ITEMS.getValue(TOTEM_ITEM);
        if (item == null || !stack.m_150930_(item)) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128471_(TAG_SPENT);
    }

    /** A live totem lying on the ground — a plain {@code ItemEntity} carrying
     *  the totem, or a {@code ShatterTotemItemEntity} (counted as live unless
     *  its item is readable and not a live totem). */
    public static boolean isDroppedTotem(Entity entity) {
        if (entity instanceof ItemEntity item) {
            return isLiveTotem(item.m_32055_());
        }
        if (TOTEM_ENTITY != null && TOTEM_ENTITY.isInstance(entity)) {
            Object stack = TOTEM_ENTITY_ITEM == null
                    ? null : Reflect.call(TOTEM_ENTITY_ITEM, entity);
            // When the item cannot be read (no getter, or a result that is not an ItemStack), the
            // entity counts as live, so a totem entity errs toward being caught.
            return !(stack instanceof ItemStack s) || isLiveTotem(s);
        }
        return false;
    }

    /** Strip every live totem from the player's inventory, carried cursor
     *  stack and ender chest, and return copies of them. */
    public static List<ItemStack> takeLiveTotems(ServerPlayer player) {
        // Sources are scanned in a fixed order: inventory, then cursor, then ender chest, and the
        // list keeps that order. Each copy is made before its slot is overwritten.
        List<ItemStack> taken = new ArrayList<>();
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (isLiveTotem(stack)) {
                taken.add(stack.m_41777_());
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        // A totem held on the cursor belongs to the player too.
        ItemStack cursor = player.f_36096_.m_142621_();
        if (isLiveTotem(cursor)) {
            taken.add(cursor.m_41777_());
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        PlayerEnderChestContainer ender = player.m_36327_();
        for (int i = 0; i < ender.m_6643_(); i++) {
            ItemStack stack = ender.m_8020_(i);
            if (isLiveTotem(stack)) {
                taken.add(stack.m_41777_());
                ender.m_6836_(i, ItemStack.f_41583_);
            }
        }
        return taken;
    }

    /** Return one handed-back totem: BSP-Core's own giveBack when present,
     *  else {@link BspTransfer#handBack} directly. */
    public static void giveBack(ServerPlayer player, ItemStack totem) {
        if (GIVE_BACK != null) {
            try {
                // Once BSP-Core's giveBack returns, nothing else runs. Only a throw sends the
                // totem on to BspTransfer.handBack.
                GIVE_BACK.invoke(player, totem);
                return;
            } catch (Throwable t) {
                BSPInventorySync.LOGGER.error(
                        "BSP-InventorySync: BSP-Core giveBack failed; using BspTransfer.handBack", t);
            }
        }
        BspTransfer.handBack(player, List.of(totem),
                "message.bsp_core.transfer.returned");
    }

    /** One of BSP-Core's config values, read reflectively on each call;
     *  anything unreadable or of another type yields empty and the caller
     *  takes its default. */
    public static <T> Optional<T> storageSetting(String field, Class<T> type) {
        try {
            // The field is looked up on every call, so a changed config value is seen at once. A
            // field that is not a ConfigValue falls through to empty.
            Object value = Class.forName("com.tortavik.bsp_core.BSPConfig")
                    .getField(field).get(null);
            if (value instanceof ForgeConfigSpec.ConfigValue<?> cv) {
                Object got = cv.get();
                return type.isInstance(got)
                        ? Optional.of(type.cast(got)) : Optional.empty();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The field is missing or unreadable: the caller's default stands.
            BSPInventorySync.LOGGER.debug(
                    "BSP-InventorySync: BSP-Core setting {} not readable: {}", field, e.toString());
        }
        return Optional.empty();
    }

    /** The configured storage server id, if set and non-empty. */
    public static Optional<String> serverId() {
        // An empty id is treated the same as an unset one.
        return storageSetting("STORAGE_SERVER_ID", String.class)
                .filter(s -> !s.isEmpty());
    }

    /** Whether BSP-Core reports a transfer in progress for the player. */
    public static boolean isTransferring(UUID player) {
        return BspTransfer.isTransferring(player);
    }
}
