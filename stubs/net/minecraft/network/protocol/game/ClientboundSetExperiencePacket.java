// Stand-in for Minecraft's ClientboundSetExperiencePacket (the game can't be had here): only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The player's experience. */
public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float progress;
    private final int total;
    private final int level;

    public ClientboundSetExperiencePacket(float progress, int total, int level) {
        this.progress = progress;
        this.total = total;
        this.level = level;
    }

    /** getExperienceProgress */
    public float m_133228_() {
        return progress;
    }

    /** getTotalExperience */
    public int m_133231_() {
        return total;
    }

    /** getExperienceLevel */
    public int m_133232_() {
        return level;
    }
}
