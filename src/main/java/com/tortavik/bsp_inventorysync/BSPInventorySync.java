/*
 * Constructed by Forge when the mod loads, it registers both configs, attaches grave registrations
 * to the mod event bus and builds the version-matched network channel from the mod's own version.
 * It then registers the vanilla data modules and the adapters and installs the core-mod
 * compatibility, so the module count it logs includes all of them.
 */
package com.tortavik.bsp_inventorysync;

import com.mojang.logging.LogUtils;
import com.tortavik.bsp_inventorysync.compat.BspCore;
import com.tortavik.bsp_inventorysync.data.Modules;
import com.tortavik.bsp_inventorysync.grave.GraveRegistry;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(BSPInventorySync.MODID)
public final class BSPInventorySync {
    public static final String MODID = "bsp_inventorysync";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BSPInventorySync() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SyncConfig.SPEC);
        // The COMMON config is registered under its own file name, so the connection settings live
        // in a separate file, apart from the per-world SERVER config.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, NetworkConfig.FILE == null ? null : NetworkConfig.SPEC, NetworkConfig.FILE);
        GraveRegistry.register(FMLJavaModLoadingContext.get().getModEventBus());
        // the mod version is the network protocol version
        String version = ModLoadingContext.get().getActiveContainer().getModInfo().getVersion().toString();
        VersionCheck.register(version);

        Modules.registerVanilla();
        Modules.registerAdapters();
        BspCore.install();

        LOGGER.info("BSP-InventorySync {} loaded: {} data modules registered; players need this exact version",
                version, Modules.all().size());
    }
}
