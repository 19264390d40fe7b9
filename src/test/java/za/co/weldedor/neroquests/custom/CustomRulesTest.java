/*
 * Checks the validation applied to quests in the custom namespace, in two layers.
 * CustomRules.violation looks at a Quest on its own against CustomLimits.DEFAULTS and returns an
 * Optional message. CustomRules.referencesCustom checks that a pack quest does not point at custom
 * content. CustomContentRules then checks objective targets and rewards against a ContentLookup
 * backed by a running test world. The helpers build quests that are valid in every other field, so
 * each assertion breaks exactly one rule. Messages are matched by substring or prefix, so only
 * their key words are fixed by these tests.
 */
package za.co.weldedor.neroquests.custom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.objective.CustomEventObjective;
import za.co.weldedor.neroquests.quest.objective.EconomyObjective;
import za.co.weldedor.neroquests.quest.objective.EntityTarget;
import za.co.weldedor.neroquests.quest.objective.ItemTarget;
import za.co.weldedor.neroquests.quest.objective.KillEntityObjective;
import za.co.weldedor.neroquests.quest.objective.ManualObjective;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;
import za.co.weldedor.neroquests.quest.objective.ReachDimensionObjective;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.ItemReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;
import za.co.weldedor.neroquests.quest.reward.ModHookReward;
import za.co.weldedor.neroquests.quest.reward.XpReward;

class CustomRulesTest {
    /**
     * The quest under test, and also the custom quest that the pack quests at the end refer to.
     */
    private static final Identifier CUSTOM = Identifier.parse("custom:abcdefgh/ijklmnop");
    private static final ObjectiveSpec MANUAL = new ManualObjective("Say hello");
    private static final CustomLimits LIMITS = CustomLimits.DEFAULTS;

    /**
     * Fills in an empty description, the default icon and no prerequisites, so a refusal can only
     * come from the arguments passed.
     */
    private static Quest quest(Identifier id, String title, List<ObjectiveSpec> objectives, List<RewardSpec> rewards,
            QuestScope scope, Optional<Identifier> gate) {
        return new Quest(id, title, "", Quest.DEFAULT_ICON, List.of(), objectives, rewards, scope, gate);
    }

    /**
     * Uses a valid title, player scope and no gate, so only the objectives and rewards decide the
     * result.
     */
    private static Optional<String> violation(List<ObjectiveSpec> objectives, List<RewardSpec> rewards) {
        return CustomRules.violation(quest(CUSTOM, "Fine", objectives, rewards, QuestScope.PLAYER, Optional.empty()),
                LIMITS);
    }

    /**
     * Builds an ItemTarget by item id with no tag; the last reward check only takes its item back
     * out.
     */
    private static ItemTarget item(String id) {
        return new ItemTarget(Optional.of(Identifier.parse(id)), Optional.empty());
    }

    @Test
    void customQuestsAreHeldToTheirRules() {
        // A manual objective with a small XP reward passes; every case after this breaks one rule
        // of that baseline.
        assertEquals(Optional.empty(), violation(List.of(MANUAL), List.of(new XpReward(10))));
        // Server scope is refused for custom quests, and the message names player-scope.
        assertTrue(CustomRules.violation(quest(CUSTOM, "Fine", List.of(MANUAL), List.of(), QuestScope.SERVER,
                Optional.empty()), LIMITS).orElseThrow().contains("player-scope"));
        // Any visible gate is refused, whatever identifier it points at.
        assertTrue(CustomRules.violation(quest(CUSTOM, "Fine", List.of(MANUAL), List.of(), QuestScope.PLAYER,
                Optional.of(Identifier.parse("x:gate"))), LIMITS).orElseThrow().contains("visible_gate"));
        // A title carrying a § formatting code is refused, and so is a title of only spaces; both
        // messages start with "title".
        assertTrue(CustomRules.violation(quest(CUSTOM, "§cRed", List.of(MANUAL), List.of(), QuestScope.PLAYER,
                Optional.empty()), LIMITS).orElseThrow().startsWith("title"));
        assertTrue(CustomRules.violation(quest(CUSTOM, "   ", List.of(MANUAL), List.of(), QuestScope.PLAYER,
                Optional.empty()), LIMITS).orElseThrow().startsWith("title"));
        // An empty objective list gives exactly this message, not just one that contains it.
        assertTrue(violation(List.of(), List.of()).orElseThrow().equals("no objectives"));
        assertTrue(violation(List.of(new EconomyObjective(EconomyObjective.Event.SOLD, Optional.empty(),
                Optional.empty(), 5)), List.of()).orElseThrow().contains("not available to custom quests"));
        // A kill count of 2,000,000 is above the allowed range.
        assertTrue(violation(List.of(new KillEntityObjective(new EntityTarget(Optional.of(
                Identifier.parse("minecraft:zombie")), Optional.empty()), 2_000_000)), List.of())
                .orElseThrow().contains("count must be"));
        // A manual label of 65 characters is refused as too long.
        assertTrue(violation(List.of(new ManualObjective("x".repeat(65))), List.of()).orElseThrow()
                .contains("manual label"));
        // An event scope that contains spaces is refused.
        assertTrue(violation(List.of(new CustomEventObjective(Identifier.parse("a:b"), 1, Optional.of("no spaces"))),
                List.of()).orElseThrow().contains("event_scope"));
        // Ten rewards is one more than the limit of 9 named in the message.
        assertTrue(violation(List.of(MANUAL), java.util.Collections.nCopies(10, new XpReward(1))).orElseThrow()
                .contains("more than 9 rewards"));
        assertTrue(violation(List.of(MANUAL), List.of(new ModHookReward(Identifier.parse("a:hook/b")))).orElseThrow()
                .contains("not available to custom quests"));
        // 65 stone is one more than a full stack of 64.
        assertTrue(violation(List.of(MANUAL), List.of(new ItemReward(Identifier.parse("minecraft:stone"), 65)))
                .orElseThrow().contains("at most one stack"));
        // Each 300 XP reward alone is under 500, so this refusal shows that experience is totalled
        // across all rewards (300 + 300 = 600).
        assertTrue(violation(List.of(MANUAL), List.of(new XpReward(300), new XpReward(300))).orElseThrow()
                .contains("more than 500 experience"));

        // A pack quest that lists the custom quest as a prerequisite is reported as a dependency
        // on custom content.
        Quest pack = new Quest(Identifier.parse("pack:demo/a"), "t", "", Quest.DEFAULT_ICON, List.of(CUSTOM),
                List.of(MANUAL), List.of(), QuestScope.PLAYER, Optional.empty());
        assertTrue(CustomRules.referencesCustom(pack).orElseThrow().contains("may not depend"));
        // A quest_complete objective that targets the custom quest also counts as a reference.
        Quest completes = new Quest(Identifier.parse("pack:demo/b"), "t", "", Quest.DEFAULT_ICON, List.of(),
                List.of(new QuestCompleteObjective(CUSTOM)), List.of(), QuestScope.PLAYER, Optional.empty());
        assertTrue(CustomRules.referencesCustom(completes).isPresent());
    }

    @Test
    void referencedContentMustExistInTheWorld(@TempDir Path dir) {
        TestWorld world = new TestWorld(dir);
        // The lookup reads dimensions, tags, items, loot tables and currencies from the opened
        // server, so "exists" means exists in this world.
        ContentLookup lookup = new ServerContentLookup(world.open());
        assertEquals(Optional.empty(), CustomContentRules.objectives(List.of(MANUAL,
                new ReachDimensionObjective(Identifier.parse("minecraft:the_nether"))), lookup));
        // The error carries the 1-based position of the failing objective ("2") and the identifier
        // that did not resolve.
        assertEquals(EditResult.error(EditResult.OBJECTIVE_TARGET, "2", "minecraft:the_moon"),
                CustomContentRules.objectives(List.of(MANUAL,
                        new ReachDimensionObjective(Identifier.parse("minecraft:the_moon"))), lookup).orElseThrow());
        // A tag target is reported with a leading #, which tells it apart from an entity id.
        assertEquals(EditResult.error(EditResult.OBJECTIVE_TARGET, "1", "#minecraft:fliers"),
                CustomContentRules.objectives(List.of(new KillEntityObjective(new EntityTarget(Optional.empty(),
                        Optional.of(Identifier.parse("minecraft:fliers"))), 1)), lookup).orElseThrow());
        // Ender pearls stack to 16, so 17 is refused with "16" as the argument; the limit is the
        // item's own stack size, not 64.
        assertEquals(EditResult.error(EditResult.REWARD_STACK, "1", "16"), CustomContentRules.rewards(List.of(
                new ItemReward(Identifier.parse("minecraft:ender_pearl"), 17)), lookup).orElseThrow());
        // The XP reward passes and the unknown item fails; only the key is compared, so the
        // arguments are not pinned down here.
        assertEquals(EditResult.REWARD_ITEM, CustomContentRules.rewards(List.of(new XpReward(1),
                new ItemReward(Identifier.parse("minecraft:unobtainium"), 1)), lookup).orElseThrow().key());
        assertEquals(EditResult.REWARD_LOOT_TABLE, CustomContentRules.rewards(List.of(
                new LootTableReward(Identifier.parse("minecraft:chests/nowhere"))), lookup).orElseThrow().key());
        // A currency reward whose third argument is true is refused by type, with "once_per_world"
        // as its argument.
        assertEquals(EditResult.error(EditResult.REWARD_TYPE, "1", "once_per_world"), CustomContentRules.rewards(
                List.of(new CurrencyReward(CurrencyReward.DEFAULT_CURRENCY, 5, true)), lookup).orElseThrow());
        // With the third argument false, an unknown currency id is refused instead.
        assertEquals(EditResult.REWARD_CURRENCY, CustomContentRules.rewards(List.of(
                new CurrencyReward(Identifier.parse("pack:coins"), 5, false)), lookup).orElseThrow().key());
        // A full stack of bread and a loot table that exists together pass.
        assertEquals(Optional.empty(), CustomContentRules.rewards(List.of(new ItemReward(item("minecraft:bread")
                .item().orElseThrow(), 64), new LootTableReward(Identifier.parse("minecraft:chests/simple_dungeon"))),
                lookup));
        world.stop();
    }
}
