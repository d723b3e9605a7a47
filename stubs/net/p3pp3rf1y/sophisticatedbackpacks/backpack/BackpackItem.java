// Stand-in for Sophisticated Backpacks' BackpackItem (the mod can't be had here): a backpack, which opens its
// inventory when used.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;

/** A backpack of 27 slots. */
public class BackpackItem extends Item {
    public BackpackItem() {
        super(new Item.Properties().m_41487_(1));
    }

    /** useOn: the player opens the backpack's inventory. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.PASS;
        var wrapper = context.m_43722_().getCapability(CapabilityBackpackWrapper.getCapabilityInstance()).resolve();
        if (wrapper.isEmpty()) return InteractionResult.PASS;
        var inventory = wrapper.get().getInventoryHandler();
        player.m_5893_(new SimpleMenuProvider((id, inv, p) -> new ChestMenu(MenuType.f_39959_, id, inv, inventory, 3),
                context.m_43722_().m_41786_()));
        return InteractionResult.SUCCESS;
    }
}
