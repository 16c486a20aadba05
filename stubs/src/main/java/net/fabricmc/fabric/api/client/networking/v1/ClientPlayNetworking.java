// Stand-in for Fabric API's ClientPlayNetworking (not served by any registry here): receivers the program registers, the channels the host opened, and the payloads sent, in public fields.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /** Receivers by payload type. */
    public static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** Payload types the server side accepts on this connection; the host adds them when the channel is negotiated. */
    public static final Set<CustomPacketPayload.Type<?>> SENDABLE = ConcurrentHashMap.newKeySet();
    /** Every payload the program sent, in order. */
    public static final List<CustomPacketPayload> SENT = new CopyOnWriteArrayList<>();

    /** False when a receiver for the type is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return SENDABLE.contains(type);
    }

    /** Records the payload as sent to the server. */
    public static void send(CustomPacketPayload payload) {
        SENT.add(payload);
    }

    /** Host side: hands a received payload to the receiver of its type; false when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload, Minecraft client) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, () -> client);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
