package za.co.weldedor.neroquests.quest.reward;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerolandcore.progression.Gate;
import za.co.weldedor.nerolandcore.progression.GateDefinitions;
import za.co.weldedor.nerolandcore.progression.GateScope;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.RewardSpec;

/**
 * Opens a player-scope record gate on completion. The named gate must be declared by a gate
 * definition and must carry no {@code requires} entry. A gate that nothing declares (its mod is
 * not installed) logs a single warning and grants nothing.
 *
 * <p>Opening an already open gate is not an error; it is only logged at debug level.
 */
public record ModHookReward(Identifier gate) implements RewardSpec {

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("neroquests", "mod_hook");

    /** Required path prefix of the gates this reward may open. */
    public static final String HOOK_PATH_PREFIX = "hook/";

    public static final MapCodec<ModHookReward> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("gate").forGetter(ModHookReward::gate)
    ).apply(instance, ModHookReward::new));

    /**
     * Why the reward cannot target {@code gate} for {@code quest}, or empty when it can:
     * editor-made quests never grant it, the gate shares the quest's namespace, and its path
     * starts with {@link #HOOK_PATH_PREFIX} followed by a name.
     */
    public static Optional<String> invalidFor(Identifier quest, Identifier gate) {
        if (QuestSource.of(quest) == QuestSource.CUSTOM) {
            return Optional.of("mod_hook rewards are not available to editor-made quests");
        }
        if (!quest.getNamespace().equals(gate.getNamespace())) {
            return Optional.of("mod_hook gate " + gate + " must be in the quest's own namespace '"
                    + quest.getNamespace() + "'");
        }
        if (!gate.getPath().startsWith(HOOK_PATH_PREFIX)
                || gate.getPath().length() == HOOK_PATH_PREFIX.length()) {
            return Optional.of("mod_hook gate " + gate + " must have a path starting with '"
                    + HOOK_PATH_PREFIX + "'");
        }
        return Optional.empty();
    }

    @Override
    public Identifier typeId() {
        return TYPE_ID;
    }

    @Override
    public void grant(RewardContext ctx) {
        Gate definition = GateDefinitions.forServer(ctx.server()).get(gate);
        if (definition == null) {
            RewardLog.warnOnce("hook-undefined:" + gate,
                    "[NeroQuests] Quest {} has mod_hook gate '{}', which no gate definition declares (is its mod installed?); nothing is written for it.",
                    ctx.quest().id(), gate);
            return;
        }
        if (definition.scope() != GateScope.PLAYER || !definition.requires().isEmpty()) {
            RewardLog.warnOnce("hook-shape:" + gate,
                    "[NeroQuests] mod_hook gate '{}' must be a player-scope record gate with no requires; nothing is written for it.",
                    gate);
            return;
        }
        // A gate that was already open is not an error; the quest still grants normally.
        if (!ProgressionGates.open(ctx.server(), ctx.playerId(), gate)) {
            NeroQuestsCommon.LOGGER.debug("[NeroQuests] mod_hook gate '{}' of quest {} was already open.",
                    gate, ctx.quest().id());
        }
    }
}
