package za.co.weldedor.neroquests.custom;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.PackRules;
import za.co.weldedor.neroquests.quest.Quest;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.QuestScope;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.objective.ManualObjective;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;
import za.co.weldedor.neroquests.quest.reward.ItemReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;

/**
 * The neroquests-pack round trip. Export writes a real, valid datapack folder under
 * {@code <world>/neroquests_exports/<timestamp>/} with its content in the
 * {@code custom_export} namespace, so the ordinary pack machinery can load it unchanged.
 * Import reads such a folder from the world's datapacks directory back into the database
 * as {@code custom/<chapter>/<quest>} rows.
 *
 * <p>Export produces a <em>portable</em> pack: {@code custom:...} ids, which only make sense
 * inside one server's database, are rewritten into the export namespace. References to pack
 * quests are exported as is and counted as external references in the report.
 */
public final class CustomPackIO {
    /**
     * Static utility class; not instantiable.
     */
    private CustomPackIO() {}

    /** The namespace exported packs are written under. */
    public static final String EXPORT_NAMESPACE = "custom_export";

    /** Folder name for custom pack exports. */
    public static final String EXPORT_FOLDER = "neroquests_custom_export";

    /** Directory under the world root that exports are written to. */
    public static final String EXPORTS_DIR = "neroquests_exports";

    /**
     * UTC and Locale.ROOT keep folder names independent of the server's zone and locale.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);
    private static final Pattern FOLDER = Pattern.compile("[a-z0-9_.\\-]{1,64}");

    static String exportStamp(long epochMillis) { return STAMP.format(Instant.ofEpochMilli(epochMillis)); }
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /** Safety bound for the definition files read from one directory. */
    private static final int MAX_FILES = 4096;
    /** Maximum accepted JSON file size (256 KiB). */
    private static final long MAX_FILE_BYTES = 256L * 1024;

    // --- Export ----------------------------------------------------------------

    /** What an export wrote, for the confirmation report. */
    public record ExportResult(int chapters, int quests, int externalReferences,
            int repeatable, String folder) {}

    /**
     * Write the whole catalogue, or just one chapter when a slug is given, as a datapack
     * folder {@code <world>/neroquests_exports/<timestamp>/}. An existing folder is never
     * overwritten; a numeric suffix is added instead.
     */
    public static ExportResult export(MinecraftServer server, Optional<String> chapterSlug) throws IOException {
        CustomQuestState state = CustomQuestState.get(server);
        Path exports = server.getWorldPath(LevelResource.ROOT).resolve(EXPORTS_DIR);
        // Exports are never implicitly overwritten: use a timestamped folder, suffixed on collision.
        String stamp = exportStamp(System.currentTimeMillis());
        String folder = stamp;
        // The first collision gives "<stamp>-2", then "-3", and so on. The stamp has one-second
        // resolution, so two exports within the same second collide here.
        for (int i = 2; Files.exists(exports.resolve(folder)); i++) {
            folder = stamp + "-" + i;
        }
        Path base = exports.resolve(folder);
        Path neroquests = base.resolve("data").resolve(EXPORT_NAMESPACE).resolve("neroquests");
        Path langDir = base.resolve("assets").resolve(EXPORT_NAMESPACE).resolve("lang");
        Files.createDirectories(neroquests);
        Files.createDirectories(langDir);
        writeJson(base.resolve("pack.mcmeta"), packMeta());
        Map<String, String> lang = new LinkedHashMap<>();
        int chapters = 0;
        int quests = 0;
        int external = 0;
        int repeatable = 0;
        // With a slug that matches no chapter, the export still writes pack.mcmeta and an empty
        // en_us.json and reports zero chapters.
        for (CustomChapter chapter : state.chapters().values()) {
            if (chapterSlug.isPresent() && !chapterSlug.get().equals(chapter.slug())) {
                continue;
            }
            Identifier chapterId = Identifier.fromNamespaceAndPath(EXPORT_NAMESPACE, chapter.slug());
            String chapterTitle = PackRules.recommendedKey("chapter", chapterId, "title");
            lang.put(chapterTitle, chapter.title());

            List<Chapter.Entry> entries = new ArrayList<>();
            for (CustomQuest row : state.questsOf(chapter.slug())) {
                Optional<Quest> decoded = row.toQuest();
                if (decoded.isEmpty()) {
                    continue;
                }
                Quest quest = decoded.get();
                // Remapping keeps the path, so custom:mines/first_dig becomes
                // custom_export:mines/first_dig. That is exactly the id readDefinitions derives
                // from the file written below, so entries, prerequisites and completions still
                // resolve when the pack is loaded.
                Identifier id = remap(quest.id());
                entries.add(new Chapter.Entry(id, row.x(), row.y()));
                String title = PackRules.recommendedKey("quest", id, "title");
                lang.put(title, quest.title());
                // An empty description is written as "" and gets no lang entry.
                String description = "";
                if (!quest.description().isEmpty()) {
                    description = PackRules.recommendedKey("quest", id, "desc");
                    lang.put(description, quest.description());
                }

                List<Identifier> prerequisites = new ArrayList<>();
                for (Identifier prerequisite : quest.prerequisites()) {
                    // References are counted per occurrence, so the same outside target listed
                    // twice counts twice. The id is remapped either way, and only custom ids
                    // change.
                    if (outside(prerequisite, chapter.slug())) {
                        external++;
                    }
                    prerequisites.add(remap(prerequisite));
                }
                List<ObjectiveSpec> objectives = new ArrayList<>();
                int manualIndex = 0;
                for (ObjectiveSpec objective : quest.objectives()) {
                    if (objective instanceof ManualObjective manual) {
                        // Keys are numbered per quest over manual objectives only (manual0,
                        // manual1, ...), in objective order.
                        String key = PackRules.recommendedKey("quest", id, "manual" + manualIndex++);
                        lang.put(key, manual.label());
                        objectives.add(new ManualObjective(key));
                    } else if (objective instanceof QuestCompleteObjective completion) {
                        if (outside(completion.quest(), chapter.slug())) {
                            external++;
                        }
                        objectives.add(new QuestCompleteObjective(remap(completion.quest())));
                    } else {
                        objectives.add(objective);
                    }
                }
                // Only counted for the report.
                if (row.repeatable()) {
                    repeatable++;
                }
                // Scope is always PLAYER with no visible gate. importFolder rejects anything else,
                // so this matches what an import accepts.
                Quest.Data body = new Quest.Data(title, description, quest.icon(),
                        prerequisites, objectives, quest.rewards(), QuestScope.PLAYER, Optional.empty());
                JsonElement json = Quest.DATA_CODEC.encodeStart(JsonOps.INSTANCE, body)
                        .result()
                        .orElseThrow(() -> new IOException("a quest could not be encoded"));
                // The row path is "<slug>/<rest>", so cutting slug.length() + 1 characters leaves
                // only the file part. With slug "mines", custom:mines/first_dig is written as
                // quests/mines/first_dig.json. A slash inside the rest becomes a subfolder, which
                // writeJson creates.
                writeJson(neroquests.resolve("quests").resolve(chapter.slug())
                                .resolve(row.id().getPath().substring(chapter.slug().length() + 1) + ".json"),
                        json);
                quests++;
            }
            Chapter.Data body = new Chapter.Data(chapterTitle, chapter.icon(), entries);
            JsonElement json = Chapter.DATA_CODEC.encodeStart(JsonOps.INSTANCE, body)
                    .result()
                    .orElseThrow(() -> new IOException("a chapter could not be encoded"));
            writeJson(neroquests.resolve("chapters").resolve(chapter.slug() + ".json"), json);
            chapters++;
        }
        // Written once after all chapters, so it holds the keys of every exported chapter. A
        // repeated key keeps the last text put.
        JsonObject en = new JsonObject();
        lang.forEach(en::addProperty);
        writeJson(langDir.resolve("en_us.json"), en);
        return new ExportResult(chapters, quests, external, repeatable, EXPORTS_DIR + "/" + folder);
    }

    /** True when the id points outside the chapter being exported: another chapter or a pack quest. */
    private static boolean outside(Identifier target, String chapterSlug) {
        QuestSource source = QuestSource.of(target);
        if (source == QuestSource.CUSTOM) {
            // A custom id is internal only when its path starts with "<slug>/". With the slash,
            // slug "mine" does not claim custom:mines/a. Sources other than CUSTOM and PACK are
            // never counted.
            return !target.getPath().startsWith(chapterSlug + "/");
        }
        return source == QuestSource.PACK;
    }

    /** Rewrite a {@code custom:slug} id into the export namespace; other ids pass through. */
    private static Identifier remap(Identifier id) {
        return QuestSource.of(id) == QuestSource.CUSTOM
                ? Identifier.fromNamespaceAndPath(EXPORT_NAMESPACE, id.getPath())
                : id;
    }

    private static JsonObject packMeta() {
        JsonObject pack = new JsonObject();
        pack.addProperty("description", "NeroQuests custom quest export");
        pack.addProperty("pack_format", 84);
        pack.addProperty("min_format", 84);
        pack.addProperty("max_format", 999);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return root;
    }

    // --- Import ----------------------------------------------------------------

    /**
     * The result of a dry run or apply: how many chapters and quests were staged, the problems
     * that block the import, the notes that do not, and whether the import was applied.
     */
    public record ImportResult(int chapters, int quests, List<String> problems, List<String> notes,
            boolean applied) {}

    /** Whether the folder name is one safe path component. */
    public static boolean validFolderName(String folder) {
        // The character class admits '.', so ".." would pass the regex; the contains check rejects
        // it. importFolder also prefix-checks the resolved path.
        return folder != null && FOLDER.matcher(folder).matches() && !folder.contains("..");
    }

    /**
     * Read a neroquests pack folder under the server's {@code datapacks/} directory and turn
     * its chapters and quests into catalogue rows. The whole import lands atomically
     * ({@link CustomQuestState#copy}/{@code adopt}) or not at all: either the folder is clean
     * against the active world and applies in full, or the result carries the problem list
     * and nothing is written. A {@code dryRun} validates and reports without touching the
     * database.
     *
     * <p>Imported quests get fresh {@code custom} ids under new chapter slugs — pack ids are
     * resolved to the new rows where the reference is internal, and kept verbatim where it
     * points outside the folder.
     */
    public static ImportResult importFolder(MinecraftServer server, String folder, boolean dryRun,
            CustomQuests.Actor actor) throws IOException {
        List<String> problems = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        if (!validFolderName(folder)) {
            problems.add("folder name must be lower-case letters, digits, '_', '-' or '.'");
            return new ImportResult(0, 0, problems, notes, false);
        }
        // Never resolve an arbitrary path operand: the name is one bounded component beneath
        // the datapacks root, then normalized and prefix-checked.
        Path datapacks = server.getWorldPath(LevelResource.DATAPACK_DIR).normalize();
        Path folderPath = datapacks.resolve(folder).normalize();
        // A folder outside the datapacks root and a folder without data/ get the same message.
        if (!folderPath.startsWith(datapacks) || !Files.isDirectory(folderPath.resolve("data"))) {
            problems.add("no datapack folder " + folder + " with a data/ directory");
            return new ImportResult(0, 0, problems, notes, false);
        }

        // Walk every namespace under data/. Anything that does not look like pack data is
        // ignored; definition files that fail to decode are reported as problems.
        Map<Identifier, Quest> quests = new LinkedHashMap<>();
        Map<Identifier, Chapter> chapters = new LinkedHashMap<>();
        Map<String, Map<String, String>> lang = new LinkedHashMap<>();
        try (Stream<Path> namespaces = Files.list(folderPath.resolve("data"))) {
            for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                String namespace = namespaceDir.getFileName().toString();
                // Namespaces containing other characters are skipped without a problem entry.
                if (!namespace.matches("[a-z0-9_.-]+")) {
                    continue;
                }
                // `custom` is the namespace of the database's own rows — a datapack folder
                // must never import into it, or a crafted pack could collide with real
                // custom content.
                if ("custom".equals(namespace)) {
                    // This blocks the import, but the other namespaces are still read so the
                    // report lists all their problems.
                    problems.add("namespace 'custom' is reserved; export with /neroquests custom export instead");
                    continue;
                }
                readDefinitions(namespaceDir.resolve("neroquests").resolve("quests"), namespace,
                        problems, (id, json) -> QuestDefinitions
                                .decodeStrict(Quest.DATA_CODEC.parse(JsonOps.INSTANCE, json),
                                        message -> problems.add(id + ": " + message))
                                .ifPresent(data -> quests.put(id, new Quest(id, data))));
                readDefinitions(namespaceDir.resolve("neroquests").resolve("chapters"), namespace,
                        problems, (id, json) -> QuestDefinitions
                                .decodeStrict(Chapter.DATA_CODEC.parse(JsonOps.INSTANCE, json),
                                        message -> problems.add(id + ": " + message))
                                .ifPresent(data -> chapters.put(id, new Chapter(id, data))));
                // Only en_us is read. Each namespace gets its own map, used only for that
                // namespace's definitions.
                lang.put(namespace, readLang(folderPath.resolve("assets").resolve(namespace)
                        .resolve("lang").resolve("en_us.json")));
            }
        }
        // This also happens when every chapter file failed to decode.
        if (chapters.isEmpty()) {
            problems.add("no chapters found under data/<namespace>/neroquests/chapters/");
        }

        // Structural sanity through the one validation pass, against the content as read:
        // DROPPED issues block the import, the rest become notes.
        QuestDefinitions.Validated structure = QuestDefinitions.validate(quests, chapters,
                QuestDefinitions.Presence.RUNTIME);
        for (QuestDefinitions.ValidationIssue issue : structure.issues()) {
            if (issue.severity() == QuestDefinitions.ValidationIssue.Severity.DROPPED) {
                problems.add(issue.id() + ": " + issue.detail());
            } else {
                notes.add(issue.id() + ": " + issue.detail());
            }
        }

        CustomLimits limits = CustomLimits.current();
        CustomQuestState state = CustomQuestState.get(server);
        // All staging goes into this copy; state changes only through adopt at the end.
        CustomQuestState preview = state.copy();

        // Phase 1: mint fresh ids and stage every chapter before any quest needs to resolve
        // an internal prerequisite — a complete id map makes the application order-free.
        Map<Identifier, Identifier> idMap = new LinkedHashMap<>();
        Map<Identifier, String> chapterFor = new LinkedHashMap<>();
        int importedChapters = 0;
        for (Chapter chapter : structure.chapters().values()) {
            if (!chapters.containsKey(chapter.id())) {
                continue;
            }
            Map<String, String> text = lang.getOrDefault(chapter.id().getNamespace(), Map.of());
            Optional<String> title = text(text, chapter.title(), 64);
            if (title.isEmpty() || title.get().isEmpty()) {
                problems.add(chapter.id() + ": title is empty or longer than 64 characters");
                // Skipping the chapter leaves its quests out of idMap, so they are noted as
                // skipped below. The problem still blocks the import.
                continue;
            }
            String slug = SlugGenerator.unique(candidate -> preview.chapters().containsKey(candidate));
            // The next order is one past the highest existing order, or 0 for an empty catalogue.
            // It is capped at MAX_ORDER, so later chapters may share the cap value.
            int order = preview.chapters().values().stream().mapToInt(CustomChapter::order).max().orElse(-1) + 1;
            preview.putChapter(new CustomChapter(slug, title.get(), chapter.icon(),
                    Math.min(order, CustomQuests.MAX_ORDER), System.currentTimeMillis()));
            importedChapters++;
            for (Chapter.Entry entry : chapter.quests()) {
                // Quest rows are only put in phase 2, so the slug check must also look at ids
                // already minted in this pass. Without that, two entries of one new chapter could
                // get the same slug.
                String questSlug = SlugGenerator.unique(candidate -> preview.questSlugTaken(slug, candidate)
                        || idMap.containsValue(Identifier.fromNamespaceAndPath("custom",
                                slug + "/" + candidate)));
                // If two chapters list the same quest, the later listing overwrites its id and
                // chapter, so the quest is imported once.
                idMap.put(entry.quest(), Identifier.fromNamespaceAndPath("custom",
                        slug + "/" + questSlug));
                chapterFor.put(entry.quest(), slug);
            }
        }
        // Quests that no imported chapter lists are noted and skipped.
        for (Identifier id : structure.quests().keySet()) {
            if (quests.containsKey(id) && !idMap.containsKey(id)) {
                notes.add(id + ": not listed by an imported chapter; skipped");
            }
        }

        // The preview already holds the chapters staged above, so this compares the resulting
        // total.
        if (preview.chapters().size() > limits.maxChapters()) {
            problems.add("the import would exceed customChapterMax (" + limits.maxChapters() + ")");
        }
        // Every mapped quest is counted, including ones rejected later in phase 2, so this is an
        // upper bound taken before any quest is checked.
        if (state.quests().size() + idMap.size() > limits.maxQuests()) {
            problems.add("the import would exceed customQuestMaxTotal (" + limits.maxQuests() + ")");
        }

        // Phase 2: translate and check each quest field-by-field through the SAME validators
        // the editor uses — an import can never mint a row the editor itself would reject.
        Optional<UUID> actorId = actor.id();
        Map<Identifier, Chapter.Entry> entries = new LinkedHashMap<>();
        // If several chapters list a quest, the last entry supplies its position.
        structure.chapters().values().forEach(chapter -> chapter.quests().forEach(e -> entries.put(e.quest(), e)));
        for (Map.Entry<Identifier, Identifier> mapping : idMap.entrySet()) {
            Quest source = structure.quests().get(mapping.getKey());
            // A chapter may list a quest that was not read or did not survive validation. Its id
            // was minted anyway, but no row is written.
            if (source == null) {
                continue;
            }
            Identifier target = mapping.getValue();
            Map<String, String> text = lang.getOrDefault(source.id().getNamespace(), Map.of());
            Optional<String> title = text(text, source.title(), 64);
            Optional<String> description = text(text, source.description(), 512);
            // The description may be empty; only an unusable one is rejected. The title must be
            // non-empty.
            if (title.isEmpty() || title.get().isEmpty() || description.isEmpty()) {
                problems.add(source.id() + ": title or description is empty or too long");
                continue;
            }
            if (source.scope() != QuestScope.PLAYER || source.visibleGate().isPresent()) {
                // Custom quests are player-scope only.
                problems.add(source.id() + ": custom quests are player-scope only and cannot use visible_gate");
                continue;
            }
            // Manual labels are translated from the folder's own en_us, or else kept as the raw key.
            List<ObjectiveSpec> objectives = new ArrayList<>();
            for (ObjectiveSpec objective : source.objectives()) {
                if (objective instanceof ManualObjective manual) {
                    objectives.add(new ManualObjective(text(text, manual.label(), 64)
                            .orElse("")));
                } else if (objective instanceof QuestCompleteObjective completion) {
                    objectives.add(new QuestCompleteObjective(
                            idMap.getOrDefault(completion.quest(), completion.quest())));
                } else {
                    objectives.add(objective);
                }
            }
            List<ObjectiveSpec> checked = new ArrayList<>();
            Optional<EditResult> rejected = checkImportedObjectives(server, objectives, idMap, checked);
            if (rejected.isPresent()) {
                problems.add(source.id() + ": objective rejected (" + rejected.get().key() + " "
                        + rejected.get().args() + ")");
                continue;
            }
            List<RewardSpec> rewards = source.rewards();
            Optional<EditResult> denied = CustomQuests.checkRewards(server, rewards, limits);
            if (denied.isPresent()) {
                problems.add(source.id() + ": reward rejected (" + denied.get().key() + " "
                        + denied.get().args() + ")");
                continue;
            }
            if (limits.escrow() && rewards.stream().anyMatch(reward -> reward instanceof ItemReward
                    || reward instanceof LootTableReward)) {
                problems.add(source.id() + ": escrow mode is on; item and loot-table rewards cannot be imported "
                        + "(set them in the editor with a deposit)");
                continue;
            }
            List<Identifier> prerequisites = new ArrayList<>();
            for (Identifier prerequisite : source.prerequisites()) {
                prerequisites.add(idMap.getOrDefault(prerequisite, prerequisite));
            }
            Chapter.Entry position = entries.get(source.id());
            // Coordinates are clamped to [MIN_COORD, MAX_COORD], and a quest without an entry is
            // placed at 0,0.
            int x = position == null ? 0 : Math.max(CustomLimits.MIN_COORD,
                    Math.min(CustomLimits.MAX_COORD, position.x()));
            int y = position == null ? 0 : Math.max(CustomLimits.MIN_COORD,
                    Math.min(CustomLimits.MAX_COORD, position.y()));
            long now = System.currentTimeMillis();
            CustomQuest row = CustomQuest.create(target, chapterFor.get(source.id()), title.get(),
                    source.icon(), x, y, checked, actorId, now)
                    .withText(title.get(), description.get(), source.icon(), now)
                    .withPrerequisites(prerequisites, now)
                    .withRewards(rewards, List.of(), now);
            preview.putQuest(row);
        }

        // Phase 3: preview against the active pack and the whole resulting catalogue —
        // a quest the preview would drop is reported, never silently lost.
        if (problems.isEmpty()) {
            QuestDefinitions.Validated validated = QuestDefinitions.preview(server, CustomContent.build(preview));
            for (Identifier target : idMap.values()) {
                if (preview.quest(target).isPresent() && !validated.quests().containsKey(target)) {
                    String drop = validated.issues().stream()
                            .filter(issue -> issue.id().equals(target))
                            .map(QuestDefinitions.ValidationIssue::detail)
                            .findFirst().orElse("dropped");
                    problems.add(target + ": " + drop);
                }
            }
            CustomQuests.previewRejects(server, preview, null).ifPresent(message -> problems.add(message
                    .args().toString()));
        }

        // Only rows actually staged are counted, so quests rejected in phase 2 are excluded. This
        // count is reported on dry runs too.
        int importedQuests = (int) idMap.values().stream().filter(id -> preview.quest(id).isPresent()).count();
        // The live state is untouched until here, and adopt replaces it with the preview in one
        // step.
        if (!dryRun && problems.isEmpty()) {
            state.adopt(preview);
            CustomQuests.changed(server);
            return new ImportResult(importedChapters, importedQuests, problems, notes, true);
        }
        return new ImportResult(importedChapters, importedQuests, problems, notes, false);
    }

    /** Check imported objectives, letting completions of quests from the same import pass the registry lookup. */
    private static Optional<EditResult> checkImportedObjectives(MinecraftServer server,
            List<ObjectiveSpec> source, Map<Identifier, Identifier> idMap, List<ObjectiveSpec> out) {
        // CustomQuests validates completions against the active registry, where ids minted
        // by this import do not exist yet. Route only those ids past that registry lookup;
        // every other objective is still checked.
        List<ObjectiveSpec> withoutInterImportCompletions = new ArrayList<>();
        for (ObjectiveSpec objective : source) {
            if (!(objective instanceof QuestCompleteObjective completion)
                    || !idMap.containsValue(completion.quest())) {
                withoutInterImportCompletions.add(objective);
            }
        }
        Optional<EditResult> generic = CustomQuests.checkObjectives(server, withoutInterImportCompletions,
                new ArrayList<>());
        // The registry check's error is returned unless it only reports no objectives, which
        // happens when every objective was a completion of a quest from this import. In that case
        // the full list is checked against the cap below instead.
        if (generic.isPresent()
                && (!withoutInterImportCompletions.isEmpty()
                || !generic.get().key().equals("message.neroquests.editor.objective.none"))) {
            return generic;
        }
        // The cap is applied again to the full list, including the completions filtered out above.
        // An empty list, or one with more than MAX_OBJECTIVES entries, is rejected.
        if (source.isEmpty() || source.size() > CustomLimits.MAX_OBJECTIVES) {
            return Optional.of(EditResult.error("message.neroquests.editor.cap.objectives",
                    Integer.toString(CustomLimits.MAX_OBJECTIVES)));
        }
        // Manual labels are sanitised and every other objective is passed on unchanged. The list
        // given to checkObjectives above is discarded.
        for (ObjectiveSpec objective : source) {
            if (objective instanceof ManualObjective manual) {
                out.add(new ManualObjective(TextSanitizer.clean(manual.label())));
            } else {
                // A mapped QuestCompleteObjective may target a row imported in the same batch,
                // while the active registry cannot see that generated id yet.
                out.add(objective);
            }
        }
        return Optional.empty();
    }

    /** Sanitise one translated string; empty Optional means an unusable value. */
    private static Optional<String> text(Map<String, String> lang, String key, int max) {
        // Pack text is a translation key; an unresolved key is used as the text itself.
        return TextSanitizer.cleanWithin(lang.getOrDefault(key, key), max);
    }

    @FunctionalInterface
    private interface DefinitionReader { void read(Identifier id, JsonElement json); }

    /**
     * Read every {@code *.json} under {@code neroquests/quests} (or {@code chapters}) of one
     * namespace, as {@code namespace:<relative path without .json>}, handing the parsed file
     * to the caller's strict decode. {@link Files#walk} only yields paths under the root, and
     * the number of files read is bounded.
     */
    private static void readDefinitions(Path root, String namespace, List<String> problems, DefinitionReader reader)
            throws IOException {
        if (!Files.isDirectory(root)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // The limit applies after the filter, so at most MAX_FILES JSON files are read per
            // directory. Any beyond that are ignored without a problem entry, and walk order is
            // not sorted.
            files = walk.filter(path -> Files.isRegularFile(path) && path.toString().endsWith(".json"))
                    .limit(MAX_FILES).toList();
        }
        for (Path file : files) {
            // Separators are normalised so ids always use '/' whatever the platform.
            String relative = root.relativize(file).toString().replace('\\', '/');
            String path = relative.substring(0, relative.length() - ".json".length());
            // tryBuild returns null for paths that are not valid identifiers, such as upper-case
            // names.
            Identifier id = Identifier.tryBuild(namespace, path);
            if (id == null) {
                problems.add(namespace + ":" + path + ": not a valid id");
                continue;
            }
            if (Files.size(file) > MAX_FILE_BYTES) {
                problems.add(id + ": file too large");
                continue;
            }
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                reader.read(id, JsonParser.parseReader(in));
            } catch (RuntimeException malformed) {
                problems.add(id + ": not readable JSON");
            }
        }
    }

    /** The flat key→text map of one namespace's {@code en_us.json}; absent file is fine. */
    private static Map<String, String> readLang(Path file) {
        Map<String, String> out = new LinkedHashMap<>();
        if (!Files.isRegularFile(file)) {
            return out;
        }
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(in);
            if (json.isJsonObject()) {
                json.getAsJsonObject().entrySet().forEach(entry -> {
                    if (entry.getValue().isJsonPrimitive()) {
                        out.put(entry.getKey(), entry.getValue().getAsString());
                    }
                });
            }
        } catch (IOException | RuntimeException malformed) {
            // Leave empty; definitions fall back to treating text as keys.
        }
        return out;
    }

    private static void writeJson(Path path, JsonElement json) throws IOException {
        Files.createDirectories(path.getParent());
        // GSON pretty-prints and does not HTML-escape, so text such as "<" or "'" is written
        // literally. An existing file is overwritten.
        Files.writeString(path, GSON.toJson(json), StandardCharsets.UTF_8);
    }
}
