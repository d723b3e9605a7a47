// Stand-in for Forge's Capability (Forge can't be had here): only what this mod calls.
package net.minecraftforge.common.capabilities;

/** A kind of data that game objects may offer, found by its type's name. */
public final class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
