// Stand-in for authlib's PropertyMap (the game can't be had here): only what this mod calls.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A profile's properties: a multimap from name to properties, as authlib's is. */
public class PropertyMap {

    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return byName.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    /** Adds each of {@code properties} under {@code name}; true when any was added. */
    public boolean putAll(String name, Iterable<? extends Property> properties) {
        boolean changed = false;
        for (Property p : properties) {
            changed |= put(name, p);
        }
        return changed;
    }

    /** The properties under {@code name}, empty when there are none (read-only). */
    public Collection<Property> get(String name) {
        return Collections.unmodifiableList(byName.getOrDefault(name, List.of()));
    }

    /** The names with at least one property (read-only). */
    public Set<String> keySet() {
        return Collections.unmodifiableSet(byName.keySet());
    }

    /** The number of properties, not of names. */
    public int size() {
        return byName.values().stream().mapToInt(List::size).sum();
    }

    public boolean isEmpty() {
        return byName.isEmpty();
    }

    @Override
    public String toString() {
        return byName.toString();
    }
}
