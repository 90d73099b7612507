// Stand-in for Fabric API's event: listeners in registration order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** factory builds the invoker over the live listener list. */
    public Event(Function<List<T>, T> factory) {
        this.invoker = factory.apply(listeners);
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        listeners.add(listener);
    }
}
