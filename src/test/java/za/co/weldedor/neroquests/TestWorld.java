package za.co.weldedor.neroquests;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.platform.Services;
import za.co.weldedor.neroquests.quest.engine.QuestTriggers;

/** A world folder with data packs, and the mod started once per test run with a recording channel. */
public final class TestWorld {
    /** Every payload sent to a player, in order. */
    public static final List<CustomPacketPayload> SENT = new ArrayList<>();
    private static boolean started;

    public final Path dir;
    public MinecraftServer server;

    public TestWorld(Path dir) {
        this.dir = dir;
        start();
    }

    private static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        za.co.weldedor.nerolandcore.platform.Services.setModList(
                Set.of("minecraft", "nerolandcore", "neroquests")::contains);
        Services.install(new Services.PlatformHelper() {
            @Override
            public Optional<String> modDisplayName(String modId) {
                return Optional.of(modId);
            }

            @Override
            public Path configDir() {
                try {
                    return Files.createTempDirectory("neroquests-config");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public boolean isClient() {
                return false;
            }
        }, new Services.NetworkHelper() {
            @Override
            public <T extends CustomPacketPayload> void registerToServer(CustomPacketPayload.Type<T> type,
                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {
            }

            @Override
            public <T extends CustomPacketPayload> void registerToClient(CustomPacketPayload.Type<T> type,
                    StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
            }

            @Override
            public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
                SENT.add(payload);
            }

            @Override
            public void sendToServer(CustomPacketPayload payload) {
            }
        });
        NeroQuestsCommon.init();
    }

    /** Writes a file of data pack {@code pack}, at {@code data/<path>}. */
    public TestWorld pack(String pack, String path, String json) {
        try {
            Path file = dir.resolve("datapacks").resolve(pack).resolve("data").resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public MinecraftServer open() {
        server = new MinecraftServer(dir);
        return server;
    }

    /** Stops the server as the loader does, and opens the same folder anew. */
    public MinecraftServer restart() {
        stop();
        return open();
    }

    public void stop() {
        server.stop();
        QuestTriggers.serverStopped();
    }

    /** Runs server ticks with the loader's tick event. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            QuestTriggers.serverTick(server);
        }
    }
}
