// Stand-in for Minecraft's PlayerAdvancements (the game can't be had here): only what this mod calls.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** A player's advancement progress, kept in advancements/UUID.json in the world folder. */
public class PlayerAdvancements {
    private static final String DATE = "yyyy-MM-dd HH:mm:ss Z";

    private final Path file;
    private ServerAdvancementManager manager;
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();

    public PlayerAdvancements(Path file, ServerAdvancementManager manager, ServerPlayer player) {
        this.file = file;
        this.manager = manager;
        this.player = player;
        load();
    }

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement a) {
        return progress.computeIfAbsent(a, AdvancementProgress::new);
    }

    /** award: meets a criterion; Forge's progress event follows */
    public boolean m_135988_(Advancement a, String criterion) {
        // This only marks the criterion and posts the event; the game also grants the
        // advancement's rewards and announces it in chat once it becomes done.
        boolean changed = m_135996_(a).m_8196_(criterion);
        if (changed) {
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, a, m_135996_(a),
                    criterion, AdvancementEvent.AdvancementProgressEvent.ProgressType.GRANT));
        }
        return changed;
    }

    /** revoke */
    public boolean m_135998_(Advancement a, String criterion) {
        boolean changed = m_135996_(a).m_8209_(criterion);
        if (changed) {
            MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, a, m_135996_(a),
                    criterion, AdvancementEvent.AdvancementProgressEvent.ProgressType.REVOKE));
        }
        return changed;
    }

    /** save: writes the file */
    public void m_135991_() {
        JsonObject root = new JsonObject();
        SimpleDateFormat format = new SimpleDateFormat(DATE);
        progress.forEach((a, p) -> {
            if (p.met().isEmpty()) return;
            JsonObject criteria = new JsonObject();
            p.met().forEach((c, when) -> criteria.addProperty(c, format.format(when)));
            JsonObject entry = new JsonObject();
            entry.add("criteria", criteria);
            entry.addProperty("done", p.m_8193_());
            root.add(a.m_138327_().toString(), entry);
        });
        root.addProperty("DataVersion", 3465);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure escapes here, unlike the game, which logs it and goes on.
            throw new UncheckedIOException(e);
        }
    }

    /** reload: forgets the progress and reads the file again */
    public void m_135981_(ServerAdvancementManager manager) {
        this.manager = manager;
        progress.clear();
        load();
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            SimpleDateFormat format = new SimpleDateFormat(DATE);
            for (var e : root.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                var id = net.minecraft.resources.ResourceLocation.m_135820_(e.getKey());
                Advancement a = id == null ? null : manager.m_136041_(id);
                if (a == null || !e.getValue().getAsJsonObject().has("criteria")) continue;
                AdvancementProgress p = m_135996_(a);
                for (var c : e.getValue().getAsJsonObject().getAsJsonObject("criteria").entrySet()) {
                    p.met().put(c.getKey(), parse(format, c.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            // A read failure escapes here as an unchecked exception, where the game logs it and
            // goes on with no progress.
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            // a broken file counts as no progress, as the game logs and goes on
        }
    }

    private static Date parse(SimpleDateFormat format, String s) {
        try {
            return format.parse(s);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
