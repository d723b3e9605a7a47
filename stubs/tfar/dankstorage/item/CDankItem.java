// Stand-in for Dank Storage's CDankItem (Dank Storage can't be had here): a dank, which opens the contents of its
// frequency when used (a dank without one gets the next free frequency first).
package tfar.dankstorage.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.server.ServerLifecycleHooks;
import tfar.dankstorage.inventory.DankInventory;
import tfar.dankstorage.utils.CommonUtils;
import tfar.dankstorage.world.DankSavedData;

public class CDankItem extends Item {
    public CDankItem() {
        super(new Item.Properties().m_41487_(1));
    }

    /** Gives the dank the next frequency no dank on this server has had. */
    public static void assignNextId(ItemStack dank) {
        CommonUtils.setFrequency(dank, DankSavedData.get(ServerLifecycleHooks.getCurrentServer()).nextId());
    }

    /** useOn: the player opens the dank. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.PASS;
        ItemStack dank = context.m_43722_();
        if (CommonUtils.getFrequency(dank) == CommonUtils.INVALID) assignNextId(dank);
        var inventory = (DankInventory) CommonUtils.getBagInventory(dank, context.m_43725_());
        player.m_5893_(new SimpleMenuProvider((id, inv, p) -> new ChestMenu(MenuType.f_39959_, id, inv, inventory, 3),
                dank.m_41786_()));
        return InteractionResult.SUCCESS;
    }
}
