// Stand-in for Forge's EventBus (Forge's event bus can't be had here): a plain working bus.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Dispatches an event to the listeners of its class and of its superclasses, in priority order (in
 * the order they were added within one priority). Listeners may be added and removed while an event
 * is being posted; that post goes on with the listeners it started with.
 */
public class EventBus implements IEventBus {

    /** One listener; owner is what register or addListener was given, for unregister. */
    private record Listener(Class<?> eventType, EventPriority priority, boolean receiveCanceled, Object owner,
            Consumer<Event> call) {
    }

    /** Sorted by priority; replaced as a whole on every change, so a post reads a fixed list. */
    private volatile List<Listener> listeners = List.of();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) {
                continue;
            }
            if (Modifier.isStatic(m.getModifiers()) != statics) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must "
                        + (statics ? "" : "not ") + "be static to be registered with " + target);
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            }
            m.setAccessible(true); // the method is public, its class may not be
            Object receiver = statics ? null : target;
            found.add(new Listener(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), target,
                    event -> invoke(m, receiver, event)));
        }
        synchronized (this) {
            if (listeners.stream().noneMatch(l -> l.owner() == target)) {
                found.forEach(this::add);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> listener) {
        synchronized (this) {
            add(new Listener(eventType, priority, receiveCanceled, listener, (Consumer<Event>) listener));
        }
    }

    /** Inserts after every listener of the same or a higher priority. Called holding the lock. */
    private void add(Listener listener) {
        List<Listener> next = new ArrayList<>(listeners);
        next.add(listener);
        next.sort(Comparator.comparing(Listener::priority)); // stable: keeps the order of adding
        listeners = List.copyOf(next);
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners = listeners.stream().filter(l -> l.owner() != target).toList();
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.eventType().isInstance(event) && (l.receiveCanceled() || !event.isCanceled())) {
                l.call().accept(event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /** Calls a listener method, letting what it throws through unwrapped. */
    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
