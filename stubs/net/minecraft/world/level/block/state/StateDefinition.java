// Stand-in for Minecraft's StateDefinition (the game can't be had here): only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties a block's states have. */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final S any;

    StateDefinition(O owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.any = makeFirst();
    }

    @SuppressWarnings("unchecked")
    private S makeFirst() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        // Only this one state is built, with each property's first value; Minecraft builds a state
        // for every combination of values.
        for (Property<?> p : properties) values.put(p, p.m_6908_().iterator().next());
        return (S) new BlockState((Block) owner, values);
    }

    /** any: the first state */
    public S m_61090_() {
        return any;
    }

    /** getProperties */
    public List<Property<?>> m_61092_() {
        return properties;
    }

    /** getProperty(name) */
    public Property<?> m_61081_(String name) {
        return properties.stream().filter(p -> p.m_61708_().equals(name)).findFirst().orElse(null);
    }

    /** Collects the properties of a block. */
    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... props) {
            // Repeated or badly named properties are accepted here, unlike Minecraft, which throws
            // on them.
            properties.addAll(List.of(props));
            return this;
        }

        /** create */
        public StateDefinition<O, S> m_61101_() {
            return new StateDefinition<>(owner, properties);
        }
    }
}
