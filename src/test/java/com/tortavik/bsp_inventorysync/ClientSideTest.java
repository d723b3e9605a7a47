package com.tortavik.bsp_inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.tortavik.bsp_inventorysync.client.ClientSetup;
import com.tortavik.bsp_inventorysync.client.MachineTooltip;
import com.tortavik.bsp_inventorysync.compat.CompactMachines;
import com.tortavik.bsp_inventorysync.grave.GraveMotes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client side: the grave's renderer, the motes' viewer and the machine tooltip. */
class ClientSideTest {
    @Test
    void aGraveIsDrawnWithItsOwnersHeadAndText(@TempDir Path dir) {
        try (ServerProcess s = ServerProcess.start(dir, List.of("--client"))) {
            s.run("join alice", "alice joined the game");
            s.run("join bob", "bob joined the game");
            s.run("give alice minecraft:diamond", "Gave 1 [Diamond] to alice");
            s.run("die alice", "[alice] Your grave is at 0 64 0");
            s.run("look bob 0 64 0", "[bob] sees at 0, 64, 0:");
            s.expect("vertices of entity_cutout_no_cull[textures/entity/");
            s.expect("text \"alice\" in #FFFFFF");
            s.expect("text \"Public in ");
            s.run("look alice 0 64 0", "[alice] sees at 0, 64, 0:");
            s.expect("text \"Right-click to open\" in #FFD23A");
        }
    }

    /** ClientSetup tells GraveMotes where the local player is: motes rise only near them, in their level. */
    @Test
    void motesRiseOnlyNearTheLocalPlayer() {
        ClientSetup.onClientSetup(new FMLClientSetupEvent());
        List<Object> motes = new ArrayList<>();
        Level here = clientLevel(motes);
        Level elsewhere = clientLevel(motes);
        LocalPlayer me = new LocalPlayer(here, new GameProfile(UUID.randomUUID(), "alice"), false);
        Minecraft.m_91087_().f_91074_ = me;
        try {
            me.m_6034_(3, 64, 0);
            assertTrue(motes(here, motes) > 0, "near the grave");
            assertEquals(0, motes(elsewhere, motes), "in another level");
            me.m_6034_(30, 64, 0);
            assertEquals(0, motes(here, motes), "far from the grave");
        } finally {
            Minecraft.m_91087_().f_91074_ = null;
        }
    }

    /** Tested through the mod's handler: the Compact Machines stand-in is not on this branch, so stone is made a machine. */
    @Test
    void aMachineTooltipNamesTheServerOfItsRoom() {
        CompactMachines.treatAsMachineForTests("minecraft:stone", true);
        try {
            ItemStack machine = new ItemStack(Items.f_41905_);
            machine.m_41784_().m_128356_(CompactMachines.ROOM, 1L);
            assertEquals(List.of(), tooltip(machine));
            machine.m_41784_().m_128359_(CompactMachines.HOME, "lobby");
            assertEquals(List.of("Room on lobby"), tooltip(machine));
        } finally {
            CompactMachines.treatAsMachineForTests("minecraft:stone", false);
        }
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        MachineTooltip.onTooltip(new ItemTooltipEvent(stack, null, lines));
        return lines.stream().map(Component::getString).toList();
    }

    /** The motes a grave at 0 64 0 sends up in 200 ticks. */
    private static int motes(Level level, List<Object> motes) {
        motes.clear();
        for (int i = 0; i < 200; i++) GraveMotes.tick(level, new BlockPos(0, 64, 0), Blocks.f_50016_.m_49966_(), null);
        return motes.size();
    }

    /** A client's level that keeps the particles added to it. */
    private static Level clientLevel(List<Object> particles) {
        return new Level(Level.f_46428_, new DimensionType(false, -64, 384), true) {
            @Override
            public MinecraftServer m_7654_() {
                return null;
            }

            @Override
            public long m_46467_() {
                return 0;
            }

            @Override
            public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
                particles.add(particle);
            }
        };
    }
}
