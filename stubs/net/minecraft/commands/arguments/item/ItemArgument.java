// Stand-in for Minecraft's ItemArgument (the game can't be had here): only what this mod calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** An item by its id, e.g. minecraft:diamond or diamond. */
public class ItemArgument implements ArgumentType<ItemInput> {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

    /** item */
    public static ItemArgument m_235279_(CommandBuildContext context) {
        // The context is ignored here, and items are looked up in Forge's item registry instead.
        return new ItemArgument();
    }

    /** getItem */
    public static ItemInput m_120963_(CommandContext<?> ctx, String name) {
        return ctx.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        // Only the id is read here; the game's item argument can also take an NBT compound in
        // braces after it.
        String id = reader.getString().substring(start, reader.getCursor());
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Item item = key == null || !ForgeRegistries.ITEMS.containsKey(key) ? null : ForgeRegistries.ITEMS.getValue(key);
        if (item == null || item == Items.f_41852_) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_ITEM.createWithContext(reader, id);
        }
        return new ItemInput(item);
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
