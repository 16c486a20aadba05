// Stand-in for Fabric API's LevelRenderEvents (not served by any registry here): the collect-submits stage of a frame, fired by the host.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    private LevelRenderEvents() {
    }

    public static final Event<CollectSubmits> COLLECT_SUBMITS = Event.create(handlers -> context -> {
        for (CollectSubmits h : handlers) h.collectSubmits(context);
    });

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
