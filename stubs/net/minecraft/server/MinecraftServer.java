// Stand-in for Minecraft's MinecraftServer (the game can't be had here): only what this mod calls, and the
// host's few duties (levels, players, ticks, tasks) that the stand-in server (standin.StandInServer) drives.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The game server: its levels, players, commands, and a thread that runs ticks and queued tasks. */
public class MinecraftServer implements CommandSource, java.util.concurrent.Executor {
    private final Path worldDir;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread;
    private int tickCount;
    private volatile boolean stopped;

    /** Makes the server in its folder (the world lives in FOLDER/world), on the given thread. */
    public MinecraftServer(Path folder, boolean dedicated, Thread serverThread) {
        this.worldDir = folder.resolve("world").toAbsolutePath().normalize();
        this.dedicated = dedicated;
        this.serverThread = serverThread;
        this.profileCache = new GameProfileCache(folder.resolve("usercache.json"));
        this.playerList = new PlayerList(this, folder.resolve("ops.json"));
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, new DimensionType(false, -64, 384), worldDir));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, new DimensionType(true, 0, 256),
                worldDir.resolve("DIM-1")));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, new DimensionType(false, 0, 256),
                worldDir.resolve("DIM1")));
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** Stand-in: the level key of a dimension id, the overworld for an unknown one. */
    public ResourceKey<Level> dimensionKey(String id) {
        for (ResourceKey<Level> key : levels.keySet()) {
            if (key.m_135782_().toString().equals(id) || key.m_135782_().m_135815_().equals(id)) return key;
        }
        return Level.f_46428_;
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** getProfileCache */
    public GameProfileCache m_129927_() {
        return profileCache;
    }

    /** getGameRules */
    public GameRules m_129900_() {
        return gameRules;
    }

    /** getWorldData */
    public WorldData m_129910_() {
        return worldData;
    }

    /** registryAccess */
    public RegistryAccess m_206579_() {
        return RegistryAccess.EMPTY;
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78186_()).normalize();
    }

    /** isDedicatedServer */
    public boolean m_6982_() {
        return dedicated;
    }

    /** getTickCount */
    public int m_129921_() {
        return tickCount;
    }

    /** operatorUserPermissionLevel */
    public int operatorUserPermissionLevel() {
        return 4;
    }

    /** Stand-in: where players appear: on the ground at 0, 0. */
    public BlockPos spawnPoint() {
        return new BlockPos(0, Level.GROUND, 0);
    }

    /** createCommandSourceStack: the console, with permission level 4 */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, Vec3.m_82539_(spawnPoint()), Vec2.f_82462_, overworld, 4, "Server",
                Component.m_237113_("Server"), this, null);
    }

    /** getProfilePermissions */
    public int m_129944_(com.mojang.authlib.GameProfile profile) {
        return playerList.permissionLevel(profile);
    }

    // --- the server thread

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** execute: at once on the server thread, else at the next tick */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
            return;
        }
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Stand-in: runs the queued tasks. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** Stand-in: one tick: Forge's START, the tasks, the levels and players, Forge's END. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer p : playerList.m_11314_()) {
            p.tickEffects();
            // standing on something that stops movement, as the game's collision finds it
            p.m_6853_(p.m_9236_().m_8055_(BlockPos.m_274446_(p.m_20182_().m_82520_(0, -0.01, 0))).m_280296_());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }

    /** Stand-in: moves a player to a place, maybe in another level; Forge's dimension event follows a change. */
    public void moveTo(ServerPlayer player, ServerLevel to, double x, double y, double z) {
        Level from = player.m_9236_();
        if (from != to) {
            from.removeEntity(player);
            to.m_7967_(player);
        }
        player.m_6021_(x, y, z);
        if (from != to) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.m_46472_(), to.m_46472_()));
        }
    }

    /** Stand-in: a player is gone: disconnected and removed from the list. */
    public void disconnect(ServerPlayer player, Component reason) {
        if (player.m_9232_()) return;
        player.m_9231_();
        playerList.m_11286_(player);
    }

    /** Stand-in: writes every level and every player. */
    public void saveAll() {
        playerList.m_11302_();
        for (ServerLevel level : levels.values()) level.save();
    }

    /** isStopped */
    public boolean m_129918_() {
        return stopped;
    }

    /** Stand-in: the server has stopped. */
    public void markStopped() {
        stopped = true;
    }

    // --- the console as a command source

    @Override
    public void m_213846_(Component message) {
        System.out.println(message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    /** Stand-in: the location of a level's folder, for a look at its files. */
    public Path worldDir() {
        return worldDir;
    }

    @Override
    public String toString() {
        return "MinecraftServer[" + worldDir + "]";
    }

}
