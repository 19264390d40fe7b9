package za.co.weldedor.neroquests.quest;

import net.minecraft.resources.Identifier;

/** Conventions of quest data packs. */
public final class PackRules {
    private PackRules() {
    }

    /**
     * The recommended translation key for a piece of pack text:
     * {@code <kind>.<namespace>.<path with '/' as '.'>.<field>}.
     */
    public static String recommendedKey(String kind, Identifier id, String field) {
        return kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.') + "." + field;
    }
}
