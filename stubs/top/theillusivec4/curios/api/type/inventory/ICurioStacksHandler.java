// Stand-in for Curios' ICurioStacksHandler (Curios can't be had here): only what this mod calls.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

/** The slots of one slot type: the worn row and, beside it, the cosmetic row. */
public interface ICurioStacksHandler {
    IItemHandlerModifiable getStacks();

    IItemHandlerModifiable getCosmeticStacks();
}
