// Stand-in for Minecraft's ServerLevel (the game can't be had here): only what this mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A world on the server: saved to its folder (the blocks set since the flat ground, with their block entities). */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path folder;
    private final DimensionDataStorage dataStorage;
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path folder) {
        super(dimension, type, false);
        this.server = server;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data").toFile());
        load();
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    public long m_46467_() {
        return gameTime;
    }

    /** players */
    public List<ServerPlayer> m_6907_() {
        return entities.stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    /** Stand-in: one game tick of this level. */
    public void tick() {
        // Unlike Minecraft's level tick, which also runs weather, scheduled block ticks and entity
        // ticks, this stub only advances the game time and takes out removed entities.
        gameTime++;
        for (Entity e : entities) {
            if (e.m_213877_()) entities.remove(e);
        }
    }

    private Path blocksFile() {
        return folder.resolve("blocks.dat");
    }

    /** Stand-in: writes the changed blocks, block entities and saved data of this level. */
    public synchronized void save() {
        // Unlike Minecraft, whose ServerLevel saves chunks into region files through its chunk
        // storage, this stub writes every changed block to one blocks.dat file, and only when
        // something changed since the last save.
        dataStorage.m_78151_();
        if (!changed) return;
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("Pos", e.getKey().m_121878_());
            t.m_128365_("State", NbtUtils.m_129202_(e.getValue()));
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) t.m_128365_("Entity", be.m_187482_());
            list.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Blocks", list);
        try {
            Files.createDirectories(folder);
            NbtIo.m_128944_(root, blocksFile().toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("could not save " + m_46472_().m_135782_(), e);
        }
        changed = false;
    }

    private void load() {
        if (!Files.exists(blocksFile())) return;
        try {
            CompoundTag root = NbtIo.m_128937_(blocksFile().toFile());
            for (Tag t : root.m_128437_("Blocks", 10)) {
                CompoundTag c = (CompoundTag) t;
                BlockPos pos = BlockPos.m_122022_(c.m_128454_("Pos"));
                BlockState state = NbtUtils.m_247651_(m_246945_(net.minecraft.core.registries.Registries.f_256747_), c.m_128469_("State"));
                blocks.put(pos, state);
                if (state.m_60734_() instanceof EntityBlock eb) {
                    BlockEntity be = eb.m_142194_(pos, state);
                    if (be != null) {
                        if (c.m_128441_("Entity")) be.m_142466_(c.m_128469_("Entity"));
                        putBlockEntity(be);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("could not read " + blocksFile(), e);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
