package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.DataModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Curios knowledge (optional module), reflective by design so no Curios class
 * is referenced on a server without it. It uses
 * {@code CuriosApi.getCuriosInventory} to reach a live inventory and its slot
 * groups, and {@code writeTag}/{@code readTag} to copy the whole handler
 * state.
 */
public final class Curios {
    public static final String MOD_ID = "curios";
    /** The Curios inventory capability id. */
    public static final String CAPABILITY_ID = "curios:inventory";

    @Nullable
    private static final Method GET_INVENTORY;
    @Nullable
    private static final Method WRITE_TAG;
    @Nullable
    private static final Method READ_TAG;
    /** ICuriosItemHandler.getCurios — slot type to stacks handler. */
    @Nullable
    private static final Method GET_CURIOS;
    /** ICurioStacksHandler.getStacks / getCosmeticStacks: the main and the
     *  cosmetic row of one slot type. */
    @Nullable
    private static final Method GET_STACKS;
    @Nullable
    private static final Method GET_COSMETIC_STACKS;

    static {
        // Every lookup may come back null on a server without Curios. present() and the per-method
        // null checks guard each use.
        Class<?> api = Reflect.type(
                "top.theillusivec4.curios.api.CuriosApi");
        Class<?> handler = Reflect.type(
                "top.theillusivec4.curios.api.type.capability."
                        + "ICuriosItemHandler");
        Class<?> stacksHandler = Reflect.type(
                "top.theillusivec4.curios.api.type.inventory."
                        + "ICurioStacksHandler");
        GET_INVENTORY = Reflect.method(api, "getCuriosInventory",
                LivingEntity.class);
        WRITE_TAG = Reflect.method(handler, "writeTag");
        READ_TAG = Reflect.method(handler, "readTag",
                Tag.class);
        GET_CURIOS = Reflect.method(handler, "getCurios");
        GET_STACKS = Reflect.method(stacksHandler, "getStacks");
        GET_COSMETIC_STACKS = Reflect.method(stacksHandler,
                "getCosmeticStacks");
    }

    /**
     * The live stacks of one curios slot type (main or cosmetic row), or
     * null when the module, player handler or reflection is unavailable.
     */
    @Nullable
    public static IItemHandlerModifiable liveStacks(
            ServerPlayer player,
            String type, boolean cosmetic) {
        // All three row getters are required up front, even though one call uses only one of them.
        if (!present() || GET_CURIOS == null || GET_STACKS == null
                || GET_COSMETIC_STACKS == null) {
            return null;
        }
        Object h = handler(player);
        Object curios = h == null ? null : Reflect.call(GET_CURIOS, h);
        if (!(curios instanceof Map<?, ?> map)) {
            return null;
        }
        // A slot type missing from the map gives null, not an empty row.
        Object stacks = map.get(type);
        Object row = stacks == null ? null : Reflect.call(
                cosmetic ? GET_COSMETIC_STACKS : GET_STACKS, stacks);
        return row instanceof IItemHandlerModifiable m ? m : null;
    }

    /** Every live curios stack of the player, main and cosmetic rows of every
     *  slot type; empty when unavailable. */
    public static List<ItemStack> liveItems(
            ServerPlayer player) {
        List<ItemStack> out = new ArrayList<>();
        if (!present() || GET_CURIOS == null) {
            return out;
        }
        Object h = handler(player);
        Object curios = h == null ? null : Reflect.call(GET_CURIOS, h);
        if (!(curios instanceof Map<?, ?> map)) {
            return out;
        }
        // Main rows and cosmetic rows alike.
        for (Object type : map.keySet()) {
            // liveStacks resolves the handler again for every row. Stacks are added as the row
            // returns them.
            for (boolean cosmetic : new boolean[] {false, true}) {
                IItemHandlerModifiable row =
                        liveStacks(player, String.valueOf(type), cosmetic);
                for (int i = 0; row != null && i < row.getSlots(); i++) {
                    out.add(row.getStackInSlot(i));
                }
            }
        }
        return out;
    }

    private Curios() {
    }

    public static boolean present() {
        // present() checks only Curios being loaded and the three core methods. GET_CURIOS and the
        // row getters are checked by the callers that use them.
        return ModList.get().isLoaded(MOD_ID)
                && GET_INVENTORY != null && WRITE_TAG != null
                && READ_TAG != null;
    }

    /** The opaque curios tag for a player, or null when nothing to carry. */
    @Nullable
    public static Tag tag(ServerPlayer player) {
        if (!present()) {
            return null;
        }
        Object h = handler(player);
        Object tag = h == null ? null : Reflect.call(WRITE_TAG, h);
        return tag instanceof Tag t ? t : null;
    }

    /** The live ICuriosItemHandler for a player, or null. */
    @Nullable
    static Object handler(ServerPlayer player) {
        // The call passes a null receiver, as for a static method. Any result other than a
        // LazyOptional gives null.
        Object lazy = Reflect.call(GET_INVENTORY, null, player);
        if (lazy instanceof LazyOptional<?> lo) {
            // An unresolved capability gives empty, and so null.
            Optional<?> resolved = lo.resolve();
            return resolved.orElse(null);
        }
        return null;
    }

    /** The pluggable module: copies the curios tag wholesale, skipped
     *  (loudly) when this player's server carries no Curios inventory. */
    public static final class Module implements DataModule {
        public static final String ID = "curios";
        /**
         * This is the compound key that save writes and load looks for, separate from the module
         * id.
         */
        private static final String TAG = "Curios";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public void save(ServerPlayer player, CompoundTag out) {
            Object h = handler(player);
            // A player without a handler writes nothing here, so a later load finds no key and
            // leaves curios untouched.
            if (h == null) {
                return;
            }
            Object tag = Reflect.call(WRITE_TAG, h);
            if (tag instanceof Tag t) {
                out.m_128365_(TAG, t.m_6426_());
            }
        }

        @Override
        public void load(ServerPlayer player, CompoundTag in) {
            // With no saved key there is nothing to restore, and no warning is logged.
            if (!in.m_128441_(TAG)) {
                return;
            }
            Object h = handler(player);
            if (h == null) {
                BSPInventorySync.LOGGER.warn(
                        "BSP-InventorySync: {} has no Curios inventory here; curios not restored",
                        player.m_36316_().getName());
                return;
            }
            // The saved tag goes to readTag as stored; its contents are left for Curios to
            // interpret.
            Reflect.call(READ_TAG, h, in.m_128423_(TAG));
        }
    }
}
