// Stand-in for Minecraft's CommandBuildContext (the game can't be had here): only what this mod calls.
package net.minecraft.commands;

/** What command arguments may look up while the tree is built; the stand-in's lookups go to Forge's registries. */
public interface CommandBuildContext {
    /** The one context of the stand-in. */
    CommandBuildContext SIMPLE = new CommandBuildContext() { };
}
