// Stand-in for Forge's IForgeRegistry (Forge can't be had here): only what this mod calls.
package net.minecraftforge.registries;

import java.util.Collection;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** A registry of game objects by id. */
public interface IForgeRegistry<V> extends Iterable<V> {
    /** The id of a registered value, or null. */
    @Nullable
    ResourceLocation getKey(V value);

    /** The value of an id: null, or the registry's default when it has one. */
    @Nullable
    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    Collection<V> getValues();

    /** The registry's own id, e.g. minecraft:item. */
    ResourceLocation getRegistryName();
}
