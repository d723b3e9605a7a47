// Stand-in for Minecraft's Entity, with Forge's additions (the game can't be had here): only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;

/** Anything that moves in a level. */
public abstract class Entity extends CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    @Nullable
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private boolean noGravity;
    private int airSupply = 300;
    @Nullable
    private RemovalReason removalReason;
    private CompoundTag persistentData = new CompoundTag();

    protected Entity(@Nullable Level level) {
        super(Entity.class);
        this.level = level;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** Stand-in: the level this entity is in now. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** getServer */
    @Nullable
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    /** damageSources */
    public DamageSources m_269291_() {
        // A new set is made on every call, while Minecraft's entity takes its damage sources from
        // its level.
        return new DamageSources();
    }

    /** getName */
    public Component m_7755_() {
        // The Java class name, unlike Minecraft, which gives the custom name if there is one and
        // otherwise the entity type's name.
        return Component.m_237113_(getClass().getSimpleName());
    }

    /** getDisplayName */
    public Component m_5446_() {
        return m_7755_();
    }

    /** getX */
    public double m_20185_() {
        return x;
    }

    /** getY */
    public double m_20186_() {
        return y;
    }

    /** getZ */
    public double m_20189_() {
        return z;
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** position */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274446_(m_20182_());
    }

    /** getDirection: the horizontal facing from the y rotation */
    public Direction m_6350_() {
        return Direction.m_122364_(yRot);
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** moveTo(x, y, z, yRot, xRot) */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** dismountTo */
    public void m_6027_(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 v) {
        this.deltaMovement = v;
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** getAirSupply */
    public int m_20146_() {
        return airSupply;
    }

    /** setAirSupply */
    public void m_20301_(int air) {
        this.airSupply = air;
    }

    /** isInWater */
    public boolean m_20069_() {
        // Looks only at the fluid in the block at this entity's position, now. Minecraft instead
        // keeps a flag that is updated each tick from the fluid touching the whole bounding box.
        return level != null && level.m_6425_(m_20183_()).m_192917_(Fluids.f_76193_);
    }

    /** isInLava */
    public boolean m_20077_() {
        return level != null && level.m_6425_(m_20183_()).m_192917_(Fluids.f_76195_);
    }

    /** isPassenger: nothing rides here */
    public boolean m_20159_() {
        return false;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isAlive */
    public boolean m_6084_() {
        return removalReason == null;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** getRemovalReason */
    @Nullable
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** remove(reason) */
    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
        if (level != null) level.removeEntity(this);
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** Stand-in: brings a removed entity back (a player who joins again, or changes level). */
    public void unsetRemoved() {
        this.removalReason = null;
    }

    /** Forge: data that mods keep on the entity. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Writes only position, UUID, air, on-ground, no-gravity, Forge data and capabilities.
        // Minecraft's save also writes motion, rotation, fall distance, fire, custom name and
        // more, and load reads them back.
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        tag.m_128365_("Pos", pos);
        tag.m_128362_("UUID", uuid);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (!persistentData.m_128456_()) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        m_7380_(tag);
        return tag;
    }

    /** load */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        airSupply = tag.m_128451_("Air");
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("ForgeCaps", 10)) deserializeCaps(tag.m_128469_("ForgeCaps"));
        m_7378_(tag);
    }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {
    }

    /** getPermissionLevel */
    protected int m_8088_() {
        return 0;
    }

    /** createCommandSourceStack: as this entity, at its place, with its permission level */
    public CommandSourceStack m_20203_() {
        // Casts the level to ServerLevel with no check, so a client level or a null level throws
        // here. Minecraft passes null when the level is not a ServerLevel.
        return new CommandSourceStack(this, m_20182_(), new Vec2(xRot, yRot), (ServerLevel) level, m_8088_(),
                m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public boolean m_6999_() {
        return false;
    }

    @Override
    public boolean m_7028_() {
        return false;
    }

    @Override
    public boolean m_6102_() {
        return false;
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
