/*
 * Checks the editor's pure helpers without a world. EditorForms must write objective JSON that the
 * server codec decodes back to the same draft, refuse out-of-range drafts, and split durations
 * into larger units. ChapterOrder must sort chapters by source and reorder them by swapping or
 * pushing order values.
 */
package za.co.weldedor.neroquests.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.QuestSource;

class EditorFormsTest {

    @Test
    void formsWriteWhatTheServerDecodesAndReadItBack() {
        EditorForms.ObjectiveDraft draft = new EditorForms.ObjectiveDraft(EditorForms.ObjectiveKind.COLLECT_ITEM,
                "#minecraft:logs", 5, true);
        // Round trip: the draft becomes JSON, ObjectiveSpec.CODEC parses it, and draftOf must give
        // back an equal draft.
        ObjectiveSpec decoded = ObjectiveSpec.CODEC.parse(JsonOps.INSTANCE,
                EditorForms.objectiveJson(draft).orElseThrow()).getOrThrow();
        assertEquals(Optional.of(draft), EditorForms.draftOf(decoded));
        assertEquals(Optional.empty(), EditorForms.objectiveJson(draft.withCount(0)));
        assertEquals(Optional.empty(), EditorForms.objectiveJson(new EditorForms.ObjectiveDraft(
                EditorForms.ObjectiveKind.REACH_DIMENSION, "#minecraft:dims", 1, false)), "no tags for dimensions");
        assertEquals(Optional.empty(), EditorForms.rewardJson(new EditorForms.RewardDraft(
                EditorForms.RewardKind.ITEM, "minecraft:bread", 65)), "an item reward is one stack at most");
        // 86400 + 7200 + 180 + 59 seconds is one day, two hours and three minutes, and the
        // leftover 59 seconds do not show in the result.
        assertEquals(List.of(1L, 2L, 3L), java.util.Arrays.stream(EditorForms.splitDuration(86400 + 7200 + 180 + 59))
                .boxed().toList());
    }

    @Test
    void chaptersSortBySourceAndMoveBySwappingOrPushing() {
        ChapterOrder.Row spine = new ChapterOrder.Row(Identifier.parse("neroquests:a"), QuestSource.SPINE, 0);
        ChapterOrder.Row pack = new ChapterOrder.Row(Identifier.parse("beta:a"), QuestSource.PACK, 0);
        ChapterOrder.Row first = new ChapterOrder.Row(Identifier.parse("custom:x"), QuestSource.CUSTOM, 2);
        ChapterOrder.Row second = new ChapterOrder.Row(Identifier.parse("custom:y"), QuestSource.CUSTOM, 5);
        ChapterOrder.Row same = new ChapterOrder.Row(Identifier.parse("custom:z"), QuestSource.CUSTOM, 5);
        assertEquals(List.of(spine, pack, first, second), ChapterOrder.sort(List.of(second, first, pack, spine),
                row -> row));
        // Moving the second row up swaps the two order values: second takes 2 and first takes 5.
        assertEquals(List.of(new ChapterOrder.Change(second.id(), 2), new ChapterOrder.Change(first.id(), 5)),
                ChapterOrder.move(List.of(first, second), 1, -1));
        // With equal order values there is nothing to swap, so the moved row is pushed to 4, one
        // below its neighbour's 5, and only it changes.
        assertEquals(List.of(new ChapterOrder.Change(same.id(), 4)), ChapterOrder.move(List.of(second, same), 1, -1));
        // Moving the first row up, or the only row down, has no neighbour, so no changes come
        // back.
        assertEquals(List.of(), ChapterOrder.move(List.of(first, second), 0, -1));
        assertTrue(ChapterOrder.move(List.of(first), 0, 1).isEmpty());
    }
}
