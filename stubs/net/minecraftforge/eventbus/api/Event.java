// Stand-in for Forge's Event (Forge's event bus can't be had here): only what this mod calls.
package net.minecraftforge.eventbus.api;

/**
 * The base of every event posted on an {@link IEventBus}.
 *
 * <p>An event class declares that it can be cancelled by carrying the {@link Cancelable} annotation.
 * The annotation is inherited, so subclasses of a cancelable event are cancelable too, while a
 * sibling without it is not. {@link #setCanceled} throws on an event that is not cancelable, as
 * Forge does.
 */
public class Event {
    private boolean canceled;

    /** Whether this event can be cancelled: its class (or a superclass) carries {@link Cancelable}. */
    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Cancels (or un-cancels) this event. Later listeners that do not receive cancelled events
     * are skipped.
     *
     * @throws UnsupportedOperationException if this event is not cancelable
     */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "setCanceled on an event that is not cancelable: " + getClass().getName());
        }
        canceled = cancel;
    }

    /** The answer some events carry besides cancellation: refuse, leave to the game, or allow. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
