package za.co.weldedor.neroquests.progression;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.engine.CompletionSignals;

/**
 * The progression milestones quest play reaches, kept as NeroLandCore gates so other mods can
 * require them: {@code neroquests:milestone/chapter/<namespace>/<chapter>} once a chapter is
 * complete, and {@code neroquests:milestone/first_contract} after the first daily contract. A gate,
 * once open, stays open.
 */
public final class QuestMilestones {
    public static final Identifier FIRST_CONTRACT = Identifier.fromNamespaceAndPath("neroquests",
            "milestone/first_contract");

    private QuestMilestones() {
    }

    /** The milestones a player's completions have reached. */
    public static Set<Identifier> reached(Map<Identifier, Chapter> chapters, Map<Identifier, Quest> quests,
            Set<Identifier> playerCompleted, Set<Identifier> serverCompleted) {
        Set<Identifier> out = new LinkedHashSet<>();
        for (Chapter chapter : chapters.values()) {
            if (CompletionSignals.chapterComplete(chapter, quests, playerCompleted, serverCompleted)) {
                out.add(chapterMilestone(chapter.id()));
            }
        }
        return out;
    }

    public static Identifier chapterMilestone(Identifier chapter) {
        return Identifier.fromNamespaceAndPath("neroquests",
                "milestone/chapter/" + chapter.getNamespace() + "/" + chapter.getPath());
    }

    /** Opens the reached milestones for the player; a world-level completion has no player to open them for. */
    public static void record(MinecraftServer server, UUID player, Set<Identifier> reached) {
        if (player != null) {
            reached.forEach(milestone -> ProgressionGates.open(server, player, milestone));
        }
    }

    public static void recordFirstContract(MinecraftServer server, UUID player) {
        record(server, player, Set.of(FIRST_CONTRACT));
    }
}
