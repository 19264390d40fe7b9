/*
 * Drives the quest editor end to end through the real client-to-server path. Each test builds a
 * TestWorld, joins players and sends editor payloads with ClientEditor. Each request is followed
 * by one server tick, which handles the request and returns the reply. The first test covers
 * author rights, validation errors, prerequisite cycles, references, the allow list and the
 * operator lock. The second turns on escrow in the config and follows reward items from the
 * author's inventory to a player who completes the quest, and back again on delete. The third
 * makes a quest repeatable, back-dates its completion past the cooldown to see it re-armed, and
 * restarts to check the flag was saved.
 */
package za.co.weldedor.neroquests.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.client.ClientEditor;
import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.network.EditorPayloads;
import za.co.weldedor.neroquests.quest.QuestDefinitions;

class EditorTest {
    /**
     * Objectives JSON for collecting two oak logs, used by every quest created here so that
     * holding logs completes it.
     */
    private static final String LOGS = "[{\"type\":\"neroquests:collect_item\",\"item\":\"minecraft:oak_log\",\"count\":2}]";

    /** Sends one request from the local client, as the book does, and returns the server's reply. */
    private static EditResult send(TestWorld world, IntFunction<? extends CustomPacketPayload> request) {
        // Replies arrive through the callback below, so they are gathered in a list that is read
        // after the tick.
        List<EditResult> replies = new ArrayList<>();
        // The int that send passes to the function is used by every lambda here as the payload's
        // first field, tying each reply to its request.
        ClientEditor.send(request, reply -> replies.add(reply.toEditResult()));
        // One tick is enough for the server to handle the request and for its reply to reach the
        // client.
        world.tick(1);
        // Gives null when no reply came, so a caller's .key() or .ok() fails the test at once.
        return replies.isEmpty() ? null : replies.get(0);
    }

    /**
     * Fails with the reply's key and arguments when the request was refused, otherwise returns the
     * id of the new node.
     */
    private static Identifier created(EditResult result) {
        assertTrue(result.ok(), result.key() + " " + result.args());
        return result.id().orElseThrow();
    }

    @Test
    void editsFollowTheServerRules(@TempDir Path dir) {
        TestWorld world = new TestWorld(dir);
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        // The player joined with no permission level and is not on the allow list.
        assertEquals(EditResult.DENIED, send(world, id -> new EditorPayloads.CreateChapter(id, "Mine",
                Optional.empty())).key(), "a player who is no author is refused");

        // Level 2 makes the player an operator, which is enough to author.
        world.server.getPlayerList().setPermissionLevel(alex.getUUID(), 2);
        // The § code, the padding and the tab are cleaned off, as the next line checks.
        Identifier chapter = created(send(world, id -> new EditorPayloads.CreateChapter(id, "  §cMine\t",
                Optional.empty())));
        assertEquals("Mine", QuestDefinitions.chaptersForServer(world.server).get(chapter).title());
        Identifier a = created(send(world, id -> new EditorPayloads.CreateQuest(id, chapter, "A", LOGS, 0, 0)));
        Identifier b = created(send(world, id -> new EditorPayloads.CreateQuest(id, chapter, "B", LOGS, 2, 0)));
        // The new quest is already in the client's definitions, so the server syncs within the
        // same tick.
        assertTrue(ClientQuestDefinitions.quest(b).isPresent(), "the client sees the new quest");
        // The content rules reject the unknown dimension before anything is stored.
        assertEquals(EditResult.OBJECTIVE_TARGET, send(world, id -> new EditorPayloads.SetObjectives(id, a,
                "[{\"type\":\"neroquests:reach_dimension\",\"dimension\":\"minecraft:the_moon\"}]")).key());
        // B now requires A, so making A require B would close a loop and is refused as a cycle.
        assertTrue(send(world, id -> new EditorPayloads.SetPrerequisites(id, b, List.of(a))).ok());
        assertEquals(EditResult.CYCLE, send(world, id -> new EditorPayloads.SetPrerequisites(id, a, List.of(b))).key());
        // A 65-character title is over the length limit.
        assertEquals(EditResult.TEXT_TOO_LONG, send(world, id -> new EditorPayloads.UpdateQuest(id, a,
                "x".repeat(65), "", Optional.empty())).key());
        // Gives A a currency reward, which later denies the allow-listed author.
        assertTrue(send(world, id -> new EditorPayloads.SetRewards(id, a,
                "[{\"type\":\"neroquests:currency\",\"amount\":100}]", 0)).ok(), "an operator may pay currency");
        // B now completes on A, so A is referenced and deleting it is refused.
        assertTrue(send(world, id -> new EditorPayloads.SetObjectives(id, b,
                "[{\"type\":\"neroquests:quest_complete\",\"quest\":\"" + a + "\"}]")).ok());
        assertEquals(EditResult.REFERENCED, send(world, id -> new EditorPayloads.DeleteQuest(id, a)).key());

        // An allow-listed player may author, but not touch a quest that pays currency.
        ServerPlayer bea = world.join("Bea");
        // The command adds the second player to the allow list; the tick lets it take effect
        // before that player sends.
        world.command(alex, "/neroquests editor allow Bea");
        world.tick(1);
        // A pays currency, so the allow-listed author may not move it, while B, which pays none,
        // can be moved.
        assertEquals(EditResult.CURRENCY_DENIED, send(world, id -> new EditorPayloads.MoveNode(id, a, 4, 4)).key());
        assertTrue(send(world, id -> new EditorPayloads.MoveNode(id, b, 4, 4)).ok());

        // The operator lock refuses everyone below the highest operators.
        world.command(alex, "/neroquests editor lock");
        // Requests come from the operator again.
        world.client(alex);
        // At level 2 the operator is below the lock threshold; EditGateTest shows level 3 refused
        // and level 4 let through.
        assertEquals(EditResult.DENIED, send(world, id -> new EditorPayloads.DeleteQuest(id, b)).key());
        world.server.getPlayerList().setPermissionLevel(alex.getUUID(), 4);
        assertTrue(send(world, id -> new EditorPayloads.DeleteQuest(id, b)).ok());
        // The deleted quest is gone from the server's definitions.
        assertFalse(QuestDefinitions.questsForServer(world.server).containsKey(b));
        world.stop();
    }

    @Test
    void escrowIsTakenFromTheAuthorAndRefundedOnDelete(@TempDir Path dir) throws Exception {
        TestWorld world = new TestWorld(dir);
        Files.createDirectories(dir.resolve("cfg"));
        // Turns on escrow for custom rewards; the config is loaded before the world opens so the
        // server sees it.
        Files.writeString(dir.resolve("cfg/neroquests.json"), "{\"customRewardsEscrowed\": true}");
        NeroQuestsConfig.load(dir.resolve("cfg"));
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.server.getPlayerList().setPermissionLevel(alex.getUUID(), 2);
        world.tick(1);
        Identifier chapter = created(send(world, id -> new EditorPayloads.CreateChapter(id, "Bakery",
                Optional.empty())));
        Identifier quest = created(send(world, id -> new EditorPayloads.CreateQuest(id, chapter, "Bread", LOGS, 0, 0)));
        String bread = "[{\"type\":\"neroquests:item\",\"item\":\"minecraft:bread\",\"count\":2}]";
        // The last argument is the number of payouts to escrow; the author holds no bread, so
        // nothing can be taken.
        assertEquals(EditResult.ESCROW_MISSING, send(world, id -> new EditorPayloads.SetRewards(id, quest, bread, 3))
                .key());
        alex.getInventory().add(new ItemStack(Items.BREAD, 10));
        assertTrue(send(world, id -> new EditorPayloads.SetRewards(id, quest, bread, 3)).ok());
        // 10 - 3 × 2 = 4: six loaves were moved into escrow.
        assertEquals(4, alex.getInventory().countItem(Items.BREAD), "three payouts of two were deposited");
        // Loot-table rewards have no fixed items to take, so they cannot be escrowed.
        assertEquals(EditResult.ESCROW_LOOT_TABLE, send(world, id -> new EditorPayloads.SetRewards(id, quest,
                "[{\"type\":\"neroquests:loot_table\",\"table\":\"minecraft:chests/simple_dungeon\"}]", 1)).key());

        // A player completing it is paid from the escrow.
        ServerPlayer bea = world.join("Bea");
        // Holding two logs meets the objective; the 20 ticks let the engine notice and pay out.
        bea.getInventory().add(new ItemStack(Items.OAK_LOG, 2));
        world.tick(20);
        // The player received the two loaves from escrow, not from the author.
        assertEquals(2, bea.getInventory().countItem(Items.BREAD));
        // Requests come from the author again.
        world.client(alex);
        assertTrue(send(world, id -> new EditorPayloads.DeleteQuest(id, quest)).ok());
        // Six escrowed minus two paid leaves four, returned to the author: 4 + 4 = 8.
        assertEquals(8, alex.getInventory().countItem(Items.BREAD), "the two copies left are refunded");
        world.stop();
    }

    @Test
    void repeatableQuestsReArmAndTheStoreIsSavedAndBackedUp(@TempDir Path dir) {
        TestWorld world = new TestWorld(dir);
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.server.getPlayerList().setPermissionLevel(alex.getUUID(), 2);
        world.tick(1);
        Identifier chapter = created(send(world, id -> new EditorPayloads.CreateChapter(id, "Daily",
                Optional.empty())));
        Identifier quest = created(send(world, id -> new EditorPayloads.CreateQuest(id, chapter, "Chop", LOGS, 0, 0)));
        // A cooldown of 5 is refused; 60 is accepted, and the completion is later back-dated
        // 61,000 ms, just past it.
        assertEquals(EditResult.COOLDOWN, send(world, id -> new EditorPayloads.SetRepeatable(id, quest, true, 5))
                .key());
        assertTrue(send(world, id -> new EditorPayloads.SetRepeatable(id, quest, true, 60)).ok());
        alex.getInventory().add(new ItemStack(Items.OAK_LOG, 2));
        world.tick(20);
        QuestProgressState state = QuestProgressState.get(world.server);
        QuestProgress done = state.progress(alex.getUUID(), quest).orElseThrow();
        assertTrue(done.isComplete());
        // Rewrites the row as complete, with its completion time 61 s in the past and the counters
        // and fingerprint kept.
        state.putProgress(alex.getUUID(), quest, new QuestProgress(done.counters(), true,
                System.currentTimeMillis() - 61_000L, done.fingerprint(), 0L));
        // Without clearing, the held logs would complete the re-armed quest again during the next
        // ticks.
        alex.getInventory().clearContent();
        world.tick(20);
        assertFalse(state.progress(alex.getUUID(), quest).orElseThrow().isComplete(), "re-armed after the cooldown");

        // The restart reloads the custom quest store from disk, so the flag seen afterwards was
        // saved.
        world.restart();
        assertTrue(CustomQuestState.get(world.server).quest(quest).orElseThrow().repeatable());
        world.stop();
    }
}
