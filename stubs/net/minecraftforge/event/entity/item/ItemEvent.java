// Stand-in for Forge's ItemEvent (Forge can't be had here): only what this mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityEvent;

/** An event about an item in the world. */
public class ItemEvent extends EntityEvent {
    private final ItemEntity item;

    public ItemEvent(ItemEntity item) {
        super(item);
        this.item = item;
    }

    @Override
    public ItemEntity getEntity() {
        return item;
    }
}
