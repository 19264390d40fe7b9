/*
 * Starts a test world with the sample quest pack on NeoForge and follows what reaches the client
 * caches. It checks the registered key and layer, then the quest definitions, progress and unlocks
 * after a player joins. It then runs a reload command, opens a gate that reveals one more quest,
 * and checks that the caches empty on logout. The world is opened before anyone joins, and the
 * test ticks after each change before it reads a client cache.
 */
package za.co.weldedor.neroquests.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroquests.SamplePack;
import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.client.ClientQuestProgress;
import za.co.weldedor.neroquests.client.ClientQuestUnlocks;
import za.co.weldedor.neroquests.client.QuestBookKeys;
import za.co.weldedor.neroquests.quest.Quest;

class NeoForgeStartTest {

    @Test
    void theModStartsOnNeoForgeAndSyncsItsClient(@TempDir Path dir) {
        TestWorld world = SamplePack.write(new TestWorld(dir));
        // The quest book key and the single quest_unlocked layer are already registered before the
        // world is opened.
        assertTrue(TestWorld.KEYS.contains(QuestBookKeys.OPEN_QUEST_BOOK));
        assertEquals(List.of(Identifier.parse("neroquests:quest_unlocked")), TestWorld.LAYERS);
        world.open();
        ServerPlayer alex = world.join("Alex");
        // Level 2 makes Alex an operator, which the canAuthor check and the reload command below
        // are run under.
        world.server.getPlayerList().setPermissionLevel(alex.getUUID(), 2);
        world.tick(2);

        // The definitions arrived through the payload channel, paged and reassembled.
        assertEquals(9, ClientQuestDefinitions.quests().size());
        assertEquals(2, ClientQuestDefinitions.allChapters().size());
        Quest logs = ClientQuestDefinitions.quest(Identifier.parse("neroquests:start/logs")).orElseThrow();
        assertEquals(4, logs.objectives().get(0).target());
        assertTrue(ClientQuestDefinitions.canAuthor(), "the editor stanza says an operator may author");
        // The first objective of logs has a target of 4, and for a new player its counter 0 starts
        // at zero.
        assertEquals(0, ClientQuestProgress.progress(logs).counter(0));
        assertTrue(ClientQuestUnlocks.size() > 0, "a new player is told what is unlocked");

        List<String> reply = world.command(alex, "/neroquests reload");
        // The reload reports 10 quests while the client holds 9. The tenth is the quest behind the
        // town:bridge gate, and it arrives only after that gate opens.
        assertTrue(reply.get(0).contains("10 quests in 2 chapters"), reply.toString());
        // A quest behind a visible gate reaches the client once the gate opens.
        ProgressionGates.open(world.server, alex.getUUID(), Identifier.parse("town:bridge"));
        // One tick after the gate opens is enough for the extra definition to be sent and added to
        // the client's set.
        world.tick(1);
        assertEquals(10, ClientQuestDefinitions.quests().size());

        world.leave(alex);
        assertTrue(ClientQuestDefinitions.isEmpty(), "logging out clears the client's caches");
        assertEquals(0, ClientQuestUnlocks.size());
        world.stop();
    }
}
