// Stand-in for Dank Storage's saved data (Dank Storage can't be had here): every frequency's contents on this
// server, and the next free frequency; kept with the overworld.
package tfar.dankstorage.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import tfar.dankstorage.inventory.DankInventory;

public final class DankSavedData extends SavedData {
    private static final String NAME = "dankstorage";

    private final Map<Integer, DankInventory> inventories = new HashMap<>();
    private int nextId;

    public static DankSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(DankSavedData::load, DankSavedData::new, NAME);
    }

    private static DankSavedData load(CompoundTag tag) {
        DankSavedData data = new DankSavedData();
        data.nextId = tag.m_128451_("NextId");
        CompoundTag danks = tag.m_128469_("Danks");
        for (String key : danks.m_128431_()) data.inventory(Integer.parseInt(key)).read(danks.m_128469_(key));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag danks = new CompoundTag();
        inventories.forEach((f, inv) -> danks.m_128365_(String.valueOf(f), inv.save()));
        tag.m_128405_("NextId", nextId);
        tag.m_128365_("Danks", danks);
        return tag;
    }

    /** The contents of a frequency; made empty the first time it is asked for. */
    public DankInventory inventory(int frequency) {
        return inventories.computeIfAbsent(frequency, f -> new DankInventory(this::m_77762_));
    }

    /** A frequency no dank on this server has had yet. */
    public int nextId() {
        m_77762_();
        return nextId++;
    }
}
