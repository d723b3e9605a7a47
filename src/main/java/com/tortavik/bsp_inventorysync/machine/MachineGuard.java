package com.tortavik.bsp_inventorysync.machine;

import com.tortavik.bsp_inventorysync.BSPInventorySync;
import com.tortavik.bsp_inventorysync.compat.CompactMachines;
import com.tortavik.bsp_inventorysync.sync.Sync;
import com.tortavik.bsp_inventorysync.sync.SyncService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a Compact Machine whose room is on another server from being placed or used
 * here, and marks tagged dropped items with this server's mark.
 */
@Mod.EventBusSubscriber(modid = "bsp_inventorysync")
public final class MachineGuard {

    /** When set, used in place of the sync's server id, so tests can act as another server. */
    private static volatile @Nullable String localForTests;

    /** Tick of the last refusal told to each player (or to no player), to rate-limit the line. */
    private static final Map<UUID, Integer> LAST_TOLD =
            new ConcurrentHashMap<>();
    /**
     * At the usual 20 server ticks per second, this allows about one line per second.
     */
    private static final int TELL_EVERY_TICKS = 20;

    private MachineGuard() {}

    public static String refusal(String home) {
        return "This Compact Machine's room is on " + home + ". It only works there.";
    }

    public static String localServer() {
        // A test id set here takes precedence over the sync's id.
        String forTests = localForTests; if (forTests != null) return forTests;
        SyncService s = Sync.active();
        return s == null ? "" : s.serverId();
    }

    public static void actAsServerForTests(@Nullable String id) { localForTests = id; }

    /** True when the stack is a machine away from home; the placer is told why, or it is logged. */
    public static boolean refusesPlacement(BlockPlaceContext context) {
        if (context.m_43725_().m_5776_()) return false;
        ItemStack stack = context.m_43722_();
        // A stack that is not away from home places normally, with no message and no log line.
        if (!CompactMachines.awayFromHome(stack, localServer())) return false;
        String home = CompactMachines.home(stack).orElse("");
        Player placer = context.m_43723_();
        // Fake players are not messaged. Their refusals fall through to the rate-limited log line
        // instead.
        if (placer instanceof ServerPlayer player
                && !(placer instanceof FakePlayer)) {
            tell(player, home);
            player.f_36096_.m_150429_();
        } else if (shouldTell(placer == null ? null : placer.m_20148_(),
                context.m_43725_().m_7654_() == null ? 0
                        : context.m_43725_().m_7654_().m_129921_())) {
            // Rate-limited like the player line.
            BSPInventorySync.LOGGER.info(
                    "BSP-InventorySync: refused to place a Compact Machine whose room "
                            + "is on {} at {} (placed by {})",
                    home, context.m_8083_(),
                    placer == null ? "no player" : placer.m_36316_().getName());
        }
        // The placement is refused whether or not anyone was told or anything was logged.
        return true;
    }

    /** Runs last and denies using a machine away from home on a block. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUseOnBlock(
            PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItemStack();
        if (!CompactMachines.awayFromHome(stack, localServer())) return;
        // Only the item use is denied. The block's own use is left as the other handlers set it.
        event.setUseItem(Event.Result.DENY);
        // The client may have predicted the use, so the hand slot is resent.
        resendHand(player, event.getHand());
        // Fake players still have the use denied and the slot resent, but get no message.
        if (!(player instanceof FakePlayer))
            tell(player, CompactMachines.home(stack).orElse(""));
    }

    /** Tagged items entering the level as item entities get this server's mark. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().m_5776_()
                || !(entity instanceof ItemEntity item)) return;
        ItemStack stack = item.m_32055_();
        // Every stack with a tag is passed to mark, not only machines. Stacks with no tag are left
        // alone.
        if (stack.m_41782_())
            CompactMachines.mark(stack, CompactMachines.localMark(localServer()));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent
            .PlayerLoggedOutEvent event) {
        LAST_TOLD.remove(event.getEntity() == null ? null : event.getEntity().m_20148_());
    }

    /** Shows the refusal above the hotbar, at most once per TELL_EVERY_TICKS ticks. */
    private static void tell(ServerPlayer player, String home) {
        // This shares the same per-player limit as the placement log line.
        if (!shouldTell(player.m_20148_(), player.f_8924_.m_129921_())) return;
        Component line = Component.m_237113_(refusal(home)).m_130940_(ChatFormatting.GOLD);
        player.m_5661_(line, true);
    }

    private static boolean shouldTell(@Nullable UUID who, int tick) {
        // Every refusal with no player shares this single entry, and so shares one rate limit.
        UUID key = who == null ? new UUID(0, 0) : who;
        Integer last = LAST_TOLD.get(key);
        // A line is sent once 20 or more ticks have passed: with last 100, tick 119 is silent and
        // tick 120 tells. A tick below last always tells and resets the entry.
        if (last != null && tick - last < TELL_EVERY_TICKS && tick >= last) return false;
        LAST_TOLD.put(key, tick);
        return true;
    }

    public static void forgetToldForTests() { LAST_TOLD.clear(); }

    /** Sends the current content of the hand's inventory slot to the client. */
    private static void resendHand(ServerPlayer player, InteractionHand hand) {
        // The offhand is inventory index 40, the same index the OFFHAND view uses.
        int slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
        // A copy is sent so that later changes to the hand stack do not alter the packet.
        player.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(
                -2, 0, slot, player.m_21120_(hand).m_41777_()));
    }
}
