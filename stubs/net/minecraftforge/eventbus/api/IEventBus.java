// Stand-in for Forge's IEventBus (Forge's event bus can't be had here): only what this mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** An event bus; {@link EventBus} is the one implementation. */
public interface IEventBus {

    /**
     * Registers the {@link SubscribeEvent} methods of the target: the public static ones when it is a
     * {@link Class}, else the public instance ones of its class. Registering the same target twice
     * does nothing.
     */
    void register(Object target);

    /**
     * Adds a listener for eventType and its subclasses.
     *
     * @param receiveCanceled whether it is still called once the event is cancelled
     */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> listener);

    /** Removes what was registered with this target, or added as this listener. */
    void unregister(Object target);

    /**
     * Hands the event to every listener of its class or a superclass, in priority order, skipping
     * those that do not receive cancelled events once it is cancelled.
     *
     * @return whether the event ended cancelled
     */
    boolean post(Event event);
}
