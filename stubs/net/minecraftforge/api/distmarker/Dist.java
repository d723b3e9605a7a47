// Stand-in for Forge's Dist (Forge can't be had here): only what this mod calls.
package net.minecraftforge.api.distmarker;

/** Which side a game runs as: the client, or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
