// Stand-in for Forge's ICapabilitySerializable (Forge can't be had here): only what this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraft.nbt.Tag;

/** A capability provider whose data is saved with its owner. */
public interface ICapabilitySerializable<T extends Tag> extends ICapabilityProvider {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
