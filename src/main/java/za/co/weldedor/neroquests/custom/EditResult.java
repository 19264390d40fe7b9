package za.co.weldedor.neroquests.custom;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The outcome of one editor operation. Messages are translation keys with string arguments rather than rendered
 * text; keys and their placeholder arguments are the contract with the lang file.
 */
public record EditResult(boolean ok, Optional<Identifier> id, String key, List<String> args) {
    private static final String P = "message.neroquests.editor.";

    // Refusals.
    public static final String DENIED = P + "denied";
    public static final String RATE_LIMITED = P + "rate_limited";
    public static final String UNKNOWN_CHAPTER = P + "unknown_chapter";
    public static final String UNKNOWN_QUEST = P + "unknown_quest";

    // Whole-object caps.
    public static final String CAP_QUESTS = P + "cap.quests";
    public static final String CAP_CHAPTERS = P + "cap.chapters";
    public static final String CAP_OBJECTIVES = P + "cap.objectives";
    public static final String CAP_REWARDS = P + "cap.rewards";
    public static final String CAP_STACKS = P + "cap.stacks";
    public static final String CAP_XP = P + "cap.xp";
    public static final String CAP_CURRENCY = P + "cap.currency";

    // Text rules.
    public static final String TITLE_EMPTY = P + "title.empty";
    public static final String TEXT_TOO_LONG = P + "text.too_long";

    public static final String ICON_UNKNOWN = P + "icon.unknown";
    /** A coordinate outside the allowed bounds. */
    public static final String COORDINATES = P + "coordinates";

    // Structure.
    public static final String CYCLE = P + "cycle";
    public static final String SELF_PREREQUISITE = P + "prerequisite.self";
    public static final String PREREQUISITE_UNKNOWN = P + "prerequisite.unknown";

    // Objectives.
    public static final String OBJECTIVE_NONE = P + "objective.none";
    public static final String OBJECTIVE_TYPE = P + "objective.type";
    public static final String OBJECTIVE_COUNT = P + "objective.count";
    public static final String OBJECTIVE_TARGET = P + "objective.target";
    public static final String OBJECTIVE_LABEL = P + "objective.label";

    // Rewards and grants.
    public static final String REWARD_TYPE = P + "reward.type";
    public static final String REWARD_ITEM = P + "reward.item";
    public static final String REWARD_STACK = P + "reward.stack";
    public static final String REWARD_LOOT_TABLE = P + "reward.loot_table";
    public static final String REWARD_CURRENCY = P + "reward.currency";
    public static final String REWARD_LOOT_PREFIX = P + "reward.loot_prefix";
    public static final String CURRENCY_DENIED = P + "currency_denied";
    public static final String ESCROW_LOOT_TABLE = P + "escrow.loot_table";
    public static final String ESCROW_MISSING = P + "escrow.missing";
    public static final String ESCROW_COPIES = P + "escrow.copies";
    public static final String ESCROW_NO_PLAYER = P + "escrow.no_player";

    public static final String COOLDOWN = P + "cooldown";

    // Delete preconditions.
    public static final String REFERENCED = P + "referenced";

    // The state was found invalid.
    public static final String INVALID = P + "invalid";

    // The request could not even be read.
    public static final String BAD_REQUEST = P + "bad_request";

    public static EditResult ok(Identifier id) {
        return new EditResult(true, Optional.ofNullable(id), null, List.of());
    }

    public static EditResult error(String key, String... args) {
        return new EditResult(false, Optional.empty(), key, List.of(args));
    }

    /** The chat line for this outcome: "saved" on success, otherwise the error key with its arguments. */
    public Component message() {
        if (ok) {
            return Component.translatable(P + "saved");
        }
        return Component.translatable(key, args.toArray());
    }
}
