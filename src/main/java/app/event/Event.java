/*
 * Immutable pairing of a Class and a payload object, both fixed at construction; toString gives,
 * for example, Event{type: class java.lang.String, payload: hi}.
 */
package app.event;

import com.google.firebase.components.f0_2;

public class Event {
    private final Object payload;
    private final Class type;

    public Event(Class<Object> type, Object payload) {
        this.type = (Class) f0_2.b(type);
        this.payload = f0_2.b(payload);
    }

    public Object getPayload() {
        return this.payload;
    }

    public Class getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return String.format("Event{type: %s, payload: %s}", this.type, this.payload);
    }
}
