// Stand-in for authlib's Property (the game can't be had here): only what this mod calls.
package com.mojang.authlib.properties;

import javax.annotation.Nullable;

/** One named profile property (e.g. "textures"): an opaque value with an optional signature. */
public class Property {

    private final String name;
    private final String value;
    @Nullable
    private final String signature;

    public Property(String name, String value) {
        this(name, value, null);
    }

    public Property(String name, String value, @Nullable String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getValue() {
        return value;
    }

    @Nullable
    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Property[name=" + name + ", value=" + value + ", signature=" + signature + "]";
    }
}
