// Stand-in for Minecraft's PlayerList (the game can't be had here): only what this mod calls.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players online, their saved data (world/playerdata) and the operators (ops.json). */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final Path opsFile;
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server, Path opsFile) {
        this.server = server;
        this.opsFile = opsFile;
        if (Files.isRegularFile(opsFile)) {
            try {
                for (var e : JsonParser.parseString(Files.readString(opsFile, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    ops.put(UUID.fromString(o.get("uuid").getAsString()), o.get("level").getAsInt());
                }
            } catch (IOException | RuntimeException e) {
                ops.clear();
            }
        }
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer(UUID) */
    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }

    /** getPlayerByName, ignoring case */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** getPlayerCount */
    public int m_11309_() {
        return players.size();
    }

    /** getPlayerAdvancements */
    public synchronized PlayerAdvancements m_11296_(ServerPlayer player) {
        return advancements.computeIfAbsent(player.m_20148_(), id -> new PlayerAdvancements(
                server.m_129843_(LevelResource.f_78174_).resolve(id + ".json"), server.m_129889_(), player));
    }

    /** op: gives the player the operator permission level */
    public void m_5749_(GameProfile profile) {
        // Minecraft's op also sends the player their new permission level and writes
        // bypassesPlayerLimit into ops.json; this stub only updates the map and the file.
        ops.put(profile.getId(), server.operatorUserPermissionLevel());
        JsonArray all = new JsonArray();
        ops.forEach((id, level) -> {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", id.toString());
            o.addProperty("name", server.m_129927_().m_11002_(id).map(GameProfile::getName).orElse(id.toString()));
            o.addProperty("level", level);
            all.add(o);
        });
        try {
            Files.writeString(opsFile, all.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    /** Stand-in: the operator level of a player, 0 for none. */
    public int permissionLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    private File dataFile(UUID id) {
        return server.m_129843_(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat").toFile();
    }

    /**
     * placeNewPlayer: reads the player's saved data, puts them in their level and posts Forge's
     * PlayerLoggedInEvent.
     */
    public void m_11261_(ServerPlayer player) {
        // Unlike Minecraft's placeNewPlayer, which also takes the connection and sends the login,
        // world and inventory packets, this stub only records the profile, loads saved data,
        // places the player and posts the event.
        server.m_129927_().m_10991_(player.m_36316_());
        File file = dataFile(player.m_20148_());
        ServerLevel level = server.m_129783_();
        if (file.exists()) {
            try {
                CompoundTag saved = NbtIo.m_128937_(file);
                player.m_20258_(saved);
                ServerLevel there = server.m_129880_(server.dimensionKey(saved.m_128461_("Dimension")));
                if (there != null) level = there;
            } catch (IOException e) {
                throw new UncheckedIOException("could not read " + file, e);
            }
        } else {
            var spawn = server.spawnPoint();
            player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0, 0);
        }
        player.setLevel(level);
        level.m_7967_(player);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: posts PlayerLoggedOutEvent, saves the player and takes them out of the world */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        m_6765_(player);
        player.m_9236_().removeEntity(player);
        players.remove(player);
        synchronized (this) {
            advancements.remove(player.m_20148_());
        }
    }

    /** save(player) */
    protected void m_6765_(ServerPlayer player) {
        File file = dataFile(player.m_20148_());
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException("could not save " + file, e);
        }
        // Minecraft also saves the player's statistics at this point; this stub writes only the
        // player data and the advancements.
        m_11296_(player).m_135991_();
    }

    /** saveAll */
    public void m_11302_() {
        players.forEach(this::m_6765_);
    }

    @Override
    public String toString() {
        return "PlayerList" + players.stream().map(p -> p.m_36316_().getName().toLowerCase(Locale.ROOT)).toList();
    }
}
