package com.tortavik.bsp_inventorysync.mixin;

import com.tortavik.bsp_inventorysync.machine.MachineGuard;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands every block placement to MachineGuard, so that a machine away from home is not placed
 * by a route that skips the player's use event (a building tool, a deployer, a dispenser).
 */
@Mixin(BlockItem.class)
public class BlockItemMixin {

    @Inject(method = "m_40576_", at = @At("HEAD"), cancellable = true)
    private void bsp_inventorysync$guardPlace(BlockPlaceContext context,
            CallbackInfoReturnable<InteractionResult> cir) {
        if (MachineGuard.refusesPlacement(context)) cir.setReturnValue(InteractionResult.FAIL);
    }
}
