// Stand-in for Minecraft's LocalPlayer (the game can't be had here): only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The player this client plays as. */
public class LocalPlayer extends Player {
    private final boolean creative;

    /** Stand-in: a local player in a level, in creative mode or not. */
    public LocalPlayer(Level level, GameProfile profile, boolean creative) {
        super(level, profile);
        this.creative = creative;
    }

    @Override
    public boolean m_7500_() {
        return creative;
    }
}
