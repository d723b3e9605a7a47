/*
 * Keeps grave records in the overworld's saved data. `load` parses each entry of the "Graves" list
 * into a `Grave` and holds any entry that fails aside. `m_7176_` writes the table's records and
 * then those held entries under the same key. The `GraveStore` methods work on the in-memory
 * `GraveTable` and return futures that are already complete. Mutations mark the data dirty only
 * when the table reports a change, and `saveNow` forces an immediate write to the world folder.
 */
package com.tortavik.bsp_inventorysync.grave;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.storage.Grave;
import com.tortavik.bsp_inventorysync.storage.GraveStore;
import com.tortavik.bsp_inventorysync.storage.GraveTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** Grave records kept in the overworld's saved data as {@code data/bsp_inventorysync_graves.dat}. */
public final class WorldGraveStore extends SavedData implements GraveStore {

    /**
     * Serves both as the saved-data key in `get` and as the file name in `saveNow`, so both refer
     * to one file.
     */
    public static final String NAME = "bsp_inventorysync_graves";

    /**
     * Key of the single list tag holding every record; `load` and `m_7176_` must agree on it.
     */
    private static final String GRAVES = "Graves";

    /**
     * In-memory state that every read and write uses; only `m_7176_` turns it back into tags.
     */
    private final GraveTable table = new GraveTable();
    /** Records this build cannot read, carried through every save. */
    private final ListTag unreadable = new ListTag();

    /** The world's store, created on first use. */
    public static WorldGraveStore get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(WorldGraveStore::load, WorldGraveStore::new, NAME);
    }

    /**
     * Records are collected first and handed to the table in one `replaceAll` call after the loop.
     */
    public static WorldGraveStore load(CompoundTag tag) {
        WorldGraveStore store = new WorldGraveStore();
        // A record that fails to read is logged and kept as-is, so the next save writes it back.
        List<Grave> loaded = new ArrayList<>();
        // Type 10 asks for a list of compound tags, which the cast below relies on.
        for (Tag t : tag.m_128437_(GRAVES, 10)) {
            try { loaded.add(fromTag((CompoundTag) t)); }
            catch (RuntimeException e) {
                BSPInventorySync.LOGGER.error(
                    "BSP-InventorySync: a grave in this world's data could not be read and is kept aside: {}", e.toString());
                store.unreadable.add(t.m_6426_());
            }
        }
        store.table.replaceAll(loaded);
        return store;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Grave g : table.all()) list.add(toTag(g));
        // Held-aside entries follow the readable ones, so a save does not drop them.
        list.addAll(unreadable);
        tag.m_128365_(GRAVES, list);
        return tag;
    }

    static CompoundTag toTag(Grave g) {
        CompoundTag t = new CompoundTag();
        // These keys must match the ones `fromTag` reads back.
        t.m_128362_("Id", g.id());
        t.m_128362_("Owner", g.owner());
        t.m_128359_("OwnerName", g.ownerName());
        t.m_128359_("Server", g.serverId());
        t.m_128359_("Dimension", g.dimension());
        t.m_128405_("X", g.x()); t.m_128405_("Y", g.y()); t.m_128405_("Z", g.z());
        t.m_128379_("Placed", g.placed());
        t.m_128356_("DiedAt", g.diedAt());
        t.m_128356_("TouchedAt", g.touchedAt());
        t.m_128356_("ArchivedAt", g.archivedAt());
        t.m_128405_("Xp", g.xp());
        t.m_128405_("Stacks", g.stacks());
        t.m_128356_("Revision", g.revision());
        t.m_128382_("Data", g.data());
        return t;
    }

    /**
     * Throws when id, owner or data is missing, which `load` catches. Other absent keys read as
     * the tag defaults, such as 0 or an empty string.
     */
    static Grave fromTag(CompoundTag t) {
        // 7 is the byte-array tag type.
        if (!t.m_128403_("Id") || !t.m_128403_("Owner") || !t.m_128425_("Data", 7))
            throw new IllegalArgumentException("a grave without its id, owner or contents");
        return new Grave(
            t.m_128342_("Id"), t.m_128342_("Owner"), t.m_128461_("OwnerName"),
            t.m_128461_("Server"), t.m_128461_("Dimension"),
            t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z"),
            t.m_128471_("Placed"), t.m_128454_("DiedAt"), t.m_128454_("TouchedAt"), t.m_128454_("ArchivedAt"),
            t.m_128451_("Xp"), t.m_128451_("Stacks"), t.m_128454_("Revision"), t.m_128463_("Data"));
    }

    /** Mutations that actually changed the table mark the data dirty; reads do not. */
    private <T> CompletableFuture<T> changed(T value, boolean dirty) {
        // Marks the data dirty so the world's next save writes it.
        if (dirty) m_77762_();
        return CompletableFuture.completedFuture(value);
    }

    @Override public CompletableFuture<Boolean> addGrave(Grave grave) {
        // A false result from the table leaves the data clean and is returned as the future's
        // value.
        boolean added = table.add(grave);
        return changed(added, added);
    }

    @Override public CompletableFuture<Optional<Grave>> grave(UUID id) {
        // Reads run on the calling thread, so the returned future is already complete.
        return CompletableFuture.completedFuture(table.get(id));
    }

    @Override public CompletableFuture<List<Grave>> graves(UUID owner) {
        return CompletableFuture.completedFuture(table.of(owner));
    }

    @Override public CompletableFuture<Boolean> updateGrave(Grave grave) {
        boolean ok = table.update(grave);
        return changed(ok, ok);
    }

    @Override public CompletableFuture<Boolean> deleteGrave(UUID id, long revision) {
        // The table decides whether the given revision allows the delete; a refusal returns false
        // and leaves the data clean.
        boolean ok = table.delete(id, revision);
        return changed(ok, ok);
    }

    @Override public CompletableFuture<List<Grave>> gravesTouchedBefore(long before, int limit) {
        return CompletableFuture.completedFuture(table.touchedBefore(before, limit));
    }

    /** Writes the store to {@code data/bsp_inventorysync_graves.dat} in the world folder right away. */
    public void saveNow(MinecraftServer server) {
        File file = server.m_129843_(LevelResource.f_78182_)
            .resolve("data").resolve(NAME + ".dat").toFile();
        // Creates the data folder first so the write does not fail when it is absent.
        file.getParentFile().mkdirs();
        m_77757_(file);
    }

    /**
     * Reads the table directly, outside the future-based interface.
     */
    public Collection<Grave> all() { return table.all(); }
    public int size() { return table.size(); }
}
