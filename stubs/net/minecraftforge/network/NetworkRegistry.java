// Stand-in for Forge's NetworkRegistry (Forge can't be had here): channels with their protocol versions, and the
// version check both sides make when a player connects.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mods' network channels. */
public final class NetworkRegistry {
    /** The version a side reports for a channel it does not have. */
    public static final ChannelVersion ABSENT = new ChannelVersion("ABSENT \uD83E\uDD14");
    /** The version a vanilla side reports. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA \uD83D\uDC4D";

    private static final Map<ResourceLocation, Channel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    /** A test that also accepts a missing channel or a vanilla side. */
    public static Predicate<String> acceptMissingOr(Predicate<String> test) {
        return test.or(ABSENT.version()::equals).or(ACCEPTVANILLA::equals);
    }

    /** The version of each registered channel, as this side reports it. */
    public static synchronized Map<ResourceLocation, String> versions() {
        Map<ResourceLocation, String> out = new LinkedHashMap<>();
        CHANNELS.forEach((name, c) -> out.put(name, c.version.get()));
        return out;
    }

    /** Server side: the channels whose server test refuses the client's versions (a missing one is ABSENT). */
    public static synchronized List<ResourceLocation> validateClientChannels(Map<ResourceLocation, String> client) {
        List<ResourceLocation> refused = new ArrayList<>();
        CHANNELS.forEach((name, c) -> {
            if (!c.serverAccepted.test(client.getOrDefault(name, ABSENT.version()))) refused.add(name);
        });
        return refused;
    }

    /** Client side: the channels whose client test refuses the server's versions (a missing one is ABSENT). */
    public static synchronized List<ResourceLocation> validateServerChannels(Map<ResourceLocation, String> server) {
        List<ResourceLocation> refused = new ArrayList<>();
        CHANNELS.forEach((name, c) -> {
            if (!c.clientAccepted.test(server.getOrDefault(name, ABSENT.version()))) refused.add(name);
        });
        return refused;
    }

    /** A channel's version as text. */
    public record ChannelVersion(String version) {
    }

    private record Channel(Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
    }

    /** Builds a channel. */
    public static final class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "1";
        private Predicate<String> clientAccepted = v -> true;
        private Predicate<String> serverAccepted = v -> true;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> test) {
            this.clientAccepted = test;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> test) {
            this.serverAccepted = test;
            return this;
        }

        /** Registers the channel; a name registered twice is refused. */
        public SimpleChannel simpleChannel() {
            synchronized (NetworkRegistry.class) {
                if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("Network channel already registered: " + name);
                CHANNELS.put(name, new Channel(version, clientAccepted, serverAccepted));
            }
            return new SimpleChannel(name);
        }
    }
}
