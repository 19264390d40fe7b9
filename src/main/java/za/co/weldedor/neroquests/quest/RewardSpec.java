package za.co.weldedor.neroquests.quest;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.reward.RewardContext;

/** A single quest reward. */
public interface RewardSpec {

    Codec<RewardSpec> CODEC = Identifier.CODEC.dispatch("type", RewardSpec::typeId, RewardTypes::codecFor);

    Identifier typeId();

    void grant(RewardContext ctx);

    /**
     * Whether this reward may be granted from a world-level (no player context) completion.
     * Defaults to {@code false}.
     */
    default boolean worldLevel(RewardContext ctx) {
        return false;
    }
}
