// Stand-in for Sophisticated Core's IStorageWrapper (Sophisticated Backpacks can't be had here): only what this mod
// calls.
package net.p3pp3rf1y.sophisticatedcore.api;

import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

/** A storage item's view of its contents. */
public interface IStorageWrapper {
    /** The item's inventory, live. */
    InventoryHandler getInventoryHandler();
}
