// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadHandler: handles one received payload type.
package net.neoforged.neoforge.network.handling;

/** Handles a received payload of type {@code T}. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
