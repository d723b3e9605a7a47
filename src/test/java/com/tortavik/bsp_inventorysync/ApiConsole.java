package com.tortavik.bsp_inventorysync;

import com.tortavik.bsp_inventorysync.api.InventorySyncApi;
import com.tortavik.bsp_inventorysync.api.ItemArea;
import com.tortavik.bsp_inventorysync.api.ItemSlot;
import com.tortavik.bsp_inventorysync.api.PlayerItems;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The stand-in server with one more console line, {@code read NAME}: what another mod gets from
 * {@link InventorySyncApi#read}, one line per area ("area curios/ring: 0=1 Emerald").
 */
public final class ApiConsole {
    public static void main(String[] args) throws Exception {
        Set<String> mods = new LinkedHashSet<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--mods")) mods.addAll(Set.of(args[i + 1].split(",")));
        }
        StandInServer s = StandInServer.boot(Path.of(""), mods, false);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
                if (line.startsWith("read ")) read(line.substring(5).trim());
                else if (!line.isBlank()) s.console(line.trim()).join();
            }
        }
        s.stop();
        System.exit(0);
    }

    private static void read(String name) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Optional<PlayerItems> items = InventorySyncApi.read(id).get(30, TimeUnit.SECONDS);
        if (items.isEmpty()) System.out.println("nothing to read for " + name);
        for (ItemArea area : items.map(PlayerItems::areas).orElse(java.util.List.of())) {
            StringBuilder b = new StringBuilder("area " + area.id() + ":");
            for (ItemSlot slot : area.slots()) {
                if (!slot.isEmpty()) b.append(' ').append(slot.index()).append('=').append(slot.stack().m_41613_())
                        .append(' ').append(slot.stack().m_41786_().getString()).append(';');
            }
            System.out.println(b);
        }
    }
}
