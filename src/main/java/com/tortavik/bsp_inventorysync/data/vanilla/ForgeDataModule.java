package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.api.DataModule;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/**
 * Forge's two extension points for mods to hang state off a player: the persistent data map and the
 * capability set. The first is plain NBT, so it is copied verbatim; the second is serialized as a
 * block, one sub-tag per capability id.
 *
 * <p>Each takes an exclusion list: dotted paths into the persistent data, and capability ids.
 */
public final class ForgeDataModule implements DataModule {
    public static final String ID = "forge";
    private static final String DATA = "Data";
    public static final String CAPS = "Caps";

    /** See {@link #find}: null when Forge's method could not be reached. */
    @Nullable
    private static final Method SERIALIZE_CAPS = find("serializeCaps");

    @Nullable
    private static final Method DESERIALIZE_CAPS = find("deserializeCaps", CompoundTag.class);

    private final Supplier<List<? extends String>> dataExclusions;
    private final Supplier<List<? extends String>> capExclusions;

    public ForgeDataModule(Supplier<List<? extends String>> dataExclusions, Supplier<List<? extends String>> capExclusions) {
        this.dataExclusions = dataExclusions;
        this.capExclusions = capExclusions;
    }

    /**
     * Looks up one of Forge's capability methods by reflection. If it is not reachable, logs a
     * warning and returns null, so capabilities are skipped instead of failing.
     */
    @Nullable
    private static Method find(String name, Class<?>... params) {
        // This runs once per method, at class load. RuntimeException also covers failures from
        // setAccessible.
        try {
            Method m = CapabilityProvider.class.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException | RuntimeException e) {
            BSPInventorySync.LOGGER.warn("BSP-InventorySync: Forge's {} is not reachable ({}); capabilities will not be synced",
                    name, e.toString());
            return null;
        }
    }

    /** Whether both capability methods were found. */
    public static boolean capsSupported() {
        // Save and load each check only the method they use.
        return SERIALIZE_CAPS != null && DESERIALIZE_CAPS != null;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void save(ServerPlayer player, CompoundTag out) {
        CompoundTag data = player.getPersistentData().m_6426_();
        // Exclusions are removed from the tag that goes into out, one dotted path at a time.
        for (String path : dataExclusions.get()) {
            removePath(data, path);
        }

        out.m_128365_(DATA, data);

        // The caps block is written only when serializeCaps returned one.
        if (SERIALIZE_CAPS != null) {
            CompoundTag caps = invokeSerialize(player);
            if (caps != null) {
                // Capability exclusions are matched against top-level keys only.
                for (String id : capExclusions.get()) {
                    caps.m_128473_(id);
                }
                out.m_128365_(CAPS, caps);
            }
        }
    }

    /**
     * Replaces the persistent data with the incoming block, keeping the live values at excluded
     * paths, then deserializes the incoming capabilities minus the excluded ids.
     */
    @Override
    public void load(ServerPlayer player, CompoundTag in) {
        if (in.m_128425_(DATA, 10)) {
            CompoundTag incoming = in.m_128469_(DATA).m_6426_();
            CompoundTag live = player.getPersistentData();
            List<? extends String> excluded = dataExclusions.get();

            CompoundTag kept = new CompoundTag();
            // Live values at excluded paths are captured before the live tag is emptied below.
            for (String path : excluded) {
                copyPath(live, kept, path);
                removePath(incoming, path); // an excluded key must not sneak back in via here either
            }
            // Keys are snapshotted so removing them doesn't alter the set being iterated. The live
            // tag is emptied in place, not replaced.
            for (String key : List.copyOf(live.m_128431_())) {
                live.m_128473_(key);
            }

            live.m_128391_(incoming);
            // kept is merged last, so at excluded paths the live values are what remain. An
            // excluded path absent from live ends up absent.
            live.m_128391_(kept);
        }

        if (DESERIALIZE_CAPS != null && in.m_128425_(CAPS, 10)) {
            CompoundTag caps = in.m_128469_(CAPS).m_6426_();
            for (String id : capExclusions.get()) {
                caps.m_128473_(id);
            }

            // Nothing is applied when no capabilities were sent or every one was excluded.
            if (!caps.m_128456_()) {
                try {
                    DESERIALIZE_CAPS.invoke(player, caps);
                } catch (ReflectiveOperationException e) {
                    // The cause is unwrapped so the method's own exception is the one reported.
                    throw new IllegalStateException("deserializeCaps failed", e.getCause() != null ? e.getCause() : e);
                }
            }
        }
    }

    @Nullable
    private static CompoundTag invokeSerialize(ServerPlayer player) {
        try {
            CompoundTag caps = (CompoundTag) SERIALIZE_CAPS.invoke(player);
            return caps == null ? null : caps.m_6426_();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("serializeCaps failed", e.getCause() != null ? e.getCause() : e);
        }
    }

    /** Missing path is a no-op, not an error. */
    static void removePath(CompoundTag tag, String path) {
        // "mymod.flags.seen" walks "mymod" and "flags" as compounds and then removes "seen". A
        // path without dots removes a top-level key.
        String[] parts = path.split("\\.");
        CompoundTag at = tag;
        for (int i = 0; i < parts.length - 1; i++) {
            // Stops when an intermediate key is missing or isn't a compound.
            if (!at.m_128425_(parts[i], 10)) {
                return;
            }
            at = at.m_128469_(parts[i]);
        }

        at.m_128473_(parts[parts.length - 1]);
    }

    /** Copies the value at a dotted path, creating the parent compounds in the target as needed. */
    static void copyPath(CompoundTag from, CompoundTag to, String path) {
        // From {a:{b:1,c:2}}, the path "a.b" leaves the target as {a:{b:1}}.
        String[] parts = path.split("\\.");
        CompoundTag src = from;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!src.m_128425_(parts[i], 10)) {
                return;
            }
            src = src.m_128469_(parts[i]);
        }

        Tag value = src.m_128423_(parts[parts.length - 1]);
        if (value == null) {
            return;
        }

        CompoundTag dst = to;
        for (int i = 0; i < parts.length - 1; i++) {
            // An intermediate key that is missing from the target, or holds a non-compound,
            // becomes a new compound.
            if (!dst.m_128425_(parts[i], 10)) {
                dst.m_128365_(parts[i], new CompoundTag());
            }
            dst = dst.m_128469_(parts[i]);
        }

        dst.m_128365_(parts[parts.length - 1], value.m_6426_());
    }
}
