// Stand-in for Minecraft's DamageSources (the game can't be had here): only what this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

/** Makes damage sources. */
public class DamageSources {
    /** generic */
    public DamageSource m_269264_() {
        return new DamageSource("generic", null);
    }

    /** fall */
    public DamageSource m_268989_() {
        return new DamageSource("fall", null);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player attacker) {
        return new DamageSource("player", attacker);
    }
}
