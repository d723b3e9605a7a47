// Stand-in for Minecraft's ServerGamePacketListenerImpl (the game can't be had here): only what this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The server's end of a player's connection. */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    /** connection */
    public final Connection f_9742_;
    /** player */
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    /** disconnect(reason): the player is told why and leaves the server, as the game logs it */
    public void m_9942_(Component reason) {
        f_9742_.m_129507_(reason);
        server.execute(() -> {
            if (f_9743_.m_9232_()) return;
            String name = f_9743_.m_36316_().getName();
            System.out.println(name + " lost connection: " + reason.getString());
            server.disconnect(f_9743_, reason);
            System.out.println(name + " left the game");
        });
    }

    /**
     * handleContainerClick: a click in the open menu. The server runs the menu's click, then sends back what
     * changed (the client's prediction is not trusted).
     */
    @Override
    public void m_5914_(ServerboundContainerClickPacket packet) {
        var menu = f_9743_.f_36096_;
        if (f_9743_.m_5833_() || menu.f_38840_ != packet.m_134344_()) return;
        if (!menu.m_6875_(f_9743_)) {
            f_9743_.m_6915_();
            return;
        }
        int slot = packet.m_134349_();
        if (slot != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && slot != -1 && (slot < 0 || slot >= menu.f_38839_.size())) return;
        menu.m_150399_(slot, packet.m_134350_(), packet.m_134352_(), f_9743_);
        menu.m_38946_();
    }
}
