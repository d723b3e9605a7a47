// Stand-in for Minecraft's BlockPlaceContext (the game can't be had here): only what this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

/** A use of an item that places a block: into the clicked block when that can be replaced, else against its face. */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(player.m_9236_(), player, hand, stack, hit);
    }

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.hit());
    }

    /** getClickedPos: where the block goes */
    @Override
    public BlockPos m_8083_() {
        BlockPos clicked = hit().m_82425_();
        return m_43725_().m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(m_43719_());
    }
}
