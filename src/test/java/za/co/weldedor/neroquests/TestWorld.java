package za.co.weldedor.neroquests;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import za.co.weldedor.neroeconomy.api.NeroEconomy;
import za.co.weldedor.neroquests.neoforge.NeroQuestsNeoForge;

/**
 * A world folder with data packs, and the mod started once per test class through NeoForge, as the
 * host example starts it: the mod bus, the registration events, the game bus for ticks and joins.
 */
public final class TestWorld {
    /** Every chat line a player was sent, as text. */
    public static final List<String> CHAT = new ArrayList<>();
    /**
     * A single bus shared by every world, since the mod is built only once.
     */
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    /** The key mappings the mod registered. */
    public static final List<KeyMapping> KEYS = new ArrayList<>();
    /** The HUD layers the mod registered. */
    public static final List<Identifier> LAYERS = new ArrayList<>();
    /**
     * This is static, so the mod starts once for as long as this class is loaded. Later worlds
     * reuse that registration and do not change the game dir set here.
     */
    private static boolean started;

    public final Path dir;
    public MinecraftServer server;

    public TestWorld(Path dir) {
        this.dir = dir;
        start(dir);
    }

    /**
     * Synchronized so that worlds built at the same time still start the mod only once.
     */
    private static synchronized void start(Path dir) {
        if (started) {
            return;
        }
        started = true;
        Set<String> mods = Set.of("minecraft", "neroquests", "nerolandcore", "neroeconomy");
        za.co.weldedor.nerolandcore.platform.Services.setModList(mods::contains);
        NeroEconomy.install();
        mods.forEach(mod -> StandInLoader.addMod(mod, mod));
        StandInLoader.setGameDir(dir);
        // The registration events below are posted only after the mod has subscribed to MOD_BUS.
        // Posted before this line, they would reach no listener.
        new NeroQuestsNeoForge(MOD_BUS);
        MOD_BUS.post(new RegisterPayloadHandlersEvent());
        KEYS.addAll(MOD_BUS.post(new RegisterKeyMappingsEvent()).getMappings());
        MOD_BUS.post(new RegisterGuiLayersEvent()).getLayers().forEach((id, layer) -> {
            LAYERS.add(id);
            // Layers are also added to the client HUD, so renderFrame draws them.
            Minecraft.getInstance().addHudLayer(id, layer::render);
        });
    }

    /** Writes a file of data pack {@code pack}, at {@code data/<path>}. */
    public TestWorld pack(String pack, String path, String json) {
        try {
            // The file lands at <world>/datapacks/<pack>/data/<path>.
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
        // CHAT is static and never cleared, so it gathers lines from every server opened. Callers
        // compare sizes instead of reading it whole.
        server.getPlayerList().setMessageListener((player, message) -> CHAT.add(message.getString()));
        // Commands are registered again for each opened server, because each new server has its
        // own dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        return server;
    }

    /** A player joins with the local client, as the host example joins one. */
    public ServerPlayer join(String name) {
        // The id is derived from the name, so the same name gets the same UUID across worlds and
        // restarts.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        ServerPlayer player = server.getPlayerList().join(name, id);
        StandInLoader.setLocalClient(player);
        // The client's held item is read live from the server player's inventory.
        Minecraft.getInstance().start(new LocalPlayer(name, id, () -> player.getInventory().getSelectedItem()),
                new ClientPacketListener(Set::of));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The local client plays as this player from now on. */
    public void client(ServerPlayer player) {
        StandInLoader.setLocalClient(player);
    }

    /** The player leaves and the client logs out. */
    public void leave(ServerPlayer player) {
        // The client logs out before the server removes the player, and the local client is
        // cleared last.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft.getInstance().logout();
        server.getPlayerList().leave(player);
        StandInLoader.setLocalClient(null);
    }

    /** Stops the server as the loader does, and opens the same folder anew. */
    public MinecraftServer restart() {
        // The same folder is reopened, so whatever the first server saved is read back.
        stop();
        return open();
    }

    public void stop() {
        server.stop();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** Runs server and client ticks with the loader's tick events. */
    public void tick(int count) {
        // Each tick runs in a fixed order: server tick, its event, the client tick event, then the
        // client tick.
        for (int i = 0; i < count; i++) {
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            Minecraft.getInstance().tick();
        }
    }

    /** Runs a command as the player; the chat it produced. */
    public List<String> command(ServerPlayer player, String command) {
        int before = CHAT.size();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        // A copy is returned because subList is a view over CHAT, which later commands keep
        // growing.
        return List.copyOf(CHAT.subList(before, CHAT.size()));
    }
}
