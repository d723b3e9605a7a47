// Stand-in for Minecraft's ItemInput (the game can't be had here): only what this mod calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A parsed item argument. */
public class ItemInput {
    private static final DynamicCommandExceptionType ERROR_STACK_TOO_BIG =
            new DynamicCommandExceptionType(max -> new LiteralMessage("Can't give more than " + max + " of this item"));

    private final Item item;

    public ItemInput(Item item) {
        this.item = item;
    }

    /** getItem */
    public Item m_120979_() {
        return item;
    }

    /** createItemStack(count, allowOversized) */
    public ItemStack m_120980_(int count, boolean allowOversized) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (!allowOversized && count > stack.m_41741_()) throw ERROR_STACK_TOO_BIG.create(stack.m_41741_());
        return stack;
    }
}
