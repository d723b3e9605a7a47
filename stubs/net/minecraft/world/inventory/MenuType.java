// Stand-in for Minecraft's MenuType (the game can't be had here): only what this mod calls.
package net.minecraft.world.inventory;

/** A kind of menu; the generic chest kinds by their rows. */
public final class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x3 */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("generic_9x3", 3);
    /** GENERIC_9x6 */
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>("generic_9x6", 6);

    private final String id;
    private final int rows;

    private MenuType(String id, int rows) {
        this.id = id;
        this.rows = rows;
    }

    /** Stand-in: rows of a chest kind. */
    public int rows() {
        return rows;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
