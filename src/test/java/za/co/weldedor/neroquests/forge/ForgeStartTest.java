/*
 * Starts the mod on Forge and checks it syncs quest data to its client. The test writes a datapack
 * with one chapter and one quest, sets up the mod list and game directory, and builds the Forge
 * entry point. It then posts the key-mapping and HUD layer events to see what the mod registered.
 * Next it starts a server and a local client, fires the login and post-tick events, and checks the
 * client has the one quest and the command tree has a neroquests root.
 */
package za.co.weldedor.neroquests.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.platform.Services;
import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.client.QuestBookKeys;

class ForgeStartTest {

    @Test
    void theModStartsOnForgeAndSyncsItsClient(@TempDir Path dir) throws Exception {
        // The datapack uses namespace a, so quests/c/q.json becomes quest a:c/q, the id the
        // chapter lists.
        Files.createDirectories(dir.resolve("datapacks/p/data/a/neroquests/quests/c"));
        Files.createDirectories(dir.resolve("datapacks/p/data/a/neroquests/chapters"));
        Files.writeString(dir.resolve("datapacks/p/data/a/neroquests/chapters/c.json"),
                "{\"title\":\"C\",\"quests\":[{\"quest\":\"a:c/q\"}]}");
        Files.writeString(dir.resolve("datapacks/p/data/a/neroquests/quests/c/q.json"),
                "{\"title\":\"Q\",\"objectives\":[{\"type\":\"neroquests:manual\",\"label\":\"L\"}]}");
        // Only minecraft and neroquests are reported as loaded, so checks for any other mod find
        // it absent.
        Services.setModList(id -> id.equals("minecraft") || id.equals("neroquests"));
        StandInLoader.addMod("neroquests", "NeroQuests");
        StandInLoader.setGameDir(dir);
        // Building the entry point subscribes the mod's listeners, which the event posts below
        // exercise.
        new NeroQuestsForge(FMLJavaModLoadingContext.get());
        // Posting returns the event, so the key mappings added by the mod's listener can be read
        // back from it.
        assertTrue(RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent()).getMappings()
                .contains(QuestBookKeys.OPEN_QUEST_BOOK));
        assertTrue(AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent()).getLayeredDraw().layers()
                .containsKey(Identifier.parse("neroquests:quest_unlocked")), "the HUD probe found the layer event");

        MinecraftServer server = new MinecraftServer(dir);
        // The mod adds its commands to this server's dispatcher, which the last assertion reads.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerPlayer alex = server.getPlayerList().join("Alex", UUID.randomUUID());
        // The local client is bound to this server player before the client starts.
        StandInLoader.setLocalClient(alex);
        Minecraft.getInstance().start(new LocalPlayer("Alex", alex.getUUID(), () -> ItemStack.EMPTY),
                new ClientPacketListener(java.util.Set::of));
        // The login event and the post-tick event together deliver the quest definitions to the
        // client.
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(alex));
        server.tickServer();
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(server));
        // One quest, the single quest from the datapack.
        assertEquals(1, ClientQuestDefinitions.quests().size());
        assertTrue(server.getCommands().getDispatcher().getRoot().getChild("neroquests") != null);
    }
}
