// Part of the stand-in server (the game can't be had here): a player's client, as text on the console. It takes the
// packets the server sends to the player and prints the messages and the menus.
package standin;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.item.ItemStack;

/** Prints what a player would see: messages, the open menu's title and slots, the xp bar and effects. */
final class ConsoleClient extends ChannelOutboundHandlerAdapter {
    private final String name;
    private int openId = -1;
    private int openSlots;

    ConsoleClient(String name) {
        this.name = name;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        print(msg);
        // Each packet is only printed and then marked as sent. The game's client handles every
        // packet, while here the kinds that print does not name are dropped without a word.
        promise.setSuccess();
    }

    private void print(Object msg) {
        if (msg instanceof ClientboundSystemChatPacket chat) {
            System.out.println("[" + name + (chat.f_240374_() ? ", above the hotbar] " : "] ") + chat.f_237849_().getString());
        } else if (msg instanceof ClientboundOpenScreenPacket open) {
            openId = open.m_132625_();
            // Only the menu's own rows, at nine slots a row, are printed later. The player's
            // inventory slots that follow them in the menu are left out.
            openSlots = open.m_132628_().rows() * 9;
            System.out.println("[" + name + "] opened \"" + open.m_132629_().getString() + "\"");
        } else if (msg instanceof ClientboundContainerSetContentPacket content && content.m_131954_() == openId) {
            StringBuilder b = new StringBuilder("[" + name + "] menu:");
            for (int i = 0; i < openSlots && i < content.m_131957_().size(); i++) {
                ItemStack s = content.m_131957_().get(i);
                if (!s.m_41619_()) b.append("\n  ").append(i).append(": ").append(describe(s));
            }
            if (!content.m_182708_().m_41619_()) b.append("\n  cursor: ").append(describe(content.m_182708_()));
            System.out.println(b);
        } else if (msg instanceof ClientboundContainerSetSlotPacket slot) {
            if (slot.m_131991_() == -1 && slot.m_131994_() == -1) {
                System.out.println("[" + name + "] cursor: " + (slot.m_131995_().m_41619_() ? "empty" : describe(slot.m_131995_())));
            } else if (slot.m_131991_() == openId && slot.m_131994_() < openSlots) {
                System.out.println("[" + name + "] slot " + slot.m_131994_() + ": "
                        + (slot.m_131995_().m_41619_() ? "empty" : describe(slot.m_131995_())));
            }
        } else if (msg instanceof ClientboundContainerClosePacket close && close.containerId() == openId) {
            openId = -1;
            System.out.println("[" + name + "] menu closed");
        } else if (msg instanceof ClientboundSetExperiencePacket xp) {
            System.out.println("[" + name + "] xp bar: level " + xp.m_133232_() + ", total " + xp.m_133231_()
                    + ", progress " + xp.m_133228_());
        } else if (msg instanceof ClientboundUpdateMobEffectPacket effect) {
            System.out.println("[" + name + "] effect " + effect.m_237878_().id() + ", amplifier " + effect.m_133624_() + ", "
                    + effect.m_133625_() + " ticks");
        }
    }

    /** A stack as text: count, name, and its lore lines. */
    static String describe(ItemStack s) {
        StringBuilder b = new StringBuilder();
        b.append(s.m_41613_()).append(" ").append(s.m_41786_().getString());
        CompoundTag tag = s.m_41783_();
        if (tag != null && tag.m_128469_("display").m_128425_("Lore", 9)) {
            ListTag lore = tag.m_128469_("display").m_128437_("Lore", 8);
            for (int i = 0; i < lore.size(); i++) {
                Component line = Component.Serializer.m_130701_(lore.m_128778_(i));
                if (line != null && !line.getString().isBlank()) b.append(" | ").append(line.getString());
            }
        }
        return b.toString();
    }
}
