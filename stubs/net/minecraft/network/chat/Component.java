// Stand-in for Minecraft's Component (the game can't be had here): only what this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * Chat text: a piece of text with a style, followed by its siblings. Every component here is a
 * literal {@link MutableComponent}.
 */
public sealed interface Component extends com.mojang.brigadier.Message permits MutableComponent {

    /** literal: a component with the plain text {@code text} */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** The plain text: this component's, then each sibling's in turn. */
    String getString();

    /** getStyle */
    Style m_7383_();

    /** getSiblings: the live list of the components appended to this one */
    List<Component> m_7360_();

    /** The JSON text form, e.g. {@code {"text":"a","color":"gray","extra":[{"text":"b"}]}}. */
    class Serializer {

        private Serializer() {
        }

        /** toJson */
        public static String m_130703_(Component component) {
            return toJsonTree(component).toString();
        }

        /** fromJson: the text, colour, formats and siblings back from toJson's form; null for bad JSON */
        @javax.annotation.Nullable
        public static MutableComponent m_130701_(String json) {
            try {
                return fromJsonTree(com.google.gson.JsonParser.parseString(json));
            } catch (RuntimeException e) {
                return null;
            }
        }

        static MutableComponent fromJsonTree(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return new MutableComponent(element.getAsString());
            }
            JsonObject json = element.getAsJsonObject();
            MutableComponent out = new MutableComponent(json.has("text") ? json.get("text").getAsString() : "");
            for (net.minecraft.ChatFormatting f : net.minecraft.ChatFormatting.values()) {
                String key = f == net.minecraft.ChatFormatting.UNDERLINE ? "underlined" : f.name().toLowerCase(java.util.Locale.ROOT);
                if (f.m_126661_() && json.has(key) && json.get(key).getAsBoolean()) {
                    out.m_130940_(f);
                }
            }
            if (json.has("color")) {
                out.m_130940_(net.minecraft.ChatFormatting.valueOf(json.get("color").getAsString().toUpperCase(java.util.Locale.ROOT)));
            }
            if (json.has("italic") && !json.get("italic").getAsBoolean()) {
                out.m_130938_(style -> style.m_131155_(false));
            }
            if (json.has("extra")) {
                json.getAsJsonArray("extra").forEach(e -> out.m_7220_(fromJsonTree(e)));
            }
            return out;
        }

        static JsonElement toJsonTree(Component component) {
            JsonObject json = new JsonObject();
            json.addProperty("text", ((MutableComponent) component).text);
            component.m_7383_().writeTo(json);
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.m_7360_().forEach(sibling -> extra.add(toJsonTree(sibling)));
                json.add("extra", extra);
            }
            return json;
        }
    }
}
