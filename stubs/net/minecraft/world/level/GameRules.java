// Stand-in for Minecraft's GameRules (the game can't be had here): only what this mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** The server's game rules; only boolean rules are used. */
public class GameRules {
    /** RULE_KEEPINVENTORY */
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    /** getRule */
    @SuppressWarnings("unchecked")
    public <T> T m_46170_(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new BooleanValue(k.fallback));
    }

    /** getBoolean */
    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    /** A rule's name and default. */
    public static final class Key<T> {
        private final String id;
        private final boolean fallback;

        Key(String id, boolean fallback) {
            this.id = id;
            this.fallback = fallback;
        }

        /** getId */
        public String m_46328_() {
            return id;
        }
    }

    /** A boolean rule's value. */
    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        /** get */
        public boolean m_46223_() {
            return value;
        }

        /** set */
        public void m_46246_(boolean value, @javax.annotation.Nullable MinecraftServer server) {
            this.value = value;
        }
    }
}
