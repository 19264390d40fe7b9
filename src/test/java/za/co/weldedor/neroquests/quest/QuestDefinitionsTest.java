/*
 * Loads quest and chapter JSON from data packs in a temporary test world and checks what
 * QuestDefinitions keeps, drops and reports. The quest and chapter helpers build file text, and
 * the pack paths name ids: namespace/neroquests/quests/path.json defines namespace:path, and
 * chapters work the same way. One test loads two packs and checks source, chapter membership and
 * the dropped list. It then rewrites a file and reloads. The other builds broken quests on purpose
 * and checks each one's issue text.
 */
package za.co.weldedor.neroquests.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroquests.TestWorld;

class QuestDefinitionsTest {
    /**
     * A manual objective with only a label, used wherever a test needs an objective that loads
     * without issue.
     */
    static final String MANUAL = "{\"type\":\"neroquests:manual\",\"label\":\"Talk\"}";

    /**
     * Builds the JSON by plain concatenation, so prerequisites must arrive already quoted and
     * comma-joined, and an empty string gives an empty list.
     */
    static String quest(String title, String prerequisites, String objective) {
        return "{\"title\":\"" + title + "\",\"prerequisites\":[" + prerequisites + "],\"objectives\":[" + objective
                + "]}";
    }

    /**
     * Each entry's x is its index in the arguments. Only the first entry goes without a leading
     * comma.
     */
    static String chapter(String... quests) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < quests.length; i++) {
            entries.append(i == 0 ? "" : ",").append("{\"quest\":\"").append(quests[i]).append("\",\"x\":").append(i)
                    .append('}');
        }
        return "{\"title\":\"Chapter\",\"quests\":[" + entries + "]}";
    }

    /**
     * Collects the ids of issues with severity DROPPED and ignores issues of any other severity.
     */
    private static Set<Identifier> dropped(MinecraftServer server) {
        Set<Identifier> out = new java.util.HashSet<>();
        QuestDefinitions.issuesForServer(server).stream()
                .filter(issue -> issue.severity() == QuestDefinitions.ValidationIssue.Severity.DROPPED)
                .forEach(issue -> out.add(issue.id()));
        return out;
    }

    @Test
    void twoDataPacksLoadAndABadQuestIsDropped(@TempDir Path dir) {
        // wheat in pack extra depends on hello in pack core, so a prerequisite resolves across
        // packs. broken has a kill_entity objective that names neither entity nor tag.
        TestWorld world = new TestWorld(dir)
                .pack("core", "neroquests/neroquests/chapters/start.json", chapter("neroquests:start/hello"))
                .pack("core", "neroquests/neroquests/quests/start/hello.json", quest("Hello", "", MANUAL))
                .pack("extra", "town/neroquests/chapters/farm.json", chapter("town:farm/wheat", "town:farm/broken"))
                .pack("extra", "town/neroquests/quests/farm/wheat.json",
                        quest("Wheat", "\"neroquests:start/hello\"",
                                "{\"type\":\"neroquests:collect_item\",\"item\":\"minecraft:wheat\",\"count\":8}"))
                .pack("extra", "town/neroquests/quests/farm/broken.json",
                        quest("Broken", "", "{\"type\":\"neroquests:kill_entity\",\"count\":2}"));
        MinecraftServer server = world.open();
        Map<Identifier, Quest> quests = QuestDefinitions.questsForServer(server);
        assertEquals(Set.of(Identifier.parse("neroquests:start/hello"), Identifier.parse("town:farm/wheat")),
                quests.keySet());
        // hello, in the neroquests namespace from pack core, is SPINE. wheat, in town from pack
        // extra, is PACK.
        assertEquals(QuestSource.SPINE, quests.get(Identifier.parse("neroquests:start/hello")).source());
        assertEquals(QuestSource.PACK, quests.get(Identifier.parse("town:farm/wheat")).source());
        // The chapter file lists wheat and broken, but the loaded chapter keeps only wheat because
        // broken was dropped.
        assertEquals(List.of(Identifier.parse("town:farm/wheat")), QuestDefinitions.chaptersForServer(server)
                .get(Identifier.parse("town:farm")).quests().stream().map(Chapter.Entry::quest).toList());
        assertEquals(Set.of(Identifier.parse("town:farm/broken")), dropped(server));
        assertTrue(QuestDefinitions.issuesForServer(server).stream().anyMatch(issue -> issue.detail()
                .contains("an entity target takes exactly one of 'entity' or 'tag'")));
        assertEquals(Identifier.parse("town:farm"), QuestDefinitions.chapterOf(Identifier.parse("town:farm/wheat"))
                .orElseThrow());

        // A reload reads the packs again and bumps the generation.
        int generation = QuestDefinitions.generation();
        // Replacing broken with a valid quest and reloading takes the quest count from 2 to 3.
        world.pack("extra", "town/neroquests/quests/farm/broken.json", quest("Mended", "", MANUAL));
        server.reloadResources();
        assertEquals(3, QuestDefinitions.questsForServer(server).size());
        assertTrue(QuestDefinitions.generation() > generation);
        world.stop();
    }

    @Test
    void theLoaderDropsWhatCannotWorkAndWhatDependsOnIt(@TempDir Path dir) {
        // Only a is meant to survive. b names an undefined quest, and c depends on b. d and e
        // refer to each other. f names a structure that does not exist. g sits under quests/lost,
        // for which no chapter file exists.
        TestWorld world = new TestWorld(dir)
                .pack("p", "lore/neroquests/chapters/one.json", chapter("lore:one/a", "lore:one/b", "lore:one/c",
                        "lore:one/d", "lore:one/e", "lore:one/f"))
                .pack("p", "lore/neroquests/quests/one/a.json", quest("A", "", MANUAL))
                .pack("p", "lore/neroquests/quests/one/b.json", quest("B", "\"lore:one/ghost\"", MANUAL))
                .pack("p", "lore/neroquests/quests/one/c.json", quest("C", "\"lore:one/b\"", MANUAL))
                .pack("p", "lore/neroquests/quests/one/d.json", quest("D", "\"lore:one/e\"", MANUAL))
                .pack("p", "lore/neroquests/quests/one/e.json", quest("E", "", "{\"type\":\"neroquests:quest_complete\","
                        + "\"quest\":\"lore:one/d\"}"))
                .pack("p", "lore/neroquests/quests/one/f.json", quest("F", "\"lore:one/a\"",
                        "{\"type\":\"neroquests:visit_structure\",\"structure\":\"minecraft:moon_base\"}"))
                .pack("p", "lore/neroquests/quests/lost/g.json", quest("G", "", MANUAL));
        MinecraftServer server = world.open();
        assertEquals(Set.of(Identifier.parse("lore:one/a")), QuestDefinitions.questsForServer(server).keySet());
        Map<Identifier, String> why = new java.util.HashMap<>();
        QuestDefinitions.issuesForServer(server).forEach(issue -> why.put(issue.id(), issue.detail()));
        assertEquals("prerequisite lore:one/ghost is not defined", why.get(Identifier.parse("lore:one/b")));
        // b is defined in the pack but was dropped, and c reports it exactly as if it had never
        // been defined.
        assertEquals("prerequisite lore:one/b is not defined", why.get(Identifier.parse("lore:one/c")));
        // e points at d only through a quest_complete objective, not a prerequisite. That link
        // still closes the cycle d to e to d, so both quests are dropped.
        assertEquals("its prerequisites form a cycle", why.get(Identifier.parse("lore:one/d")));
        assertEquals("its prerequisites form a cycle", why.get(Identifier.parse("lore:one/e")));
        // f's prerequisite a is valid, so f is dropped only because the structure id in its
        // objective is unknown.
        assertTrue(why.get(Identifier.parse("lore:one/f")).contains("unknown structure minecraft:moon_base"));
        // g's chapter comes from its path, lore:lost, and no chapter file defines that id.
        assertEquals("its chapter lore:lost is not defined", why.get(Identifier.parse("lore:lost/g")));
        world.stop();
    }
}
