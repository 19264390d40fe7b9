// The host example's NeoForge side: builds the mod with a mod bus and posts NeoForge's events.
package host;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import za.co.weldedor.neroquests.neoforge.NeroQuestsNeoForge;

/** NeoForge: a mod bus handed to the {@code @Mod} constructor, and the game bus for the rest. */
final class NeoForgeLoader implements NeroQuestsHost.Loader {
    /**
     * One mod bus per loader instance: the entry class gets it in constructMod and the three
     * registration events go on it, while every later event goes to NeoForge.EVENT_BUS.
     */
    private final IEventBus modBus = BusBuilder.builder().build();
    /**
     * Empty until constructMod fills it from the key registration event.
     */
    private List<KeyMapping> keys = List.of();
    /**
     * Layers by id in the order the layer event listed them; the LinkedHashMap keeps that order
     * for the host, which adds them to the client one by one.
     */
    private final Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new LinkedHashMap<>();

    @Override
    public void prepare(Path world, Map<String, String> mods) {
        // Called by the host before constructMod, so the mods, game folder and client dist are set
        // on StandInLoader before the entry class is built.
        mods.forEach(StandInLoader::addMod);
        StandInLoader.setGameDir(world);
        StandInLoader.setDist(Dist.CLIENT);
    }

    @Override
    public void constructMod() {
        // Built first so whatever its constructor attaches to modBus is in place before the posts
        // below; the instance itself is not kept.
        new NeroQuestsNeoForge(modBus);
        // Payload handler registration is posted before keys and layers, and its result is not
        // read.
        modBus.post(new RegisterPayloadHandlersEvent());
        // post returns the posted event, so getMappings yields the keys that listeners added
        // during the post.
        keys = modBus.post(new RegisterKeyMappingsEvent()).getMappings();
        // Each layer becomes a BiConsumer through layer::render; a repeated id overwrites the
        // earlier one.
        modBus.post(new RegisterGuiLayersEvent()).getLayers().forEach((id, layer) -> layers.put(id, layer::render));
    }

    @Override
    public List<KeyMapping> keyMappings() {
        return keys;
    }

    @Override
    public Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers() {
        return layers;
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the registration events, commands go on the game bus; the host calls this once
        // per server start with that server's dispatcher.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void setLocalClient(ServerPlayer player) {
        StandInLoader.setLocalClient(player);
    }

    @Override
    public void serverTick(MinecraftServer server) {
        // The host posts this right after the server's own tickServer, so listeners run after the
        // game's tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    @Override
    public void loggedIn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void respawned(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    @Override
    public void loggingOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public void death(LivingEntity entity, DamageSource source) {
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source));
    }

    @Override
    public void crafted(ServerPlayer player, ItemStack stack) {
        // The stack is a copy made by the host, so changes by listeners do not reach the
        // inventory.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack));
    }
}
