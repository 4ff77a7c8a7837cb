package com.github.prirodor.cappuccino.eventbus;

/**
 * An event is known by the create call that made it: a duplicate shares its origin, so it equals
 * the original while carrying its own body.
 */
public final class Event {
    private final Object origin;
    private final String name;
    private Object body;

    private Event(Object origin, String name) {
        this.origin = origin;
        this.name = name;
    }

    public static Event create(String name) {
        return new Event(new Object(), name);
    }

    public static Event duplicate(Event event) {
        return new Event(event.origin, event.name).body(event.body);
    }

    public Event body(Object body) {
        this.body = body;
        return this;
    }

    public Object body() {
        return body;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && ((Event) o).origin == origin;
    }

    @Override
    public int hashCode() {
        return origin.hashCode();
    }

    @Override
    public String toString() {
        return "Event(" + name + ")";
    }
}
