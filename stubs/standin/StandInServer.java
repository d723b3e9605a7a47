// Stand-in for the Forge dedicated server (the game can't be had here): loads the mods named in the mods.toml files on
// the class path, fires the lifecycle events, ticks 20 times a second and reads the console (see Console for its verbs).
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Starts with {@code java -jar bsp-inventorysync.jar [--mods bsp_core,curios,...] [--client]} in the server's folder.
 * {@code --mods} names the other mods whose stand-ins count as loaded; {@code --client} starts the client side too.
 */
public final class StandInServer {
    private final Path folder;
    private final boolean client;
    private final Thread thread;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean running = true;
    private MinecraftServer server;
    private Console console;
    private EntityRenderersEvent.RegisterRenderers renderers;

    private StandInServer(Path folder, boolean client) {
        this.folder = folder.toAbsolutePath().normalize();
        this.client = client;
        this.thread = new Thread(this::run, "Server thread");
    }

    public static void main(String[] args) throws Exception {
        Set<String> mods = new LinkedHashSet<>();
        boolean client = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--mods") && i + 1 < args.length) {
                for (String m : args[++i].split(",")) if (!m.isBlank()) mods.add(m.trim());
            } else if (args[i].equals("--client")) {
                client = true;
            }
        }
        StandInServer s = boot(Path.of(""), mods, client);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (s.running && (line = in.readLine()) != null) {
                if (!line.isBlank()) s.console(line.trim()).join();
            }
        }
        s.stop();
        System.exit(0);
    }

    /** Loads the mod, starts the server thread and waits until the server has started. */
    public static StandInServer boot(Path folder, Set<String> otherMods, boolean client) {
        StandInServer s = new StandInServer(folder, client);
        s.loadMods(otherMods);
        s.thread.start();
        try {
            s.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (s.stopped.isDone()) s.stopped.join();
        return s;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The block entity renderers the mods registered when started as a client; null on a dedicated server. */
    EntityRenderersEvent.RegisterRenderers renderers() {
        return renderers;
    }

    /** Runs a console line on the server thread; completes when it ran. */
    public CompletableFuture<Void> console(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                if (line.equals("stop")) {
                    running = false;
                } else {
                    console.run(line);
                }
                done.complete(null);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
                done.complete(null);
            }
        });
        return done;
    }

    /** Stops the server: everyone is logged out, the world saved, ServerStoppedEvent posted. */
    public void stop() {
        running = false;
        stopped.join();
    }

    // --- loading

    private void loadMods(Set<String> otherMods) {
        List<Map<String, Object>> found = modsToml();
        List<ModContainer> mods = new ArrayList<>();
        for (Map<String, Object> info : found) {
            mods.add(ModList.get().add((String) info.get("modId"), (String) info.get("version"), (Path) info.get("root")));
        }
        for (String other : otherMods) ModList.get().add(other, "stand-in", null);

        Dist side = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        List<List<Class<?>>> scanned = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            String modId = (String) found.get(i).get("modId");
            List<Class<?>> classes = scan((Path) found.get(i).get("root"));
            scanned.add(classes);
            Mixins.load((Path) found.get(i).get("root"));
            if (!construct(classes, modId)) throw new IllegalStateException("no @Mod(\"" + modId + "\") class");
        }
        List<Class<?>> all = scanned.stream().flatMap(List::stream).toList();
        // Forge loads each mod from its own jar, while here a mod named by --mods gets only a
        // ModList entry and is constructed only if its @Mod class is among the scanned classes;
        // otherwise it counts as loaded with no instance.
        for (String other : otherMods) construct(all, other);
        // Forge posts RegisterEvent for every registry, while this stub posts it only for blocks,
        // items and block entity types, so a deferred register for any other registry is never
        // filled.
        for (ForgeRegistry<?> registry : List.of(ForgeRegistries.BLOCKS, ForgeRegistries.ITEMS, ForgeRegistries.BLOCK_ENTITY_TYPES)) {
            ModList.get().forEachModContainer((id, c) -> c.getEventBus().post(new RegisterEvent(registry)));
        }
        for (int i = 0; i < found.size(); i++) {
            for (Class<?> c : scanned.get(i)) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub != null && ModList.get().isLoaded(sub.modid())) Subscribers.register(c, side);
            }
            // Forge also posts FMLCommonSetupEvent to every mod, while this stub posts no common
            // setup at all, and posts client setup only to the mods found in mods.toml files, not
            // to those named by --mods.
            if (client) mods.get(i).getEventBus().post(new FMLClientSetupEvent());
            // Only block tags at exactly data/namespace/tags/blocks/name.json in the mod itself
            // are read, once at start. The game reads tags of every kind, including those in
            // subfolders, from all data packs and honours their replace flag; this stub ignores
            // that flag.
            readTags((Path) found.get(i).get("root"));
        }
        if (client) {
            renderers = new EntityRenderersEvent.RegisterRenderers();
            ModList.get().forEachModContainer((id, c) -> c.getEventBus().post(renderers));
        }
        ModConfigs.loadCommon(folder.resolve("config"));
    }

    /** Constructs a mod's @Mod class, if the classes hold one, in the mod's own container; false if there is none. */
    private static boolean construct(List<Class<?>> classes, String modId) {
        Class<?> modClass = classes.stream()
                .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElse(null);
        if (modClass == null) return false;
        ModLoadingContext.get().setActiveContainer(ModList.get().getModContainerById(modId).orElseThrow());
        try {
            modClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct " + modClass.getName(), e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
        return true;
    }

    /** The first mod of each META-INF/mods.toml on the class path, with the folder or jar it came from. */
    private static List<Map<String, Object>> modsToml() {
        List<Map<String, Object>> found = new ArrayList<>();
        try {
            for (URL url : java.util.Collections.list(StandInServer.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                    List<Config> mods = toml.get("mods");
                    Config first = mods.get(0);
                    String u = url.toString();
                    Path root = u.startsWith("jar:")
                            ? Path.of(new java.net.URI(u.substring(4, u.indexOf("!/"))))
                            : Path.of(url.toURI()).getParent().getParent();
                    found.add(Map.of("modId", first.get("modId"), "version", first.get("version"), "root", root));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (found.isEmpty()) throw new IllegalStateException("no META-INF/mods.toml on the class path");
        return found;
    }

    /** Every class in the mod's folder or jar, loaded but not initialised. */
    private static List<Class<?>> scan(Path root) {
        List<Class<?>> out = new ArrayList<>();
        try (FileSystem fs = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
            Path base = fs == null ? root : fs.getPath("/");
            try (Stream<Path> files = Files.walk(base)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = base.relativize(p).toString().replace('/', '.').replace('\\', '.');
                    name = name.substring(0, name.length() - ".class".length());
                    try {
                        out.add(Class.forName(name, false, StandInServer.class.getClassLoader()));
                    } catch (ClassNotFoundException | LinkageError e) {
                        // a class that can't load here carries no subscriber
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Block tags from data/NAMESPACE/tags/blocks/NAME.json in the mod: {"values": ["ns:block", ...]}. */
    private static void readTags(Path root) {
        try (FileSystem fs = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
            Path data = (fs == null ? root : fs.getPath("/")).resolve("data");
            if (!Files.isDirectory(data)) return;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                    Path rel = data.relativize(p);
                    if (rel.getNameCount() != 4 || !rel.getName(1).toString().equals("tags")
                            || !rel.getName(2).toString().equals("blocks")) continue;
                    String name = rel.getName(3).toString().replace(".json", "");
                    TagKey<net.minecraft.world.level.block.Block> tag = TagKey.m_203882_(Registries.f_256747_,
                            new ResourceLocation(rel.getName(0).toString(), name));
                    for (var v : JsonParser.parseString(Files.readString(p)).getAsJsonObject().getAsJsonArray("values")) {
                        var block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(v.getAsString()));
                        if (block != null) ForgeRegistries.BLOCKS.tag(tag, block);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // --- the server thread

    private void run() {
        try {
            server = new MinecraftServer(folder, !client, thread);
            ServerLifecycleHooks.setCurrentServer(server);
            ModConfigs.loadServer(server.worldDir().resolve("serverconfig"));
            MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
            // With --client, the game's integrated server registers commands with the INTEGRATED
            // selection, but this stub always passes DEDICATED, so commands limited to one
            // environment are registered as on a dedicated server.
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_(),
                    Commands.CommandSelection.DEDICATED, CommandBuildContext.SIMPLE));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
            console = new Console(this);
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            System.out.println("Done! The stand-in server is running: type a command, or \"stop\".");
            started.countDown();
            long next = System.nanoTime();
            while (running) {
                server.tickServer();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else {
                    next = System.nanoTime();
                }
            }
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) console.logOut(p);
            server.runAllTasks();
            saveAll();
            server.markStopped();
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            ModConfigs.unloadServer();
            ServerLifecycleHooks.setCurrentServer(null);
            System.out.println("Stopped.");
            stopped.complete(null);
        } catch (Throwable t) {
            t.printStackTrace();
            stopped.completeExceptionally(t);
        } finally {
            started.countDown();
        }
    }

    /** save-all: Forge's LevelEvent.Save for each level, then the world and players are written. */
    void saveAll() {
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
        server.saveAll();
    }
}
