// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/** An effect on an entity. */
public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffect effect;
    private final int amplifier;
    private final int duration;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance instance) {
        this.entityId = entityId;
        this.effect = instance.m_19544_();
        this.amplifier = instance.m_19564_();
        this.duration = instance.m_19557_();
    }

    /** getEntityId */
    public int m_133622_() {
        return entityId;
    }

    /** getEffect */
    public MobEffect m_237878_() {
        return effect;
    }

    /** getEffectAmplifier */
    public int m_133624_() {
        return amplifier;
    }

    /** getEffectDurationTicks */
    public int m_133625_() {
        return duration;
    }
}
