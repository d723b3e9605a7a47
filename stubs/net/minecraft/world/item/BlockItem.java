// Stand-in for Minecraft's BlockItem (the game can't be had here): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.Mixins;

/** An item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    /** useOn: places the block, as a player's use does */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /** place: puts the block at the context's position; the mods' injections at its head run first */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        CallbackInfoReturnable<InteractionResult> head = Mixins.head(BlockItem.class, "m_40576_", context);
        if (head.isCancelled()) return head.getReturnValue();
        var level = context.m_43725_();
        var at = context.m_8083_();
        if (!level.m_8055_(at).m_247087_()) return InteractionResult.FAIL;
        var place = new BlockEvent.EntityPlaceEvent(level, at, block.m_49966_(),
                level.m_8055_(at.m_121945_(context.m_43719_().m_122424_())), context.m_43723_());
        if (MinecraftForge.EVENT_BUS.post(place)) return InteractionResult.FAIL;
        level.m_7731_(at, block.m_49966_(), 3);
        if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.SUCCESS;
    }
}
