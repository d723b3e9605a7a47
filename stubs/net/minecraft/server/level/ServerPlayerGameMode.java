// Stand-in for Minecraft's ServerPlayerGameMode (the game can't be had here): only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** A player's game mode and the block interactions that depend on it. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** getGameModeForPlayer */
    public GameType m_9290_() {
        return gameType;
    }

    /** changeGameModeForPlayer: false when it was that mode already */
    public boolean m_143473_(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        var a = player.m_150110_();
        a.f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.f_35937_ = type == GameType.CREATIVE;
        a.f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.f_35938_ = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        if (!a.f_35936_) a.f_35935_ = false;
        return true;
    }

    /**
     * useItemOn: a right click on a block. Forge's RightClickBlock event comes first; then the block is left
     * alone (the stand-in's blocks have no use of their own) and the item is used on it.
     */
    public InteractionResult m_7179_(ServerPlayer who, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        var event = new PlayerInteractEvent.RightClickBlock(who, hand, hit.m_82425_(), hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        if (stack.m_41619_() || event.getUseItem() == net.minecraftforge.eventbus.api.Event.Result.DENY) {
            return InteractionResult.PASS;
        }
        return stack.m_41661_(new UseOnContext(level, who, hand, stack, hit));
    }

    /**
     * Stand-in: useItem, a right click in the air. Forge's RightClickItem event comes first; the stand-in's items
     * have no use of their own in the air.
     */
    public InteractionResult useItem(ServerPlayer who, InteractionHand hand) {
        if (gameType == GameType.SPECTATOR) return InteractionResult.PASS;
        var event = new PlayerInteractEvent.RightClickItem(who, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return InteractionResult.PASS;
    }

    /** destroyBlock: Forge's BreakEvent first; then the block's own say */
    public boolean m_9280_(net.minecraft.core.BlockPos pos) {
        Level level = player.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false;
        return state.m_60734_().onDestroyedByPlayer(state, level, pos, player, true, level.m_6425_(pos));
    }

    /** Stand-in: used by the player's save. */
    void set(GameType type) {
        gameType = type;
    }

    /** Stand-in: the player of this mode. */
    Player player() {
        return player;
    }
}
