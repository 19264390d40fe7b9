package za.co.weldedor.neroquests.quest;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/**
 * Where a quest or chapter comes from, told by its namespace: the mod's own spine content, a data
 * pack, or the in-game editor's custom store.
 */
public enum QuestSource {
    SPINE, PACK, CUSTOM;

    /** The namespace of the editor's custom content. */
    public static final String CUSTOM_NAMESPACE = "custom";
    /** The namespace of the mod's own spine content. */
    public static final String SPINE_NAMESPACE = "neroquests";

    public static QuestSource of(Identifier id) {
        return switch (id.getNamespace()) {
            case CUSTOM_NAMESPACE -> CUSTOM;
            case SPINE_NAMESPACE -> SPINE;
            default -> PACK;
        };
    }

    /** The name NeroLink's contract uses. */
    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
