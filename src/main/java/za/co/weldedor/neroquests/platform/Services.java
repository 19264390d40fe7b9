package za.co.weldedor.neroquests.platform;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * What differs between the loaders, installed by each loader's entry class before the common
 * start: facts about the platform, and the payload channel.
 */
public final class Services {
    public static PlatformHelper PLATFORM;
    public static NetworkHelper NETWORK;

    private Services() {
    }

    public static void install(PlatformHelper platform, NetworkHelper network) {
        PLATFORM = platform;
        NETWORK = network;
    }

    /** Facts about the running loader. */
    public interface PlatformHelper {
        /** The display name of a loaded mod. */
        Optional<String> modDisplayName(String modId);

        /** Where config files go. */
        Path configDir();
    }

    /** The payload channel between server and client. */
    public interface NetworkHelper {
        <T extends CustomPacketPayload> void registerToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler);

        <T extends CustomPacketPayload> void registerToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler);

        void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

        void sendToServer(CustomPacketPayload payload);
    }
}
