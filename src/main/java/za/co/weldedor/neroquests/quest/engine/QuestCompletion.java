package za.co.weldedor.neroquests.quest.engine;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroquests.quest.Quest;

/** Immutable event data passed to quest completion listeners when a quest is marked complete. */
public record QuestCompletion(MinecraftServer server, UUID player, Quest quest,
                              RewardDecision rewards) {

    public QuestCompletion(MinecraftServer server, UUID player, Quest quest) {
        this(server, player, quest, RewardDecision.PAY);
    }

    /** Whether this completion grants rewards. */
    public boolean paysRewards() {
        return rewards == RewardDecision.PAY;
    }

    /** The reward decision a completion carries. */
    public enum RewardDecision { PAY, ALREADY_PAID, WITHHELD_DEGRADED }
}
