// Stand-in for Minecraft's ClickEvent (the game can't be had here): only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import java.util.Locale;

/** What clicking a piece of chat text does. */
public class ClickEvent {

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getValue: the command, for RUN_COMMAND */
    public String m_130623_() {
        return value;
    }

    /** {"action": "run_command", "value": "..."} */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("action", action.name().toLowerCase(Locale.ROOT));
        json.addProperty("value", value);
        return json;
    }

    public enum Action {
        /** Runs the value as the player's command. */
        RUN_COMMAND
    }
}
