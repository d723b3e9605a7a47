package com.tortavik.bsp_inventorysync;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The stand-in server with one more mod, as a test's own main: the mod hangs two counters on every player as
 * serializable capabilities ({@code bsp_test:counter} and {@code bsp_test:local}), kept in the player's ForgeCaps.
 */
public final class CounterMod {
    private CounterMod() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftForge.EVENT_BUS.register(new CounterMod());
        standin.StandInServer.main(args);
    }

    @SubscribeEvent
    public void attach(AttachCapabilitiesEvent<?> event) {
        if (event.getObject() instanceof Player) {
            event.addCapability(new ResourceLocation("bsp_test", "counter"), new Counter());
            event.addCapability(new ResourceLocation("bsp_test", "local"), new Counter());
        }
    }

    /** One int, saved as {Value: n}. */
    static final class Counter implements ICapabilitySerializable<CompoundTag> {
        private int value;

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Value", value);
            return t;
        }

        @Override
        public void deserializeNBT(CompoundTag t) {
            value = t.m_128451_("Value");
        }
    }
}
