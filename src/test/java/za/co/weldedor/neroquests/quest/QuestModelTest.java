/*
 * Tests the quest data model without a running server. It decodes quest JSON through
 * Quest.DATA_CODEC and decodeStrict and round-trips each listed objective and reward type. It
 * checks that unknown types become placeholders, that bad fields refuse the quest with a readable
 * error, and that a quest's state follows from completion sets, progress and a gate check. It also
 * tests loading the config file. decode passes every error to the given list and returns null when
 * the quest is refused.
 */
package za.co.weldedor.neroquests.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.data.QuestProgress;
import za.co.weldedor.neroquests.quest.objective.UnknownObjective;
import za.co.weldedor.neroquests.quest.reward.UnknownReward;

class QuestModelTest {
    /**
     * One quest that uses ten objective types and five reward types together with their optional
     * fields. A codec that loses or renames a field shows up as a JSON mismatch.
     */
    private static final String EVERY_TYPE = """
            {"title":"quest.pack.demo.all.title","description":"quest.pack.demo.all.desc",
             "icon":"minecraft:diamond","prerequisites":["pack:demo/first"],
             "objectives":[
              {"type":"neroquests:collect_item","item":"minecraft:oak_log","count":16,"consume":true},
              {"type":"neroquests:craft_item","tag":"minecraft:planks","count":4},
              {"type":"neroquests:kill_entity","entity":"minecraft:zombie","count":3},
              {"type":"neroquests:reach_dimension","dimension":"minecraft:the_nether"},
              {"type":"neroquests:visit_structure","tag":"minecraft:village"},
              {"type":"neroquests:gate_open","gate":"pack:hook/bridge"},
              {"type":"neroquests:quest_complete","quest":"pack:demo/first"},
              {"type":"neroquests:custom_event","channel":"pack:bell","count":2,"event_scope":"north"},
              {"type":"neroquests:economy","event":"sold","item":"minecraft:wheat","count":64},
              {"type":"neroquests:manual","label":"Show the mayor"}],
             "rewards":[
              {"type":"neroquests:item","item":"minecraft:bread","count":3},
              {"type":"neroquests:xp","amount":50},
              {"type":"neroquests:currency","currency":"pack:coins","amount":25,"once_per_world":true},
              {"type":"neroquests:loot_table","table":"minecraft:chests/simple_dungeon"},
              {"type":"neroquests:mod_hook","gate":"pack:hook/bridge"}],
             "scope":"server","visible_gate":"pack:hook/seen"}""";

    private static Quest.Data decode(String json, List<String> errors) {
        return QuestDefinitions.decodeStrict(Quest.DATA_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)),
                errors::add).orElse(null);
    }

    @Test
    void everyObjectiveAndRewardTypeRoundTripsUnchanged() {
        Quest.Data data = decode(EVERY_TYPE, new ArrayList<>());
        assertEquals(10, data.objectives().size());
        assertTrue(data.objectives().stream().noneMatch(UnknownObjective.class::isInstance));
        assertTrue(data.rewards().stream().noneMatch(UnknownReward.class::isInstance));
        // The output is compared with the input as parsed JSON trees, so formatting does not
        // matter but every field and value must survive.
        JsonElement back = Quest.DATA_CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow();
        assertEquals(JsonParser.parseString(EVERY_TYPE), back);
    }

    @Test
    void unknownTypesDecodeToPlaceholdersThatKeepTheirIds() {
        String json = """
                {"title":"t","objectives":[{"type":"othermod:dance","moves":3}],
                 "rewards":[{"type":"othermod:cake","slices":8}]}""";
        Quest.Data data = decode(json, new ArrayList<>());
        Identifier dance = Identifier.parse("othermod:dance");
        assertEquals(List.of(new UnknownObjective(dance)), data.objectives());
        assertEquals(List.of(new UnknownReward(Identifier.parse("othermod:cake"))), data.rewards());
        // A placeholder keeps only its type id, so extra fields such as moves and slices are gone
        // when it is encoded back.
        assertEquals(JsonParser.parseString("{\"title\":\"t\",\"objectives\":[{\"type\":\"othermod:dance\"}],"
                + "\"rewards\":[{\"type\":\"othermod:cake\"}]}"),
                Quest.DATA_CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow());
    }

    @Test
    void aBadFieldIsReportedAndTheQuestRefused() {
        List<String> errors = new ArrayList<>();
        // A count of 0 is outside the allowed range, and this one bad objective refuses the whole
        // quest even though the second objective is valid.
        assertEquals(null, decode("""
                {"title":"t","objectives":[{"type":"neroquests:kill_entity","entity":"minecraft:zombie","count":0},
                 {"type":"neroquests:manual","label":"ok"}]}""", errors));
        assertTrue(errors.get(0).contains("count") && errors.get(0).contains("outside of range"), errors.get(0));
        errors.clear();
        // Without the required title key the quest is refused.
        assertEquals(null, decode("{\"objectives\":[]}", errors));
        assertTrue(errors.get(0).contains("No key title"), errors.get(0));
        // errors is not cleared before this call, so the missing-title message stays at index 0
        // and the scope message lands at index 1.
        assertEquals(null, decode("{\"title\":\"t\",\"objectives\":[],\"scope\":\"team\"}", errors));
        assertTrue(errors.get(1).contains("Unknown quest scope 'team'"), errors.get(1));
    }

    @Test
    void stateOfGivesEachOfTheFourStates() {
        Identifier first = Identifier.parse("pack:demo/first");
        Identifier second = Identifier.parse("pack:demo/second");
        Identifier shared = Identifier.parse("pack:demo/shared");
        // a has no prerequisites. b needs both first and shared. s is server-scoped and has a
        // gate.
        Quest a = quest(first, List.of(), QuestScope.PLAYER, Optional.empty());
        Quest b = quest(second, List.of(first, shared), QuestScope.PLAYER, Optional.empty());
        Quest s = quest(shared, List.of(), QuestScope.SERVER, Optional.of(Identifier.parse("pack:gate")));
        Map<Identifier, Quest> all = Map.of(first, a, second, b, shared, s);
        QuestProgress none = QuestProgress.EMPTY;
        // A counter of 1 on objective 0 is enough to count as in progress.
        QuestProgress started = QuestProgress.EMPTY.withCounter(0, 1);

        // The two sets are the player's completed quests, then the server's. The lambda decides
        // whether a gate is open.
        assertEquals(QuestStates.State.AVAILABLE, QuestStates.stateOf(a, all, Set.of(), Set.of(), none, g -> true));
        assertEquals(QuestStates.State.IN_PROGRESS, QuestStates.stateOf(a, all, Set.of(), Set.of(), started, g -> true));
        assertEquals(QuestStates.State.COMPLETED, QuestStates.stateOf(a, all, Set.of(first), Set.of(), none, g -> true));
        // A prerequisite counts in its own scope: the server quest only in the server's set.
        assertEquals(QuestStates.State.LOCKED, QuestStates.stateOf(b, all, Set.of(first, shared), Set.of(), none,
                g -> true));
        // With first in the player set and shared in the server set, each prerequisite is counted
        // in its own scope, so b is available.
        assertEquals(QuestStates.State.AVAILABLE, QuestStates.stateOf(b, all, Set.of(first), Set.of(shared), none,
                g -> true));
        // Hidden behind a closed gate is locked, even when complete for someone else.
        assertEquals(QuestStates.State.LOCKED, QuestStates.stateOf(s, all, Set.of(), Set.of(), started, g -> false));
        // With a closed gate, started progress on s is LOCKED, but s is COMPLETED once it is in
        // the server set.
        assertEquals(QuestStates.State.COMPLETED, QuestStates.stateOf(s, all, Set.of(), Set.of(shared), none,
                g -> false));
        // isAvailable takes a set as its fifth argument instead of the gate predicate. b, which
        // has no gate, is available with that set empty.
        assertTrue(QuestStates.isAvailable(b, all, Set.of(first), Set.of(shared), Set.of()));
    }

    /**
     * Builds a quest with one manual objective, no rewards and the default icon, so only
     * prerequisites, scope and gate vary.
     */
    private static Quest quest(Identifier id, List<Identifier> prerequisites, QuestScope scope,
            Optional<Identifier> gate) {
        return new Quest(id, "t", "", Quest.DEFAULT_ICON, prerequisites,
                List.of(new za.co.weldedor.neroquests.quest.objective.ManualObjective("x")), List.of(), scope, gate);
    }

    @Test
    void theConfigFileIsWrittenWithDefaultsAndReadBack(@TempDir Path dir) throws Exception {
        // Loading from a directory without the file writes it with its defaults, retentionDays 30
        // among them.
        NeroQuestsConfig.load(dir);
        Path file = dir.resolve(NeroQuestsConfig.FILE_NAME);
        assertEquals(30, JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .get("retentionDays").getAsInt());
        // customChapterMax -5 is out of range, so load keeps the default 20. Settings missing from
        // the file are written back into it.
        Files.writeString(file, "{\"retentionDays\": 7, \"customChapterMax\": -5, \"questUnlockToasts\": false}");
        NeroQuestsConfig.load(dir);
        assertEquals(7, NeroQuestsConfig.RETENTION_DAYS.get());
        assertEquals(20, NeroQuestsConfig.CUSTOM_CHAPTER_MAX.get(), "out of range falls back to the default");
        assertEquals(false, NeroQuestsConfig.QUEST_UNLOCK_TOASTS.get());
        assertTrue(Files.readString(file).contains("dailyContractsPerDay"), "missing settings are written back");
        // An empty object must load without throwing; this last load has no assertion.
        Files.writeString(file, "{}");
        NeroQuestsConfig.load(dir);
    }
}
