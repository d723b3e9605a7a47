// Stand-in for Dank Storage's CommonUtils (Dank Storage can't be had here): only what this mod calls.
package tfar.dankstorage.utils;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import tfar.dankstorage.inventory.DankInterface;
import tfar.dankstorage.world.DankSavedData;

/** A dank's frequency, kept in its tag as settings."dankstorage:frequency"; -1 when it has none. */
public final class CommonUtils {
    public static final int INVALID = -1;
    private static final String FREQUENCY = "dankstorage:frequency";

    private CommonUtils() {
    }

    public static int getFrequency(ItemStack dank) {
        var settings = dank.m_41783_() == null ? null : dank.m_41783_().m_128469_("settings");
        return settings != null && settings.m_128441_(FREQUENCY) ? settings.m_128451_(FREQUENCY) : INVALID;
    }

    public static void setFrequency(ItemStack dank, int frequency) {
        dank.m_41698_("settings").m_128405_(FREQUENCY, frequency);
    }

    /** The contents of the dank's frequency on this server, or null when it has no frequency. */
    @Nullable
    public static DankInterface getBagInventory(ItemStack dank, Level level) {
        int frequency = getFrequency(dank);
        return frequency == INVALID || level.m_7654_() == null ? null
                : DankSavedData.get(level.m_7654_()).inventory(frequency);
    }
}
