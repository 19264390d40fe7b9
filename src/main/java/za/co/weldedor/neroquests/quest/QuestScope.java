package za.co.weldedor.neroquests.quest;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** Whose completion a quest tracks: each player's own, or one shared by the whole server. */
public enum QuestScope {
    PLAYER, SERVER;

    /** Written as {@code "player"} or {@code "server"}. */
    public static final Codec<QuestScope> CODEC = Codec.STRING.comapFlatMap(QuestScope::parse,
            scope -> scope.name().toLowerCase(Locale.ROOT));

    private static DataResult<QuestScope> parse(String name) {
        for (QuestScope scope : values()) {
            if (scope.name().equalsIgnoreCase(name)) return DataResult.success(scope);
        }
        return DataResult.error(() -> "Unknown quest scope '" + name + "'; expected player or server");
    }
}
