/*
 * Runs each /neroquests admin command as a player through the command dispatcher and checks the
 * saved state it leaves. It then checks that AdminActions counted each kind, that the count starts
 * over when the server stops, and that a spoiled custom quest store is read back from its backup
 * on the next open. copy moves an exported custom folder into the world's datapacks so that it can
 * be imported.
 */
package za.co.weldedor.neroquests.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroquests.SamplePack;
import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.custom.CustomQuestState;
import za.co.weldedor.neroquests.custom.CustomQuests;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.quest.objective.ManualObjective;

class QuestCommandsTest {

    /**
     * Files.walk lists a directory before its contents, so each folder is created before files are
     * copied into it; Files.copy fails if a target file already exists, so the destination must be
     * new.
     */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.toList()) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
    }

    @Test
    void everyAdminCommandWorksAndIsTallied(@TempDir Path dir) throws Exception {
        TestWorld world = SamplePack.write(new TestWorld(dir));
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        // Without permission the command is not offered, so the first chat line is the
        // unknown-command reply; level 2 is granted just after.
        assertTrue(world.command(alex, "/neroquests grant Alex neroquests:start/hunt").get(0)
                .startsWith("Unknown command"), "only operators");
        world.server.getPlayerList().setPermissionLevel(alex.getUUID(), 2);
        QuestProgressState state = QuestProgressState.get(world.server);
        Identifier hunt = Identifier.parse("neroquests:start/hunt");

        world.command(alex, "/neroquests grant Alex neroquests:start/hunt");
        assertTrue(state.completedQuests(alex.getUUID()).contains(hunt));
        assertTrue(world.command(alex, "/neroquests grant Alex neroquests:nowhere").get(0).contains("nowhere"));
        world.command(alex, "/neroquests revoke Alex neroquests:start/hunt");
        // A plain revoke removes the completion but keeps the rewarded mark; revoke with repay
        // also clears that mark.
        assertTrue(state.wasRewarded(alex.getUUID(), hunt) && !state.completedQuests(alex.getUUID()).contains(hunt));
        world.command(alex, "/neroquests grant Alex neroquests:start/hunt");
        world.command(alex, "/neroquests revoke Alex neroquests:start/hunt repay");
        assertTrue(!state.wasRewarded(alex.getUUID(), hunt));
        world.command(alex, "/neroquests complete Alex town:square/mayor");
        assertTrue(state.completedQuests(alex.getUUID()).contains(Identifier.parse("town:square/mayor")));
        world.command(alex, "/neroquests export Alex");
        // Export writes one file per player, named by UUID, under neroquests_exports in the world
        // folder.
        assertTrue(Files.readString(dir.resolve("neroquests_exports/player-" + alex.getUUID() + ".json"))
                .contains("town:square/mayor"));
        world.command(alex, "/neroquests reset Alex");
        assertEquals(0, state.playerProgress(alex.getUUID()).size());

        world.command(alex, "/neroquests editor allow Alex");
        world.command(alex, "/neroquests editor deny Alex");
        world.command(alex, "/neroquests editor lock");
        world.command(alex, "/neroquests editor unlock");
        CustomQuestState custom = CustomQuestState.get(world.server);
        // Allow then deny, lock then unlock: the final state is neither allowed nor locked.
        assertTrue(!custom.isAllowed(alex.getUUID()) && !custom.isLocked());

        // The custom store's round trip: export, import it back as new content, delete.
        CustomQuests.Actor admin = CustomQuests.Actor.admin(world.server, null);
        // The store starts with this one chapter, which holds one manual quest.
        Identifier chapter = CustomQuests.createChapter(admin, "Trades", null).id().orElseThrow();
        CustomQuests.createQuest(admin, chapter, "Haggle", List.of(new ManualObjective("Haggle")), 0, 0);
        world.command(alex, "/neroquests custom export");
        Path exported;
        try (Stream<Path> folders = Files.list(dir.resolve("neroquests_exports"))) {
            // The custom export is the only directory under neroquests_exports, because the player
            // export is a file.
            exported = folders.filter(Files::isDirectory).findFirst().orElseThrow();
        }
        copy(exported, dir.resolve("datapacks/trades"));
        // Without apply the import only checks the pack: it reports one chapter and one quest, and
        // the store still has one chapter.
        List<String> dry = world.command(alex, "/neroquests custom import trades");
        assertTrue(dry.get(dry.size() - 1).startsWith("Check passed: 1 chapters and 1 quests"), dry.toString());
        assertEquals(1, custom.chapters().size(), "a dry run changes nothing");
        world.command(alex, "/neroquests custom import trades apply");
        assertEquals(2, custom.chapters().size());
        // Applying the import leaves a backup of the store. Delete then removes the original
        // chapter, so the imported copy is the single chapter that reload reports.
        assertTrue(Files.isRegularFile(dir.resolve("data/neroquests_backups/neroquests_custom_quests.json")));
        world.command(alex, "/neroquests custom delete " + chapter);
        assertEquals(1, custom.chapters().size());
        List<String> check = world.command(alex, "/neroquests reload");
        assertTrue(check.stream().anyMatch(line -> line.contains("1/20 chapters")), check.toString());

        for (AdminActions.Kind kind : List.of(AdminActions.Kind.GRANT, AdminActions.Kind.REVOKE,
                AdminActions.Kind.REVOKE_REPAY, AdminActions.Kind.RESET_PLAYER, AdminActions.Kind.EXPORT,
                AdminActions.Kind.MANUAL_COMPLETE, AdminActions.Kind.EDITOR_ALLOW, AdminActions.Kind.EDITOR_DENY,
                AdminActions.Kind.EDITOR_LOCK, AdminActions.Kind.EDITOR_UNLOCK, AdminActions.Kind.CUSTOM_EXPORT,
                AdminActions.Kind.CUSTOM_IMPORT, AdminActions.Kind.CUSTOM_DELETE)) {
            // Every listed kind must have been counted at least once by the commands run above.
            assertTrue(AdminActions.count(kind) > 0, kind.name());
        }
        world.stop();
        assertEquals(0, AdminActions.count(AdminActions.Kind.GRANT), "a stopped server starts its tally anew");

        // A spoiled custom store is restored from the backup taken before the delete.
        Files.writeString(dir.resolve("data/neroquests/custom_quests.json"), "{spoiled");
        world.open();
        assertEquals(2, CustomQuestState.get(world.server).chapters().size());
        world.stop();
    }
}
