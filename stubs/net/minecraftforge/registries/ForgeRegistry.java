// Stand-in for Forge's registry implementation (Forge can't be had here): a plain map both ways.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry: ids to values and back, an optional default for unknown ids, and tag membership. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    @Nullable
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();
    private final Map<TagKey<V>, Set<V>> tags = new HashMap<>();

    ForgeRegistry(ResourceLocation name, @Nullable ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    /** Stand-in: adds a value under an id; an id or value registered twice is refused. */
    public synchronized <T extends V> T register(ResourceLocation key, T value) {
        if (byKey.containsKey(key)) throw new IllegalStateException("duplicate id " + key + " in " + name);
        if (keys.containsKey(value)) throw new IllegalStateException(value + " is already registered in " + name);
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    /** Stand-in: puts a value into a tag. */
    public synchronized void tag(TagKey<V> tag, V value) {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value);
    }

    /** Stand-in: whether a value is in a tag. */
    public synchronized boolean tagged(TagKey<V> tag, V value) {
        Set<V> in = tags.get(tag);
        return in != null && in.contains(value);
    }

    @Override
    @Nullable
    public synchronized ResourceLocation getKey(V value) {
        ForgeRegistries.vanilla();
        return keys.get(value);
    }

    @Override
    @Nullable
    public synchronized V getValue(ResourceLocation key) {
        ForgeRegistries.vanilla();
        V v = byKey.get(key);
        return v != null || defaultKey == null ? v : byKey.get(defaultKey);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        ForgeRegistries.vanilla();
        return byKey.containsKey(key);
    }

    @Override
    public synchronized Collection<V> getValues() {
        ForgeRegistries.vanilla();
        return List.copyOf(new ArrayList<>(byKey.values()));
    }

    @Override
    public java.util.Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }
}
