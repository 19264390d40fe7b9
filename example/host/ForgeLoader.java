// The host example's Forge side: builds the mod and posts Forge's events on their own buses.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.StandInLoader;

import za.co.weldedor.neroquests.forge.NeroQuestsForge;

/** Forge: every event class carries its own bus. */
final class ForgeLoader implements NeroQuestsHost.Loader {
    /**
     * Key mappings collected in constructMod; an empty list until then, so keyMappings never
     * returns null even when it is called first.
     */
    private List<KeyMapping> keys = List.of();
    /**
     * HUD layers by id, in the order the overlay event listed them, since a LinkedHashMap keeps
     * insertion order; each is held as a render callback taking the graphics and the delta
     * tracker.
     */
    private final Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new LinkedHashMap<>();

    @Override
    public void prepare(Path world, Map<String, String> mods) {
        // The host calls this before constructMod, so the mod list, game folder and client dist
        // are set on StandInLoader by the time the entry class is built.
        mods.forEach(StandInLoader::addMod);
        StandInLoader.setGameDir(world);
        StandInLoader.setDist(Dist.CLIENT);
    }

    @Override
    public void constructMod() {
        // The instance is not kept; only what its constructor does with the loading context
        // matters, and it runs before the posts below so anything it attaches is there to receive
        // them.
        new NeroQuestsForge(FMLJavaModLoadingContext.get());
        // post returns the same event, so the mappings read back are whatever listeners added to
        // it during the post.
        keys = RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent()).getMappings();
        // Each layer is adapted to a BiConsumer through layer::render; a repeated id overwrites
        // the earlier entry.
        AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent()).getLayeredDraw().layers()
                .forEach((id, layer) -> layers.put(id, layer::render));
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
        // The dispatcher belongs to the server, so on a restart the host calls this again with the
        // new server's dispatcher.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void setLocalClient(ServerPlayer player) {
        StandInLoader.setLocalClient(player);
    }

    @Override
    public void serverTick(MinecraftServer server) {
        // Each event class here is posted on its own static BUS; the host posts this right after
        // the server's own tick.
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
    }

    @Override
    public void clientTick() {
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    @Override
    public void serverStopped(MinecraftServer server) {
        ServerStoppedEvent.BUS.post(new ServerStoppedEvent(server));
    }

    @Override
    public void loggedIn(ServerPlayer player) {
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Override
    public void respawned(ServerPlayer player) {
        PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    @Override
    public void loggingOut() {
        ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Override
    public void death(LivingEntity entity, DamageSource source) {
        LivingDeathEvent.BUS.post(new LivingDeathEvent(entity, source));
    }

    @Override
    public void crafted(ServerPlayer player, ItemStack stack) {
        // The host hands over a copy of the crafted stack, so a listener that changes it does not
        // change what goes into the inventory.
        PlayerEvent.ItemCraftedEvent.BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack));
    }
}
