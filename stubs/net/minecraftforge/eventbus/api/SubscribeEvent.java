// Stand-in for Forge's SubscribeEvent (Forge's event bus can't be had here): only what this mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method taking one {@link Event} as a listener, found by {@link IEventBus#register}:
 * static methods when a class is registered, instance methods when an object is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;

    /** Whether the method is still called once an earlier listener has cancelled the event. */
    boolean receiveCanceled() default false;
}
