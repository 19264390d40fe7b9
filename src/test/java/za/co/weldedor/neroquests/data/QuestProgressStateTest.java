/*
 * Checks that QuestProgressState saves with the world and reloads after a restart. The saved data
 * covers completed quests, objective counters, request keys and owed rewards in order. It also
 * checks that a reload which changes a quest's objectives resets that quest's counters. Each test
 * builds a pack with a chapter of two quests: hello has a manual objective, and count's objective
 * JSON is given by the test. The world is stopped and reopened on the same directory so that state
 * comes back from disk.
 */
package za.co.weldedor.neroquests.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;

class QuestProgressStateTest {
    /**
     * A fixed UUID lets the rejoined player's saved rows be found after a restart.
     */
    private static final UUID ALEX = UUID.fromString("00000000-0000-0000-0000-00000000a1e7");
    private static final Identifier HELLO = Identifier.parse("neroquests:start/hello");
    private static final Identifier COUNT = Identifier.parse("neroquests:start/count");

    /**
     * Writes the chapter and both quests into a pack called core; only the objective of count
     * changes between tests.
     */
    private static TestWorld world(Path dir, String objective) {
        return new TestWorld(dir)
                .pack("core", "neroquests/neroquests/chapters/start.json",
                        "{\"title\":\"Start\",\"quests\":[{\"quest\":\"neroquests:start/hello\"},"
                                + "{\"quest\":\"neroquests:start/count\"}]}")
                .pack("core", "neroquests/neroquests/quests/start/hello.json",
                        "{\"title\":\"Hello\",\"objectives\":[{\"type\":\"neroquests:manual\",\"label\":\"Wave\"}]}")
                .pack("core", "neroquests/neroquests/quests/start/count.json",
                        "{\"title\":\"Count\",\"objectives\":[" + objective + "]}");
    }

    @Test
    void progressIsSavedWithTheWorldAndThereAfterARestart(@TempDir Path dir) {
        // Count needs five events on channel a:bell.
        TestWorld world = world(dir, "{\"type\":\"neroquests:custom_event\",\"channel\":\"a:bell\",\"count\":5}");
        MinecraftServer server = world.open();
        ServerPlayer alex = server.getPlayerList().join("Alex", ALEX);
        // Marks hello complete for the player directly.
        assertTrue(QuestEngine.grant(server, ALEX, HELLO));
        // Fires two events at once, so count's first counter should read 2.
        za.co.weldedor.neroquests.quest.engine.QuestTriggers.customEvent(alex, Identifier.parse("a:bell"), null, 2);
        // Taken before the restart so the next test can show the key sequence carried on.
        String key = QuestProgressState.get(server).nextRequestKey("nq:", HELLO);
        world.stop();
        // Stopping the world wrote the progress file.
        assertTrue(Files.isRegularFile(dir.resolve("data/neroquests/progress.json")));

        server = world.open();
        QuestProgressState state = QuestProgressState.get(server);
        assertEquals(java.util.Set.of(HELLO), state.completedQuests(ALEX));
        assertEquals(2, state.progress(ALEX, COUNT).orElseThrow().counter(0));
        // The key given after the restart differs from the one before, so the request key counter
        // is saved too.
        assertFalse(state.nextRequestKey("nq:", HELLO).equals(key), "a request key is never handed out twice");
        world.stop();
    }

    @Test
    void changedObjectivesResetTheirProgressOnReconcile(@TempDir Path dir) {
        TestWorld world = world(dir, "{\"type\":\"neroquests:custom_event\",\"channel\":\"a:bell\",\"count\":5}");
        MinecraftServer server = world.open();
        ServerPlayer alex = server.getPlayerList().join("Alex", ALEX);
        // Three events, seen after one tick.
        za.co.weldedor.neroquests.quest.engine.QuestTriggers.customEvent(alex, Identifier.parse("a:bell"), null, 3);
        world.tick(1);
        assertEquals(3, QuestProgressState.get(server).progress(ALEX, COUNT).orElseThrow().counter(0));

        // Changing the channel from a:bell to a:gong changes the objective, so the reload must not
        // keep the old count.
        world.pack("core", "neroquests/neroquests/quests/start/count.json", "{\"title\":\"Count\",\"objectives\":["
                + "{\"type\":\"neroquests:custom_event\",\"channel\":\"a:gong\",\"count\":5}]}");
        server.reloadResources();
        world.tick(20);
        QuestProgress row = QuestProgressState.get(server).progress(ALEX, COUNT).orElseThrow();
        // The counter was reset to 0 rather than carried over to the new objective.
        assertEquals(0, row.counter(0));
        // Hello was never touched, so it has no row at all.
        assertEquals(QuestProgressState.get(server).progress(ALEX, HELLO), java.util.Optional.empty());
        world.stop();
    }

    @Test
    void owedEntriesKeepTheirOrderAcrossARestart(@TempDir Path dir) {
        // A manual objective means no events change the state during this test.
        TestWorld world = world(dir, "{\"type\":\"neroquests:manual\",\"label\":\"x\"}");
        MinecraftServer server = world.open();
        QuestProgressState state = QuestProgressState.get(server);
        // Three owed rewards of different kinds: a currency amount, an item with a custom name
        // tag, and experience.
        OwedReward coins = new OwedReward("nq:a#1", Identifier.parse("nerolandcore:credits"), 40, "quest_reward", HELLO,
                1L, 0);
        CompoundTag named = new CompoundTag();
        named.putString("minecraft:custom_name", "Lucky");
        OwedReward bread = OwedReward.item("nq:i:a#2", Identifier.parse("minecraft:bread"), 3, named, "quest_reward",
                HELLO, 2L);
        OwedReward xp = OwedReward.xp("nq:x:a#3", 25, "quest_reward", HELLO, 3L);
        state.addOwed(ALEX, coins);
        state.addOwed(ALEX, bread);
        state.addOwed(ALEX, xp);
        world.stop();

        state = QuestProgressState.get(world.open());
        // The list compares equal in the order added, which also shows the item's custom name tag
        // survived the save.
        assertEquals(List.of(coins, bread, xp), state.owed(ALEX));
        // An entry taken out and partly settled goes back to its place.
        int index = state.takeOwedByKey(ALEX, "nq:i:a#2");
        // Of the three loaves, one is still owed, and that entry returns between the currency and
        // the XP entries.
        state.settleTaken(ALEX, index, bread, bread.withAmount(1));
        assertEquals(List.of(coins, bread.withAmount(1), xp), state.owed(ALEX));
        world.stop();
    }
}
