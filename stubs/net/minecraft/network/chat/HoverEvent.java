// Stand-in for Minecraft's HoverEvent (the game can't be had here): only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.function.Function;

/** What hovering over a piece of chat text shows. */
public class HoverEvent {

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** {"action": "show_text", "contents": ...} */
    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("action", action.name);
        json.add("contents", action.contents(value));
        return json;
    }

    /** A kind of hover, for values of type {@code T}. */
    public static final class Action<T> {

        /** SHOW_TEXT: shows a component */
        public static final Action<Component> f_130831_ =
                new Action<>("show_text", Component.class, Component.Serializer::toJsonTree);

        private final String name;
        private final Class<T> type;
        private final Function<T, JsonElement> toJson;

        private Action(String name, Class<T> type, Function<T, JsonElement> toJson) {
            this.name = name;
            this.type = type;
            this.toJson = toJson;
        }

        private JsonElement contents(Object value) {
            return toJson.apply(type.cast(value));
        }
    }
}
