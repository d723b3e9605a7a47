// Stand-in for Minecraft's Connection (the game can't be had here): a netty handler; packets go out as objects.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** One side of a network connection; registered as a handler of its channel. */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    @Nullable
    private Channel channel;
    @Nullable
    private Component disconnectedReason;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.channel = ctx.channel();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        if (ctx.channel().isActive()) this.channel = ctx.channel();
    }

    /** channel */
    @Nullable
    public Channel channel() {
        return channel;
    }

    /** send */
    public void m_129512_(Packet<?> packet) {
        if (channel != null && channel.isOpen()) channel.writeAndFlush(packet);
    }

    /** disconnect(reason) */
    public void m_129507_(Component reason) {
        this.disconnectedReason = reason;
        if (channel != null && channel.isOpen()) channel.close();
    }

    /** isConnected */
    public boolean m_129536_() {
        return channel != null && channel.isOpen();
    }

    /** getDisconnectedReason */
    @Nullable
    public Component m_129539_() {
        return disconnectedReason;
    }

    /** getReceiving */
    public PacketFlow m_178313_() {
        return receiving;
    }
}
