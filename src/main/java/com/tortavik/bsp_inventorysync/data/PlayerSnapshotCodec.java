package com.tortavik.bsp_inventorysync.data;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.DataModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Packs and unpacks the per-player inventory-sync payload.
 *
 * <p>A snapshot is keyed by module id. A failing module is logged and left out, and the rest
 * is still saved or applied.
 */
public final class PlayerSnapshotCodec {
    /** The payload layout version. */
    public static final int FORMAT = 1;

    private static final String KEY_FORMAT = "Format";
    private static final String KEY_MODULES = "Modules";
    private static final String KEY_FAILED = "Failed";
    public static final String KEY_NOTE = "Note";

    /** What a restore did, per module. Missing ones have no section in the snapshot. */
    public record Result(List<String> applied, List<String> failed, List<String> missing) {
        /** A clean restore -- nothing errored. */
        public boolean clean() {
            return failed.isEmpty();
        }
    }

    private PlayerSnapshotCodec() {}

    /**
     * Captures {@code player} into one payload. A module that throws is left out of the payload and
     * named in {@link #KEY_FAILED}: capture still yields the snapshot, just without that piece.
     */
    public static CompoundTag capture(ServerPlayer player) {
        CompoundTag root = new CompoundTag();
        root.m_128405_(KEY_FORMAT, FORMAT);
        CompoundTag modules = new CompoundTag();
        ListTag failed = new ListTag();
        for (DataModule module : Modules.all()) {
            // Each module writes into a fresh compound that is added only once save returns. A
            // module that throws leaves no partial section behind.
            CompoundTag out = new CompoundTag();
            try {
                module.save(player, out);
                modules.m_128365_(module.id(), out);
            } catch (Throwable t) {
                // Throwable, not Exception, so errors such as a LinkageError are contained too.
                BSPInventorySync.LOGGER.error("BSP-InventorySync: module '{}' failed to save {}; the rest is saved without it",
                        module.id(), player.m_36316_().getName(), t);
                failed.add(StringTag.m_129297_(module.id()));
            }
        }
        root.m_128365_(KEY_MODULES, modules);
        // Failed is written only when something failed; failedOnSave then yields an empty list.
        if (!failed.isEmpty()) {
            root.m_128365_(KEY_FAILED, failed);
        }
        return root;
    }

    /** Applies a payload to {@code player}, one module at a time, and reports what happened. */
    public static Result apply(ServerPlayer player, CompoundTag root) {
        return apply(player, root, null);
    }

    /**
     * As {@link #apply(ServerPlayer, CompoundTag)}, with {@code context} available to the modules
     * for the duration.
     */
    public static Result apply(ServerPlayer player, CompoundTag root, RestoreContext context) {
        // Reset to null in finally, so the context never outlives this call. The one-argument
        // overload runs with a null context.
        RestoreContext.set(context);
        try {
            return applyModules(player, root);
        } finally {
            RestoreContext.set(null);
        }
    }

    private static Result applyModules(ServerPlayer player, CompoundTag root) {
        CompoundTag modules = root.m_128469_(KEY_MODULES);
        List<String> applied = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (DataModule module : Modules.all()) {
            // A section absent or not a compound counts as missing, and the module's load is not
            // called.
            if (!modules.m_128425_(module.id(), 10)) {
                // A module this snapshot has no section for.
                missing.add(module.id());
                continue;
            }
            try {
                module.load(player, modules.m_128469_(module.id()));
                applied.add(module.id());
            } catch (Throwable t) {
                BSPInventorySync.LOGGER.error("BSP-InventorySync: module '{}' failed to load for {}; the rest is applied",
                        module.id(), player.m_36316_().getName(), t);
                failed.add(module.id());
            }
        }
        // The result lists are immutable copies.
        return new Result(List.copyOf(applied), List.copyOf(failed), List.copyOf(missing));
    }

    /**
     * Carries modules missing from {@code current} forward from {@code previous}.
     */
    public static CompoundTag carryForward(CompoundTag current, @Nullable CompoundTag previous) {
        // Modifies current in place and returns it. Sections taken from previous are copied, so
        // previous is left unchanged.
        if (previous == null) {
            return current;
        }
        CompoundTag before = previous.m_128469_(KEY_MODULES);
        CompoundTag now = current.m_128469_(KEY_MODULES);
        for (String id : before.m_128431_()) {
            // Only whole module sections absent from current are carried forward; a section
            // current already has is kept as captured.
            if (!now.m_128425_(id, 10)) {
                now.m_128365_(id, before.m_128469_(id).m_6426_());
            }
        }
        // the forge module nests capabilities under Caps; carry over any the current capture lacks
        CompoundTag capsBefore = before.m_128469_("forge").m_128469_("Caps");
        // Caps are merged only when current's forge section has its own Caps compound. A cap
        // present in both keeps current's value.
        if (!capsBefore.m_128456_() && now.m_128469_("forge").m_128425_("Caps", 10)) {
            CompoundTag capsNow = now.m_128469_("forge").m_128469_("Caps");
            for (String cap : capsBefore.m_128431_()) {
                if (!capsNow.m_128441_(cap)) {
                    capsNow.m_128365_(cap, capsBefore.m_128423_(cap).m_6426_());
                }
            }
        }
        current.m_128365_(KEY_MODULES, now);
        return current;
    }

    /** The modules a capture failed to save. */
    public static List<String> failedOnSave(CompoundTag root) {
        List<String> out = new ArrayList<>();
        // Reads the string entries capture writes for modules that failed to save.
        for (Tag t : root.m_128437_(KEY_FAILED, 8)) {
            out.add(t.m_7916_());
        }
        return out;
    }

    /** A copy of {@code root} with a note attached. */
    public static CompoundTag withNote(CompoundTag root, String note) {
        CompoundTag copy = root.m_6426_();
        copy.m_128359_(KEY_NOTE, note);
        return copy;
    }

    /**
     * {@code root} with its note removed; {@code root} itself when it has none.
     */
    public static CompoundTag withoutNote(CompoundTag root) {
        if (!root.m_128441_(KEY_NOTE)) {
            // Returns the same instance, not a copy, when there is no note. Callers must not rely
            // on getting a fresh tag.
            return root;
        }
        CompoundTag copy = root.m_6426_();
        copy.m_128473_(KEY_NOTE);
        return copy;
    }

    public static String note(CompoundTag root) {
        return root.m_128461_(KEY_NOTE);
    }

    /** One module's section of a payload, or {@code null} when the snapshot never saved it. */
    public static CompoundTag module(CompoundTag root, String id) {
        CompoundTag modules = root.m_128469_(KEY_MODULES);
        // Null unless the section is a compound, matching the check applyModules makes.
        return modules.m_128425_(id, 10) ? modules.m_128469_(id) : null;
    }

    public static byte[] encode(CompoundTag root) {
        // 4096 is only the starting buffer size; the stream grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
        try {
            NbtIo.m_128947_(root, bytes);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static CompoundTag decode(byte[] data) {
        try {
            // Malformed data surfaces as an UncheckedIOException rather than a null.
            return NbtIo.m_128939_(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
