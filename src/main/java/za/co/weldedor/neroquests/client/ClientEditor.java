package za.co.weldedor.neroquests.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import za.co.weldedor.neroquests.network.EditorPayloads;
import za.co.weldedor.neroquests.platform.Services;

/**
 * Client-side half of the editor network contract: correlates replies to their requests and funnels
 * results into both an optional callback and a floating toast queue.
 */
public final class ClientEditor {
    private static final int MAX_TOASTS = 4;
    private static final int MAX_PENDING = 64;

    private static final Map<Integer, Consumer<EditorPayloads.Result>> PENDING = new HashMap<>();
    private static final Deque<Component> TOASTS = new ArrayDeque<>();
    private static int nextId = 1;

    private ClientEditor() {}

    /**
     * Builds and sends a request with a fresh correlation id, optionally awaiting its reply.
     */
    public static synchronized int send(IntFunction<? extends CustomPacketPayload> request, Consumer<EditorPayloads.Result> onReply) {
        int requestId = nextId++;
        if (nextId == Integer.MAX_VALUE) {
            nextId = 1;
        }
        if (onReply != null) {
            if (PENDING.size() >= MAX_PENDING) {
                PENDING.clear();
            }
            PENDING.put(requestId, onReply);
        }
        Services.NETWORK.sendToServer(request.apply(requestId));
        return requestId;
    }

    /**
     * Delivers a reply payload to whoever awaited it and queues its message as a toast.
     */
    public static void accept(EditorPayloads.Result result) {
        Consumer<EditorPayloads.Result> onReply;
        synchronized (ClientEditor.class) {
            onReply = PENDING.remove(result.requestId());
            toast(result.toEditResult().message());
        }
        if (onReply != null) {
            onReply.accept(result);
        }
    }

    /**
     * Queues a toast line, dropping the oldest entries past the visible limit.
     */
    public static synchronized void toast(Component message) {
        while (TOASTS.size() >= MAX_TOASTS) {
            TOASTS.removeFirst();
        }
        TOASTS.addLast(message);
    }

    /**
     * Pops the next toast for rendering, or {@code null} when none are pending.
     */
    public static synchronized Component pollToast() {
        return TOASTS.pollFirst();
    }

    /**
     * Drops all pending callbacks and toasts.
     */
    public static synchronized void clear() {
        PENDING.clear();
        TOASTS.clear();
    }
}
