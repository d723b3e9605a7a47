// Stand-in for Minecraft's AdvancementProgress (the game can't be had here): only what this mod calls.
package net.minecraft.advancements;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** A player's progress on one advancement: when each criterion was met. */
public class AdvancementProgress {
    private final Advancement advancement;
    final Map<String, Date> done = new LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** isDone: every criterion met */
    public boolean m_8193_() {
        return !advancement.m_138325_().isEmpty() && done.keySet().containsAll(advancement.m_138325_().keySet());
    }

    /** grantProgress: true when the criterion was newly met */
    public boolean m_8196_(String criterion) {
        if (!advancement.m_138325_().containsKey(criterion) || done.containsKey(criterion)) return false;
        done.put(criterion, new Date());
        return true;
    }

    /** revokeProgress: true when it had been met */
    public boolean m_8209_(String criterion) {
        return done.remove(criterion) != null;
    }

    /** Stand-in: the criteria met, with their dates. */
    public Map<String, Date> met() {
        return done;
    }
}
