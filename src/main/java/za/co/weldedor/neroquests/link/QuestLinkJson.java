package za.co.weldedor.neroquests.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.compat.neroeconomy.EconomyCompat;
import za.co.weldedor.neroquests.data.OwedReward;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.QuestSource;

/**
 * Snapshot JSON assembly from plain data.
 *
 * <p>A custom quest's title and description ship as {@code *_text}; any other source ships its
 * translation key, plus the resolved English as {@code *_text} when one is available.
 */
public final class QuestLinkJson {

    private QuestLinkJson() {
    }

    /** The contract name of a quest source — its wire name, not the enum name. */
    public static String sourceName(QuestSource source) {
        // Uses the wire name, so renaming the enum constant leaves the JSON unchanged.
        return source.wireName();
    }

    /** Writes the source/namespace/chapter fields plus the translatable texts. */
    public static void questIdentity(JsonObject row, Identifier id, QuestSource source,
                                     String title, String description, Identifier chapter,
                                     boolean modPresent, Function<String, String> english) {
        row.addProperty("source", sourceName(source));
        row.addProperty("namespace", id.getNamespace());
        // With no chapter the field is absent rather than null.
        if (chapter != null) {
            row.addProperty("chapter", chapter.toString());
        }
        row.addProperty("mod_present", modPresent);
        text(row, source, "title", title, english);
        // A null or empty description is left out entirely, while the title is always written.
        if (description != null && !description.isEmpty()) {
            text(row, source, "description", description, english);
        }
    }

    /**
     * One translatable text: a custom quest's words ship as the single text line, any other
     * quest ships its translation key plus the resolved English. With no usable English the key
     * ships alone.
     */
    static void text(JsonObject row, QuestSource source, String field, String value,
                     Function<String, String> english) {
        // A custom quest ships only the "_text" field and never the bare key field, so readers
        // must check both names.
        if (source == QuestSource.CUSTOM) {
            row.addProperty(field + "_text", value);
            return;
        }
        row.addProperty(field, value);
        // A null resolver, or a null or empty result from it, leaves the translation key as the
        // only field.
        String resolved = english == null ? null : english.apply(value);
        if (resolved != null && !resolved.isEmpty()) {
            row.addProperty(field + "_text", resolved);
        }
    }

    /** One chapter snapshot row. */
    public static JsonObject chapterRow(Chapter chapter, int order, JsonArray questIds,
                                        Function<String, String> english) {
        JsonObject row = new JsonObject();
        row.addProperty("id", chapter.id().toString());
        QuestSource source = chapter.source();
        text(row, source, "title", chapter.title(), english);
        row.addProperty("icon", chapter.icon().toString());
        row.addProperty("source", sourceName(source));
        row.addProperty("namespace", chapter.id().getNamespace());
        // The flag is the inverse of modAbsent.
        row.addProperty("mod_present", !chapter.modAbsent());
        row.addProperty("order", order);
        row.add("quests", questIds);
        return row;
    }

    /** One owed-reward row. {@code quest} is omitted for a daily contract reward. */
    public static JsonObject owedRow(OwedReward entry) {
        JsonObject row = new JsonObject();
        row.addProperty("key", entry.requestKey());
        row.addProperty("type", entry.kind().serialName());
        // Item rows carry "count"; every other kind carries "amount", plus "currency" only when
        // isCurrency() holds.
        if (entry.kind() == OwedReward.Kind.ITEM) {
            row.addProperty("item", entry.item().toString());
            row.addProperty("count", entry.amount());
        } else {
            if (entry.isCurrency()) {
                row.addProperty("currency", entry.currency().toString());
            }
            row.addProperty("amount", entry.amount());
        }
        // The check is called on the constant, so a null reason still writes "quest".
        if (!EconomyCompat.REASON_CONTRACT.equals(entry.reason())) {
            row.addProperty("quest", entry.source().toString());
        }
        row.addProperty("reason", entry.reason());
        row.addProperty("created_at", entry.createdAt());
        row.addProperty("permanent", entry.permanent());
        return row;
    }

    /** The whole owed section, schema 2. */
    public static JsonObject owedSection(Iterable<OwedReward> entries) {
        JsonArray rows = new JsonArray();
        for (OwedReward entry : entries) {
            rows.add(owedRow(entry));
        }
        JsonObject root = new JsonObject();
        root.addProperty("schema_version", 2);
        // Always equal to the length of "owed".
        root.addProperty("count", rows.size());
        root.add("owed", rows);
        return root;
    }

    /** The custom authoring block, schema 2. */
    public static JsonObject customAuthoring(boolean canAuthor) {
        JsonObject root = new JsonObject();
        root.addProperty("schema_version", 2);
        root.addProperty("can_author", canAuthor);
        return root;
    }

    // ── objective text ──

    /**
     * English objective text from plain data: type, count and the object of interest. The kind
     * words use fixed English; an unknown type falls back to its path with spaces.
     */
    public static String objectiveText(Identifier type, int target, String content) {
        String verb = switch (type.getPath()) {
            case "collect_item" -> "Collect";
            case "craft_item" -> "Craft";
            case "kill_entity" -> "Defeat";
            case "quest_complete" -> "Complete";
            case "reach_dimension" -> "Reach";
            case "visit_structure" -> "Visit";
            case "gate_open" -> "Reach milestone";
            case "custom_event" -> "Event";
            case "economy" -> "Economy";
            case "manual" -> "Confirmed by an editor";
            // A fallback verb stays lowercase, so break_block with 2 and no content gives "break
            // block 2 ×".
            default -> type.getPath().replace('_', ' ');
        };
        // A manual objective ignores both target and content and yields only its fixed phrase.
        if ("manual".equals(type.getPath())) {
            return verb;
        }
        StringBuilder out = new StringBuilder(verb);
        // A target of 1 or less shows no count. For example, craft_item with 3 and "Stone" gives
        // "Craft 3 × Stone".
        if (target > 1) {
            out.append(' ').append(target).append(" ×");
        }
        if (content != null && !content.isEmpty()) {
            out.append(' ').append(content);
        }
        return out.toString();
    }
}
