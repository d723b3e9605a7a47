// Stand-in for Sophisticated Backpacks' BackpackStorage (the mod can't be had here): only what this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

/** Every backpack's contents on this server, by the contents uuid in the backpack's tag; kept with the world. */
public final class BackpackStorage extends SavedData {
    private static final String NAME = "sophisticatedbackpacks";
    /** Slots of the stand-in's one backpack. */
    static final int SLOTS = 27;

    private final Map<UUID, CompoundTag> contents = new HashMap<>();
    /** The live inventory of each backpack that was opened, so every view of it sees the same stacks. */
    private final Map<UUID, InventoryHandler> open = new HashMap<>();

    /** The storage of the running server's overworld. */
    public static BackpackStorage get() {
        return ServerLifecycleHooks.getCurrentServer().m_129783_().m_8895_()
                .m_164861_(BackpackStorage::load, BackpackStorage::new, NAME);
    }

    private static BackpackStorage load(CompoundTag tag) {
        BackpackStorage s = new BackpackStorage();
        for (String key : tag.m_128431_()) s.contents.put(UUID.fromString(key), tag.m_128469_(key));
        return s;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        contents.forEach((id, c) -> tag.m_128365_(id.toString(), c));
        return tag;
    }

    public Optional<CompoundTag> getBackpackContents(UUID uuid) {
        return Optional.ofNullable(contents.get(uuid));
    }

    public void setBackpackContents(UUID uuid, CompoundTag tag) {
        contents.put(uuid, tag);
        open.remove(uuid);
        m_77762_();
    }

    /** Stand-in: the backpack's live inventory, from the "inventory" tag of its contents. */
    public InventoryHandler inventory(UUID uuid) {
        return open.computeIfAbsent(uuid, id -> new InventoryHandler(SLOTS,
                contents.computeIfAbsent(id, x -> new CompoundTag()).m_128469_("inventory"), saved -> {
                    contents.computeIfAbsent(id, x -> new CompoundTag()).m_128365_("inventory", saved);
                    m_77762_();
                }));
    }
}
