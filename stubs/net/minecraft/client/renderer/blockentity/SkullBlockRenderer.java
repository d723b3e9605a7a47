// Stand-in for Minecraft's SkullBlockRenderer (the game can't be had here): only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.SkullBlock;

/** Draws head blocks; here only the choice of render type for a head. */
public final class SkullBlockRenderer {
    private SkullBlockRenderer() {
    }

    /**
     * getRenderType: a player head with a profile is drawn with the profile's skin, or with a
     * default skin picked by the player's id when the profile carries none.
     */
    public static RenderType m_112523_(SkullBlock.Type type, @Nullable GameProfile profile) {
        if (type == SkullBlock.Types.PLAYER && profile != null) {
            Property skin = profile.getProperties().get("textures").stream().findFirst().orElse(null);
            if (skin != null) {
                // The stand-in names the skin by the property's value instead of downloading it.
                return new RenderType("entity_translucent", "skin:" + skin.getValue());
            }
            return new RenderType("entity_cutout_no_cull", defaultSkin(profile));
        }
        return new RenderType("entity_cutout_no_cull_z_offset", "head:" + type);
    }

    /** Steve for an id whose hash is even, Alex for an odd one. */
    private static String defaultSkin(GameProfile profile) {
        // A name-only profile gets the offline id its name would have on a server.
        UUID id = profile.getId() != null ? profile.getId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(StandardCharsets.UTF_8));
        return (id.hashCode() & 1) == 1 ? "textures/entity/alex.png" : "textures/entity/steve.png";
    }
}
