// Stand-in for Minecraft's ServerPlayer (the game can't be had here): only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.OptionalInt;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** A player on the server, with its connection and game mode. */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_;
    private int containerCounter;
    private boolean disconnected;
    @Nullable
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private float respawnAngle;
    private boolean respawnForced;
    @Nullable
    private java.util.List<ItemEntity> capturedDrops;

    /** The link from this player's menus to the client: slot packets on the connection. */
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void m_142589_(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried) {
            send(new ClientboundContainerSetContentPacket(menu.f_38840_, menu.m_182424_(), items, carried));
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            send(new ClientboundContainerSetSlotPacket(menu.f_38840_, menu.m_182424_(), slot, stack));
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack stack) {
            send(new ClientboundContainerSetSlotPacket(-1, menu.m_182424_(), -1, stack));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        gatherCapabilities();
        f_36095_.m_150416_(synchronizer);
    }

    private void send(net.minecraft.network.protocol.Packet<?> packet) {
        if (f_8906_ != null) f_8906_.m_9829_(packet);
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    @Override
    protected int m_8088_() {
        return f_8924_.m_129944_(m_36316_());
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** getAdvancements */
    public PlayerAdvancements m_8960_() {
        return f_8924_.m_6846_().m_11296_(this);
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    /** setGameMode: Forge's PlayerChangeGameModeEvent may refuse or change it */
    public boolean m_143403_(GameType type) {
        var event = new PlayerEvent.PlayerChangeGameModeEvent(this, f_8941_.m_9290_(), type);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        if (!f_8941_.m_143473_(event.getNewGameMode())) return false;
        m_6885_();
        return true;
    }

    // --- respawn point

    /** getRespawnPosition */
    @Nullable
    public BlockPos m_8961_() {
        return respawnPosition;
    }

    /** getRespawnAngle */
    public float m_8962_() {
        return respawnAngle;
    }

    /** getRespawnDimension */
    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    /** isRespawnForced */
    public boolean m_8964_() {
        return respawnForced;
    }

    /** setRespawnPosition */
    public void m_9158_(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        // The sendMessage argument is ignored here, and Forge's PlayerSetSpawnEvent is not posted;
        // Minecraft's version posts that event first and, when sendMessage is true and the point
        // changed, tells the player the spawn was set.
        this.respawnDimension = pos == null ? Level.f_46428_ : dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = pos != null && forced;
    }

    // --- experience, effects and messages go to the client

    /** setExperienceLevels */
    public void m_9174_(int levels) {
        f_36078_ = levels;
        onExperienceChanged();
    }

    @Override
    protected void onExperienceChanged() {
        if (f_8906_ != null) f_8906_.m_9829_(new ClientboundSetExperiencePacket(f_36080_, f_36079_, f_36078_));
    }

    @Override
    public boolean m_7292_(MobEffectInstance effect) {
        boolean added = super.m_7292_(effect);
        if (f_8906_ != null) f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(m_19879_(), effect));
        return added;
    }

    @Override
    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    @Override
    public void m_5661_(Component message, boolean overlay) {
        if (f_8906_ != null) f_8906_.m_9829_(new ClientboundSystemChatPacket(message, overlay));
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

    // --- menus

    @Override
    public OptionalInt m_5893_(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        if (f_8906_ != null) {
            f_8906_.m_9829_(new ClientboundOpenScreenPacket(menu.f_38840_, menu.m_6772_(), provider.m_5446_()));
        }
        f_36096_ = menu;
        menu.m_150416_(synchronizer);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void m_6915_() {
        if (f_8906_ != null && f_36096_ != f_36095_) f_8906_.m_9829_(new ClientboundContainerClosePacket(f_36096_.f_38840_));
        m_9230_();
    }

    /** doCloseContainer: the open menu is removed and the inventory menu is open again */
    public void m_9230_() {
        AbstractContainerMenu open = f_36096_;
        open.m_6877_(this);
        f_36096_ = f_36095_;
        if (open != f_36095_) MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, open));
    }

    // --- tossing and dying

    /** drop(fullStack): tosses the selected stack, or one of it */
    public boolean m_182294_(boolean fullStack) {
        ItemStack stack = m_150109_().m_182403_(fullStack);
        return toss(stack) != null;
    }

    /** Forge's toss: the ItemTossEvent may keep the item out of the world. */
    @Nullable
    public ItemEntity toss(ItemStack stack) {
        ItemEntity e = m_36176_(stack, true);
        if (e == null) return null;
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(e, this))) return null;
        m_9236_().m_7967_(e);
        return e;
    }

    @Override
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        ItemEntity e = super.m_36176_(stack, includeThrowerName);
        if (e != null && capturedDrops != null) capturedDrops.add(e);
        return e;
    }

    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        capturedDrops = new java.util.ArrayList<>();
        boolean keep = m_9236_().m_46469_().m_46207_(GameRules.f_46133_);
        int xp = keep || m_5833_() ? 0 : Math.min(f_36078_ * 7, 100);
        // Unlike Minecraft, which destroys curse-of-vanishing items before dropping the inventory,
        // this stub drops everything the inventory holds.
        if (!keep) m_150109_().m_36071_();
        var drops = capturedDrops;
        capturedDrops = null;
        var xpEvent = new LivingExperienceDropEvent(this, source.m_7639_() instanceof Player p ? p : null, xp);
        if (!MinecraftForge.EVENT_BUS.post(xpEvent) && xpEvent.getDroppedExperience() > 0) {
            ExperienceOrb.m_147082_(m_284548_(), m_20182_(), xpEvent.getDroppedExperience());
        }
        // The looting level passed to LivingDropsEvent is fixed at 0 in this stub, where Forge
        // works it out from the killer.
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, source.m_7639_() instanceof Player))) {
            drops.forEach(m_9236_()::m_7967_);
        }
    }

    /**
     * Stand-in: the respawn after death. Health, food and effects start over; without keepInventory the
     * experience is gone (the items were dropped). Then Forge's PlayerRespawnEvent.
     */
    public void respawn() {
        // Unlike Minecraft, where PlayerList.respawn builds a new ServerPlayer and copies the kept
        // data across, this stub brings the same player object back to life in place.
        if (!dead) return;
        dead = false;
        unsetRemoved();
        if (!m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            f_36078_ = 0;
            f_36079_ = 0;
            f_36080_ = 0;
        }
        m_21219_();
        m_7911_(0f);
        foodData = new net.minecraft.world.food.FoodData();
        m_21153_(m_21233_());
        ServerLevel to = f_8924_.m_129880_(respawnDimension);
        // The stored respawn point is used as it stands. Minecraft first checks that the bed or
        // anchor at that point is still usable and falls back to world spawn otherwise.
        BlockPos at = respawnPosition != null && to != null ? respawnPosition : f_8924_.spawnPoint();
        if (to == null || respawnPosition == null) to = f_8924_.m_129783_();
        f_8924_.moveTo(this, to, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        onExperienceChanged();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(this, false));
    }

    /** Stand-in: whether the player died and has not respawned yet. */
    public boolean isDead() {
        return dead;
    }

    // --- leaving

    /** disconnect */
    public void m_9231_() {
        // Minecraft's disconnect also ejects passengers and wakes a sleeping player; this stub
        // only sets the flag.
        disconnected = true;
    }

    /** hasDisconnected */
    public boolean m_9232_() {
        return disconnected;
    }

    @Override
    public void m_6021_(double x, double y, double z) {
        // Minecraft's ServerPlayer also sends the new position to the client through its
        // connection here, while this stub only moves the entity.
        super.m_6021_(x, y, z);
    }

    // --- save

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().m_46392_());
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", respawnForced);
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_8941_.set(GameType.m_46393_(tag.m_128451_("playerGameType")));
        if (tag.m_128425_("SpawnX", 99)) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnForced = tag.m_128471_("SpawnForced");
            respawnAngle = tag.m_128457_("SpawnAngle");
            respawnDimension = f_8924_.dimensionKey(tag.m_128461_("SpawnDimension"));
        }
    }

    @Override
    public String toString() {
        return "ServerPlayer['" + m_36316_().getName() + "']";
    }
}
