// Stand-in for Minecraft's NbtUtils (the game can't be had here): only what this mod calls.
package net.minecraft.nbt;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import java.util.UUID;
import javax.annotation.Nullable;

/** Static helpers that turn game objects into tags and back. */
public final class NbtUtils {

    private NbtUtils() {
    }

    // Game profiles: {Id: [I;...], Name: "...", Properties: {textures: [{Value: "...", Signature: "..."}]}}

    /** readGameProfile: null when the tag has neither a name nor an id */
    @Nullable
    public static GameProfile m_129228_(CompoundTag tag) {
        String name = tag.m_128425_("Name", 8) ? tag.m_128461_("Name") : null;
        UUID id = tag.m_128403_("Id") ? tag.m_128342_("Id") : null;
        if (id == null && (name == null || name.isBlank())) {
            return null;
        }
        GameProfile profile = new GameProfile(id, name);
        CompoundTag properties = tag.m_128469_("Properties");
        for (String key : properties.m_128431_()) {
            ListTag list = properties.m_128437_(key, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag p = list.m_128728_(i);
                String signature = p.m_128425_("Signature", 8) ? p.m_128461_("Signature") : null;
                profile.getProperties().put(key, new Property(key, p.m_128461_("Value"), signature));
            }
        }
        return profile;
    }

    /** writeGameProfile: writes the profile into {@code tag} and gives it back */
    public static CompoundTag m_129230_(CompoundTag tag, GameProfile profile) {
        if (profile.getName() != null && !profile.getName().isEmpty()) {
            tag.m_128359_("Name", profile.getName());
        }
        if (profile.getId() != null) {
            tag.m_128362_("Id", profile.getId());
        }
        if (!profile.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (String key : profile.getProperties().keySet()) {
                ListTag list = new ListTag();
                for (Property p : profile.getProperties().get(key)) {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("Value", p.getValue());
                    if (p.getSignature() != null) {
                        entry.m_128359_("Signature", p.getSignature());
                    }
                    list.add(entry);
                }
                properties.m_128365_(key, list);
            }
            tag.m_128365_("Properties", properties);
        }
        return tag;
    }

    /** writeBlockState: {Name: id, Properties: {name: value}} */
    public static CompoundTag m_129202_(net.minecraft.world.level.block.state.BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString());
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.m_61148_().forEach((p, v) -> props.m_128359_(p.m_61708_(), nameOf(p, v)));
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(net.minecraft.world.level.block.state.properties.Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }

    /** readBlockState: an unknown block gives air, an unknown property value is left at the default */
    public static net.minecraft.world.level.block.state.BlockState m_247651_(
            net.minecraft.core.HolderGetter<net.minecraft.world.level.block.Block> blocks, CompoundTag tag) {
        var air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        if (!tag.m_128425_("Name", 8)) return air;
        var id = net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_("Name"));
        var block = id == null ? null : blocks.lookup(id).orElse(null);
        if (block == null) return air;
        var state = block.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (String key : props.m_128431_()) {
            var p = block.m_49965_().m_61081_(key);
            if (p != null) state = withValue(state, p, props.m_128461_(key));
        }
        return state;
    }

    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState withValue(
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.block.state.properties.Property<T> p, String name) {
        // A value name that the property cannot parse leaves the state unchanged and silently. The
        // game's NbtUtils also keeps the state in that case, but it logs a warning as well.
        return p.m_6215_(name).map(v -> state.m_61124_(p, v)).orElse(state);
    }
}
