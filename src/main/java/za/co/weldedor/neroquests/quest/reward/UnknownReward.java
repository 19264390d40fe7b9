package za.co.weldedor.neroquests.quest.reward;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.RewardSpec;

/**
 * Fallback for reward types this build does not know. Granting it does nothing, so the quest's
 * other rewards are still granted; the type id is kept.
 */
public record UnknownReward(Identifier typeId) implements RewardSpec {

    @Override
    public void grant(RewardContext ctx) {
        // Intentionally does nothing: this build has no behavior for the reward type.
    }
}
