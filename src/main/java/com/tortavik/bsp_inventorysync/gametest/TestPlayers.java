/*
 * Builds ServerPlayer instances for tests that need a player object with a live-looking network
 * handler but no real client. Each player gets a Connection whose channel is an in-memory
 * EmbeddedChannel, and a game packet listener is attached to it, so anything sent to the player
 * stays in memory. The two shorter overloads fill in a random UUID and the helper's own level.
 */
package com.tortavik.bsp_inventorysync.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Real {@link ServerPlayer}s for tests, backed by a connection on an embedded channel so no
 * packet reaches a socket.
 */
final class TestPlayers {
    /**
     * Shared across all calls and only incremented, so names within one run are unique: the first
     * player is `is_test_1`, the next `is_test_2`.
     */
    private static int counter;

    private TestPlayers() {}

    static ServerPlayer mockServerPlayer(GameTestHelper h) {
        return mockServerPlayer(h, UUID.randomUUID());
    }

    static ServerPlayer mockServerPlayer(GameTestHelper h, UUID uuid) {
        return mockServerPlayer(h, uuid, h.m_177100_());
    }

    static ServerPlayer mockServerPlayer(GameTestHelper h, UUID uuid, ServerLevel level) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Registering the connection as the embedded channel's handler gives it a channel, so
        // sends through it do not reach a socket.
        new EmbeddedChannel(new ChannelHandler[]{connection});
        // Every test player gets its own name.
        String name = "is_test_" + ++counter;
        ServerPlayer player = new ServerPlayer(h.m_177100_().m_7654_(), level,
                new GameProfile(uuid, name));
        // The listener is built on the same connection and stored in the player's `f_8906_` field.
        player.f_8906_ = new ServerGamePacketListenerImpl(h.m_177100_().m_7654_(),
                connection, player);
        return player;
    }
}
