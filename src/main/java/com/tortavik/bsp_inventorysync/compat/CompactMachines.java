package com.tortavik.bsp_inventorysync.compat;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Knowledge of Compact Machines (optional), without any static reference to
 * its classes: machine items are recognized by their item id, a bound machine
 * carries its room in {@code tag.room_pos}, and this module pins a home
 * server in {@link #HOME}.
 */
public final class CompactMachines {
    public static final String MOD_ID = "compactmachines";

    /** The CM room key and the module's home pin. */
    public static final String ROOM = "room_pos";
    /**
     * The pin sits in the machine's own tag beside room_pos. markInside skips both keys when it
     * walks that tag.
     */
    public static final String HOME = "bsp_inventorysync:home";

    /** Every machine item id. */
    public static final Set<String> MACHINE_IDS = Set.of(
            "compactmachines:machine_tiny", "compactmachines:machine_small",
            "compactmachines:machine_normal", "compactmachines:machine_large",
            "compactmachines:machine_giant", "compactmachines:machine_maximum");

    /** Test seam: other ids treated as machines. */
    private static final Set<String> TEST_IDS =
            ConcurrentHashMap.newKeySet();
    /** Test seam: forces the installed-or-not answer (null = ask ModList).
     *  Volatile because it may be set and read on different threads. */
    @Nullable
    private static volatile Boolean loadedForTests;

    /** Nesting bound for the tag walk. */
    private static final int MAX_DEPTH = 64;

    private CompactMachines() {
    }

    /** Treat an arbitrary item id as a room machine — test seam. */
    public static void treatAsMachineForTests(String id, boolean on) {
        if (on) {
            TEST_IDS.add(id);
        } else {
            TEST_IDS.remove(id);
        }
    }

    /** Force the installed-or-not answer for tests (null clears). */
    public static void loadedForTests(@Nullable Boolean loaded) {
        loadedForTests = loaded;
    }

    /** Is Compact Machines installed? */
    public static boolean loaded() {
        // The field is read once into a local, so a concurrent change cannot fall between the null
        // check and the return.
        Boolean forTests = loadedForTests;
        if (forTests != null) {
            return forTests;
        }
        // A null ModList counts as Compact Machines not installed.
        return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
    }

    /** The mark a server announces: its own id when CM is loaded, ""
     *  otherwise. */
    public static String localMark(@Nullable String serverId) {
        return (serverId != null && loaded()) ? serverId : "";
    }

    // ---- item recognition -------------------------------------------------

    public static boolean isMachineId(String id) {
        // When no test ids are registered, the isEmpty check skips the second set lookup.
        return MACHINE_IDS.contains(id)
                || (!TEST_IDS.isEmpty() && TEST_IDS.contains(id));
    }

    public static boolean isMachine(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && isMachineId(key.toString());
    }

    /** A machine with a room ({@code room_pos} present). */
    public static boolean isBound(ItemStack stack) {
        return isMachine(stack) && stack.m_41782_() && stack.m_41783_().m_128441_(ROOM);
    }

    // ---- the home pin -----------------------------------------------------

    /** The pinned home; empty = portable (or not a bound machine). */
    public static Optional<String> home(ItemStack stack) {
        if (!isBound(stack)) {
            return Optional.empty();
        }
        String home = stack.m_41783_().m_128461_(HOME);
        return home.isEmpty() ? Optional.empty() : Optional.of(home);
    }

    /** True when the machine has a home pin naming a server other than this
     *  one (compared case-insensitively). */
    public static boolean awayFromHome(ItemStack stack,
                                       @Nullable String localServer) {
        // Without a local id, no machine counts as away.
        if (localServer == null || localServer.isEmpty()) {
            return false;
        }
        Optional<String> home = home(stack);
        // Example: pin "Survival" with local "survival" is home, not away.
        return home.isPresent()
                && !home.get().equalsIgnoreCase(localServer);
    }

    /**
     * Pins the given server as home on the stack if it is a bound machine
     * without a pin, plus every unpinned bound machine nested inside its tag.
     * Never overwrites an existing pin; returns how many were marked.
     */
    public static int mark(ItemStack stack, @Nullable String server) {
        if (server == null || server.isEmpty() || stack.m_41619_()) {
            return 0;
        }
        int marked = 0;
        // Only an unpinned bound machine gets the pin. An existing pin stays even when it names
        // another server.
        if (isBound(stack) && home(stack).isEmpty()) {
            stack.m_41783_().m_128359_(HOME, server);
            marked++;
        }
        // Nested machines are walked even when the outer stack is not a bound machine itself.
        if (stack.m_41782_()) {
            marked += markInside(stack.m_41783_(), server, 0);
        }
        return marked;
    }

    /** Marks every unpinned bound machine found in a saved tag tree. */
    public static int markTree(@Nullable Tag tree,
                               @Nullable String server) {
        if (tree == null || server == null || server.isEmpty()) {
            return 0;
        }
        // The walk starts at depth 0 here; markInside starts its children at depth 1.
        return walk(tree, server, 0);
    }

    /** Set the pin to any server, overwriting. False for a machine without a
     *  room or an empty server id. */
    public static boolean setHome(ItemStack stack, String server) {
        if (!isBound(stack) || server.isEmpty()) {
            return false;
        }
        // This overwrites any existing pin, unlike mark.
        stack.m_41783_().m_128359_(HOME, server);
        return true;
    }

    /** Clear the pin (the machine becomes portable again). False when there
     *  was none. */
    public static boolean clearHome(ItemStack stack) {
        if (!isMachine(stack) || !stack.m_41782_()
                || !stack.m_41783_().m_128441_(HOME)) {
            return false;
        }
        stack.m_41783_().m_128473_(HOME);
        return true;
    }

    // ---- internals --------------------------------------------------------

    /** Walks an item's own tag, skipping its room and pin keys. */
    private static int markInside(CompoundTag itemTag, String server, int depth) {
        int marked = 0;
        for (String key : itemTag.m_128431_()) {
            if (!key.equals(ROOM) && !key.equals(HOME)) {
                marked += walk(itemTag.m_128423_(key), server, depth + 1);
            }
        }
        return marked;
    }

    /** Depth-bounded walk: pins every saved machine item (string {@code id},
     *  compound {@code tag} with a room) that has no pin yet. */
    private static int walk(@Nullable Tag tag, String server, int depth) {
        // Past depth 64 this returns 0, so a very deep tree is marked only in part, and recursion
        // never goes beyond 65 levels.
        if (tag == null || depth > MAX_DEPTH) {
            return 0;
        }
        int marked = 0;
        if (tag instanceof CompoundTag c) {
            // 8 = string tag, 10 = compound tag
            if (c.m_128425_("id", 8) && isMachineId(c.m_128461_("id")) && c.m_128425_("tag", 10)) {
                CompoundTag itemTag = c.m_128469_("tag");
                // A pin already present is never overwritten.
                if (itemTag.m_128441_(ROOM) && itemTag.m_128461_(HOME).isEmpty()) {
                    itemTag.m_128359_(HOME, server);
                    marked++;
                }
            }
            // Children of a machine entry are walked too, so machines stored inside another
            // machine's tag are pinned as well. Only compound and list children are entered.
            for (String key : c.m_128431_()) {
                Tag child = c.m_128423_(key);
                if (!(child instanceof CompoundTag) && !(child instanceof ListTag)) {
                    continue;
                }
                marked += walk(child, server, depth + 1);
            }
        } else if (tag instanceof ListTag list && (list.m_7264_() == 10 || list.m_7264_() == 9)) {
            // only lists of compounds (10) or of lists (9) can hold items
            for (Tag child : list) {
                marked += walk(child, server, depth + 1);
            }
        }
        return marked;
    }
}
