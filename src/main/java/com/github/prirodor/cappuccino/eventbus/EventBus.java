/*
 * Keeps one process-wide subscriber list, where bind adds an object at most once by equals and
 * unbind removes it. broadcast snapshots the list under the lock and then works outside it. For
 * each subscriber, every public method annotated @BindEventBus with exactly one Event parameter is
 * invoked reflectively on the calling thread. Binds and unbinds made during a broadcast take
 * effect from the next broadcast.
 */
package com.github.prirodor.cappuccino.eventbus;

import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers a broadcast to the @BindEventBus methods (taking one Event) of every bound object, on
 * the broadcasting thread.
 */
public final class EventBus {
    private static final List<Object> subscribers = new ArrayList<>();

    public static void bind(Object subscriber) {
        synchronized (subscribers) {
            if (!subscribers.contains(subscriber)) subscribers.add(subscriber);
        }
    }

    public static void unbind(Object subscriber) {
        synchronized (subscribers) {
            subscribers.remove(subscriber);
        }
    }

    public static void broadcast(Event event) {
        Object[] targets;
        synchronized (subscribers) {
            // Copying under the lock lets handlers bind or unbind without disturbing this loop.
            targets = subscribers.toArray();
        }
        for (Object target : targets) {
            for (Method method : target.getClass().getMethods()) {
                if (method.isAnnotationPresent(BindEventBus.class) && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0] == Event.class) {
                    try {
                        method.invoke(target, event);
                    } catch (Exception e) {
                        // A throwing handler is only logged; the remaining methods and subscribers
                        // still receive the event.
                        Logger.printStackTrace(e);
                    }
                }
            }
        }
    }
}
