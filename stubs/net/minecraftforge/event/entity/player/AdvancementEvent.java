// Stand-in for Forge's AdvancementEvent (Forge can't be had here): only what this mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.world.entity.player.Player;

/** An event about a player's advancement. */
public class AdvancementEvent extends PlayerEvent {
    private final Advancement advancement;

    public AdvancementEvent(Player player, Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    /** A criterion was met or taken back. */
    public static class AdvancementProgressEvent extends AdvancementEvent {
        private final AdvancementProgress progress;
        private final String criterion;
        private final ProgressType type;

        public AdvancementProgressEvent(Player player, Advancement advancement, AdvancementProgress progress,
                                        String criterion, ProgressType type) {
            super(player, advancement);
            this.progress = progress;
            this.criterion = criterion;
            this.type = type;
        }

        public AdvancementProgress getAdvancementProgress() {
            return progress;
        }

        public String getCriterionName() {
            return criterion;
        }

        public ProgressType getProgressType() {
            return type;
        }

        /** Met or taken back. */
        public enum ProgressType {
            GRANT, REVOKE
        }
    }
}
