// Stand-in for Forge's BlockEvent (Forge can't be had here): only what this mod calls.
package net.minecraftforge.event.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** An event about a block. */
public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player is about to break a block; cancelling keeps it. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        @Nullable
        private final Player player;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, @Nullable Player player) {
            super(level, pos, state);
            this.player = player;
        }

        @Nullable
        public Player getPlayer() {
            return player;
        }
    }

    /** An entity places a block; cancelling keeps it out. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        @Nullable
        private final net.minecraft.world.entity.Entity entity;
        private final BlockState placedAgainst;

        /**
         * Takes the level, position and placed state directly, whereas Forge's constructor takes a
         * BlockSnapshot that holds them. Here getState returns the state being placed.
         */
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placed, BlockState placedAgainst,
                                @Nullable net.minecraft.world.entity.Entity entity) {
            super(level, pos, placed);
            this.entity = entity;
            this.placedAgainst = placedAgainst;
        }

        @Nullable
        public net.minecraft.world.entity.Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedAgainst() {
            return placedAgainst;
        }
    }
}
