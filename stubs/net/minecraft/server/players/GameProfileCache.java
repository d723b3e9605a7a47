// Stand-in for Minecraft's GameProfileCache (the game can't be had here): only what this mod calls.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The names and ids of players seen on this server, kept in usercache.json. */
public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                for (var e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    GameProfile p = new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
                    byId.put(p.getId(), p);
                }
            } catch (IOException | RuntimeException e) {
                byId.clear();
            }
        }
    }

    /** add */
    public synchronized void m_10991_(GameProfile profile) {
        byId.put(profile.getId(), profile);
        // Entries here carry no expiry and the file is not capped, unlike Minecraft's
        // usercache.json, whose entries expire and whose save keeps only the most recently used
        // profiles.
        JsonArray all = new JsonArray();
        for (GameProfile p : byId.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            all.add(o);
        }
        try {
            Files.writeString(file, all.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** get(UUID) */
    public synchronized Optional<GameProfile> m_11002_(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * get(name), ignoring case; a name not seen yet gets its offline-mode profile (this server does not authenticate),
     * which is then kept.
     */
    public synchronized Optional<GameProfile> m_10996_(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Optional<GameProfile> seen = byId.values().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).equals(lower)).findFirst();
        if (seen.isPresent()) return seen;
        GameProfile offline = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        m_10991_(offline);
        return Optional.of(offline);
    }
}
