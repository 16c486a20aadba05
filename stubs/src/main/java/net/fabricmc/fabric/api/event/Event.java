// Stand-in for Fabric API's Event (not served by any registry here): the handlers registered on one event; invoker() calls all of them in order.
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** combine turns the live handler list into one handler that calls each of them. */
    private Event(Function<List<T>, T> combine) {
        this.invoker = combine.apply(Collections.unmodifiableList(handlers));
    }

    /** Makes an event; combine gets the live list of registered handlers and returns the handler that calls them all. */
    public static <T> Event<T> create(Function<List<T>, T> combine) {
        return new Event<>(combine);
    }

    public void register(T handler) {
        handlers.add(handler);
    }

    /** The handler the host fires: it calls every registered handler. */
    public T invoker() {
        return invoker;
    }

    /** The registered handlers, in order (host side, for reading). */
    public List<T> handlers() {
        return Collections.unmodifiableList(handlers);
    }
}
