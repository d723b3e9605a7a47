package com.tortavik.bsp_inventorysync.grave;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The grave's identity: whose it is, its grave id, when it was made and when it becomes public. Synced to clients through
 * the update tag.
 */
public final class GraveBlockEntity extends BlockEntity {

    /**
     * These are the NBT keys. Renaming one makes existing graves load that field's default (zero,
     * empty or false).
     */
    private static final String GRAVE = "Grave", OWNER = "Owner", OWNER_NAME = "OwnerName";
    private static final String DIED_AT = "DiedAt", PUBLIC_AT = "PublicAt", SERVER_NOW = "ServerNow";
    private static final String PROFILE = "OwnerProfile", TEXTURES = "textures"; // mojang's profile texture property

    @Nullable
    private UUID graveId;
    /**
     * The zero UUID means no owner until setGrave or load sets one. load also falls back to it.
     */
    private UUID owner = new UUID(0, 0);
    private String ownerName = "";
    private long diedAt;
    private long publicAt;
    private boolean networked;
    /**
     * This is the server clock minus the client clock, in ms. It stays 0 until an update tag with
     * ServerNow arrives, so serverNow returns local time until then.
     */
    private long clockOffset;
    /**
     * The owner's full profile, skin textures included, if known.
     */
    @Nullable
    private GameProfile profile;
    /**
     * Cached name-only profile handed out by headProfile.
     */
    @Nullable
    private GameProfile plain;

    public GraveBlockEntity(BlockPos pos, BlockState state) {
        super(GraveRegistry.GRAVE_ENTITY.get(), pos, state);
    }

    /**
     * @param graveId id of the stored grave.
     * @param owner the dead player's id.
     * @param diedAt time of death, ms since epoch.
     * @param publicAt ms since epoch from which the grave is public.
     */
    public void setGrave(UUID graveId, UUID owner, String ownerName, long diedAt, long publicAt) {
        setGrave(graveId, owner, ownerName, diedAt, publicAt, false);
    }

    /**
     * @param networked whether the grave is networked.
     */
    public void setGrave(UUID graveId, UUID owner, String ownerName, long diedAt, long publicAt, boolean networked) {
        setGrave(graveId, owner, ownerName, diedAt, publicAt, networked, null);
    }

    /**
     * @param profile the owner's full profile for the head, or null.
     */
    public void setGrave(UUID graveId, UUID owner, String ownerName, long diedAt, long publicAt, boolean networked,
                         @Nullable GameProfile profile) {
        // Only id, name and textures are kept. Later additions to the caller's property map don't
        // reach the grave.
        this.profile = profile == null ? null : copy(profile);
        // The cached name-only profile may no longer match, so headProfile rebuilds it on its next
        // call.
        this.plain = null;
        this.networked = networked;
        this.graveId = graveId;
        this.owner = owner;
        this.ownerName = ownerName;
        this.diedAt = diedAt;
        this.publicAt = publicAt;
        m_6596_(); // Mark for saving
        // The change is pushed only from the server side, and only once the entity is in a level.
        // Otherwise only the fields change.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // Send the new data to nearby clients
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * The grave id, or null if none was saved.
     */
    @Nullable
    public UUID graveId() {
        return graveId;
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public long diedAt() {
        return diedAt;
    }

    public long publicAt() {
        return publicAt;
    }

    public boolean networked() {
        return networked;
    }

    /**
     * The full profile carrying the owner's skin, or null.
     */
    @Nullable
    public GameProfile profile() {
        return profile;
    }

    /**
     * The profile the head renders from: the full profile when present, else a name-only one ("?" when there is no name).
     */
    public GameProfile headProfile() {
        if (profile != null) {
            return profile;
        }
        var name = ownerName.isEmpty() ? "?" : ownerName;
        // The cached profile is reused while owner and name are unchanged, so repeated calls
        // return the same instance.
        if (plain == null || !plain.getId().equals(owner) || !plain.getName().equals(name)) {
            plain = new GameProfile(owner, name);
        }
        return plain;
    }

    /**
     * A fresh profile with the same id, name and textures.
     */
    private static GameProfile copy(GameProfile from) {
        var to = new GameProfile(from.getId(), from.getName());
        // Only the textures property is carried over. A profile without textures gives an empty
        // property map.
        to.getProperties().putAll(TEXTURES, from.getProperties().get(TEXTURES));
        return to;
    }

    /**
     * The model reaches beyond its block, so the render box covers the neighbours too.
     */
    @Override
    public AABB getRenderBoundingBox() {
        // Example: at block (10, 64, 10) the box spans x 9 to 12, y 63.75 to 66.5 and z 9 to 12.
        return new AABB(f_58858_.m_123341_() - 1, f_58858_.m_123342_() - 0.25,
                f_58858_.m_123343_() - 1, f_58858_.m_123341_() + 2,
                f_58858_.m_123342_() + 2.5, f_58858_.m_123343_() + 2);
    }

    /**
     * The server's time for a local time, from the clock offset received with the update tag.
     */
    public long serverNow(long localNow) {
        // Example: ServerNow 1000 ms ahead of the client clock gives an offset of 1000, so local
        // 5000 maps to 6000. Network delay is folded into the offset.
        return localNow + clockOffset;
    }

    // Entity saving -----------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        writeGrave(tag);
    }

    private void writeGrave(CompoundTag tag) {
        // graveId is written only when set, and load reads its absence back as null.
        if (graveId != null) {
            tag.m_128362_(GRAVE, graveId);
        }
        tag.m_128362_(OWNER, owner);
        tag.m_128359_(OWNER_NAME, ownerName);
        tag.m_128356_(DIED_AT, diedAt);
        tag.m_128356_(PUBLIC_AT, publicAt);
        tag.m_128379_("Networked", networked);
        if (profile != null) {
            tag.m_128365_(PROFILE, NbtUtils.m_129230_(new CompoundTag(), profile));
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        graveId = tag.m_128403_(GRAVE) ? tag.m_128342_(GRAVE) : null;
        owner = tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : new UUID(0, 0);
        ownerName = tag.m_128461_(OWNER_NAME);
        diedAt = tag.m_128454_(DIED_AT);
        publicAt = tag.m_128454_(PUBLIC_AT);
        networked = tag.m_128471_("Networked");
        // 10 is the NBT compound type. A missing entry, or one of another type, leaves profile
        // null.
        var read = tag.m_128425_(PROFILE, 10) ? NbtUtils.m_129228_(tag.m_128469_(PROFILE)) : null;
        profile = read == null ? null : copy(read);
        plain = null;
        // Only the update tag carries the server's clock
        if (tag.m_128441_(SERVER_NOW)) {
            clockOffset = tag.m_128454_(SERVER_NOW) - System.currentTimeMillis();
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The grave data for clients, stamped with the server's clock
        CompoundTag tag = super.m_5995_();
        writeGrave(tag);
        // This is stamped after writeGrave, at send time. The client computes clockOffset from it
        // in load.
        tag.m_128356_(SERVER_NOW, System.currentTimeMillis());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
