package za.co.weldedor.neroquests.quest.reward;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.quest.Quest;

/**
 * Who a reward is granted to and for what: the earner's id, the earner if online (null otherwise),
 * the completed quest and the reward's position in its list.
 */
public record RewardContext(MinecraftServer server, ServerPlayer player, UUID playerId, Quest quest,
                            int rewardIndex) {
}
