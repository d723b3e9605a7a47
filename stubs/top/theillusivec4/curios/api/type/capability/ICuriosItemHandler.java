// Stand-in for Curios' ICuriosItemHandler (Curios can't be had here): only what this mod calls.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;

import net.minecraft.nbt.Tag;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** An entity's curios: a stacks handler per slot type. */
public interface ICuriosItemHandler {
    /** The stacks handlers by slot type identifier. */
    Map<String, ICurioStacksHandler> getCurios();

    /** The whole inventory as a tag: {Curios: [{Identifier, StacksHandler}]}. */
    Tag writeTag();

    /** Reads back what writeTag wrote. */
    void readTag(Tag tag);
}
