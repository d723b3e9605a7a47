package com.tortavik.bsp_inventorysync.data.vanilla;

import com.tortavik.bsp_inventorysync.api.DataModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Advancement progress, carried as the raw bytes of the player's advancements file.
 *
 * <p>Saving flushes the player's advancements to disk and reads the file back. The bytes are cached
 * per player and handed out verbatim until {@link #markDirty} reports a change, so an unchanged
 * player costs no disk work.
 */
public final class AdvancementsModule implements DataModule {
    public static final String ID = "advancements";
    private static final String JSON = "Json";

    /** Stored advancement bytes per player. */
    private static final Map<UUID, byte[]> CACHE = new ConcurrentHashMap<>();

    /** Players whose progress changed since their bytes were stored. */
    private static final Set<UUID> DIRTY = ConcurrentHashMap.newKeySet();

    /** How many times this module flushed advancements to disk. */
    private static final AtomicLong FILE_WRITES = new AtomicLong();

    /**
     * Must be called whenever the player's progress changes. Until then, save keeps handing out
     * the stored bytes.
     */
    public static void markDirty(UUID player) {
        DIRTY.add(player);
    }

    /** Drops everything stored for the player. */
    public static void forget(UUID player) {
        CACHE.remove(player);
        DIRTY.remove(player);
    }

    /**
     * Counts every flush, including ones after which no file was found.
     */
    public static long fileWrites() {
        return FILE_WRITES.get();
    }

    @Override
    public String id() {
        return ID;
    }

    static Path file(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // The file is named after the player's UUID, as "<uuid>.json".
        return server.m_129843_(LevelResource.f_78174_).resolve(player.m_20148_() + ".json");
    }

    /**
     * Serves the cached bytes while the player's progress is unchanged; otherwise flushes the
     * advancements to disk and reads the file back.
     */
    @Override
    public void save(ServerPlayer player, CompoundTag out) {
        UUID id = player.m_20148_();
        byte[] cached = CACHE.get(id);
        if (cached != null && !DIRTY.contains(id)) {
            out.m_128382_(JSON, cached);
            return;
        }

        // Flush first so the file read below matches the in-memory progress.
        player.m_8960_().m_135991_();
        FILE_WRITES.incrementAndGet();
        Path file = file(player);
        // With no file, nothing goes into out and nothing is cached, so the next save flushes
        // again.
        if (!Files.isRegularFile(file)) {
            return;
        }

        try {
            byte[] written = Files.readAllBytes(file);
            out.m_128382_(JSON, written);
            // Bytes are cached and the dirty mark cleared only after a successful read. A failed
            // read leaves the player due for another flush.
            CACHE.put(id, written);
            DIRTY.remove(id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the incoming bytes over the player's advancements file and reloads the player's
     * advancements from it. Empty or non-object payloads are ignored.
     */
    @Override
    public void load(ServerPlayer player, CompoundTag in) {
        if (!in.m_128425_(JSON, 7)) {
            return;
        }

        byte[] json = in.m_128463_(JSON);
        if (json.length != 0 && isJsonObject(json)) {
            Path file = file(player);
            try {
                // The file must be on disk before the reload below, which reads from it.
                Files.createDirectories(file.getParent());
                Files.write(file, json);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            player.m_8960_().m_135981_(player.m_20194_().m_129889_());
            // Disk now holds exactly these bytes, so the next save can serve them without
            // flushing.
            CACHE.put(player.m_20148_(), json);
            DIRTY.remove(player.m_20148_());
        }
    }

    /** Cheap sanity check: only the first 64 bytes are looked at. */
    private static boolean isJsonObject(byte[] json) {
        // Only a prefix is decoded and trimmed, so "  {" passes and "[" fails. A multi-byte
        // character cut at byte 64 only touches the tail.
        String s = new String(json, 0, Math.min(json.length, 64), StandardCharsets.UTF_8).trim();
        return s.startsWith("{");
    }
}
