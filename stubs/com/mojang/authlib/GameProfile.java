// Stand-in for authlib's GameProfile (the game can't be had here): only what this mod calls.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.UUID;
import javax.annotation.Nullable;

/** A player's id and name, with their properties (the skin among them). */
public class GameProfile {

    @Nullable
    private final UUID id;
    @Nullable
    private final String name;
    private final PropertyMap properties = new PropertyMap();

    /** Either the id or the name may be missing, not both. */
    public GameProfile(@Nullable UUID id, @Nullable String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and ID cannot both be blank");
        }
        this.id = id;
        this.name = name;
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    /** The profile's own properties, changed in place. */
    public PropertyMap getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + ", properties=" + properties + "]";
    }
}
