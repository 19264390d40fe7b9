package za.co.weldedor.neroquests.quest;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.custom.CustomGraph;
import za.co.weldedor.neroquests.custom.CustomLimits;
import za.co.weldedor.neroquests.custom.CustomRules;
import za.co.weldedor.neroquests.quest.objective.UnknownObjective;
import za.co.weldedor.neroquests.quest.reward.ModHookReward;
import za.co.weldedor.neroquests.quest.reward.UnknownReward;

/**
 * The quest definitions of a server: chapters from {@code data/<ns>/neroquests/chapters/<slug>.json}
 * and quests from {@code data/<ns>/neroquests/quests/<chapter>/<quest>.json} in every data pack,
 * with the editor's custom content layered in. One validation pass drops what cannot work and
 * reports why; the result is rebuilt whenever the server's resources reload or the custom content
 * changes, and each rebuild bumps the {@link #generation()}.
 */
public final class QuestDefinitions {
    private static final String CHAPTERS = "neroquests/chapters";
    private static final String QUESTS = "neroquests/quests";

    /** Definitions layered on top of the data packs' content: the editor's custom quests. */
    public record Extra(Map<Identifier, Quest> quests, Map<Identifier, Chapter> chapters) {
        public static final Extra EMPTY = new Extra(Map.of(), Map.of());
    }

    /** How the presence of a quest's mod is judged: {@code RUNTIME} asks the loaded mods. */
    public enum Presence { RUNTIME }

    /** One finding of the validation pass: a dropped definition, or a warning about a kept one. */
    public record ValidationIssue(Severity severity, Identifier id, String detail) {
        public enum Severity { DROPPED, WARNING }
    }

    /** The definitions that passed validation, and the issues found. */
    public record Validated(Map<Identifier, Quest> quests, Map<Identifier, Chapter> chapters,
                            List<ValidationIssue> issues) {
    }

    /** The data packs' content as read, before the custom layer and validation. */
    private record PackContent(Map<Identifier, Quest> quests, Map<Identifier, Chapter> chapters,
                               List<ValidationIssue> issues) {
    }

    /** What is loaded for one server and resource generation. */
    private record Loaded(MinecraftServer server, ResourceManager resources, PackContent pack, Validated validated,
                          Map<Identifier, Integer> fingerprints) {
    }

    private static Loaded loaded;
    private static int generation;
    private static Function<MinecraftServer, Extra> customSource = server -> Extra.EMPTY;

    private QuestDefinitions() {
    }

    public static Map<Identifier, Quest> questsForServer(MinecraftServer server) {
        return forServer(server).validated().quests();
    }

    public static Map<Identifier, Chapter> chaptersForServer(MinecraftServer server) {
        return forServer(server).validated().chapters();
    }

    /** A fingerprint of each quest's objectives, to tell when stored progress no longer fits. */
    public static Map<Identifier, Integer> fingerprintsForServer(MinecraftServer server) {
        return forServer(server).fingerprints();
    }

    /** The issues of the current definitions. */
    public static List<ValidationIssue> issuesForServer(MinecraftServer server) {
        return forServer(server).validated().issues();
    }

    /** The chapter a loaded quest belongs to. */
    public static synchronized Optional<Identifier> chapterOf(Identifier quest) {
        return loaded == null || !loaded.validated().quests().containsKey(quest) ? Optional.empty()
                : Optional.of(chapterIdOf(quest));
    }

    /** Bumps on every rebuild of the definitions. */
    public static synchronized int generation() {
        return generation;
    }

    /** True until the definitions have been loaded, content checks included, for a server. */
    public static synchronized boolean contentChecksPending() {
        return loaded == null;
    }

    /** Installs the source of the custom layer, asked on every rebuild. */
    public static synchronized void setCustomSource(Function<MinecraftServer, Extra> source) {
        customSource = source;
    }

    /** Rebuilds the definitions with the custom layer asked anew. */
    public static synchronized void customChanged(MinecraftServer server) {
        Loaded current = forServer(server);
        install(server, current.resources(), current.pack(), false);
    }

    /** Forgets the loaded definitions when the server stops. */
    public static synchronized void serverStopped() {
        loaded = null;
    }

    /**
     * What the definitions would be with {@code extra} as the custom layer, without installing
     * them: how an edit is judged before it is made.
     */
    public static synchronized Validated preview(MinecraftServer server, Extra extra) {
        return assemble(server, forServer(server).pack(), extra);
    }

    /**
     * The value of a decode, or empty when it failed: a partial result (a list that kept only its
     * good elements) is a failure too, and the error is reported.
     */
    public static <T> Optional<T> decodeStrict(DataResult<T> result, Consumer<String> onError) {
        Optional<DataResult.Error<T>> error = result.error();
        if (error.isPresent()) {
            onError.accept(error.get().message());
            return Optional.empty();
        }
        return result.result();
    }

    private static synchronized Loaded forServer(MinecraftServer server) {
        ResourceManager resources = server.getResourceManager();
        if (loaded == null || loaded.server() != server || loaded.resources() != resources) {
            install(server, resources, readPacks(resources), true);
        }
        return loaded;
    }

    /** Builds and installs the definitions; the packs' issues are logged when they were just read. */
    private static void install(MinecraftServer server, ResourceManager resources, PackContent pack,
            boolean packsRead) {
        Validated validated = assemble(server, pack, customSource.apply(server));
        Map<Identifier, Integer> fingerprints = new LinkedHashMap<>();
        validated.quests().forEach((id, quest) -> fingerprints.put(id, fingerprint(quest)));
        loaded = new Loaded(server, resources, pack, validated, Collections.unmodifiableMap(fingerprints));
        generation++;
        for (ValidationIssue issue : validated.issues()) {
            if (!packsRead && QuestSource.of(issue.id()) != QuestSource.CUSTOM) {
                continue;
            }
            if (issue.severity() == ValidationIssue.Severity.DROPPED) {
                NeroQuestsCommon.LOGGER.warn("[NeroQuests] Dropped {}: {}", issue.id(), issue.detail());
            } else {
                NeroQuestsCommon.LOGGER.info("[NeroQuests] {}: {}", issue.id(), issue.detail());
            }
        }
        NeroQuestsCommon.LOGGER.info("[NeroQuests] Loaded {} quest(s) in {} chapter(s).",
                validated.quests().size(), validated.chapters().size());
    }

    private static int fingerprint(Quest quest) {
        return ObjectiveSpec.CODEC.listOf().encodeStart(JsonOps.INSTANCE, quest.objectives())
                .result().map(JsonElement::toString).orElse("").hashCode();
    }

    // --- reading ---------------------------------------------------------------------------

    private static PackContent readPacks(ResourceManager resources) {
        Map<Identifier, Quest> quests = new LinkedHashMap<>();
        Map<Identifier, Chapter> chapters = new LinkedHashMap<>();
        List<ValidationIssue> issues = new ArrayList<>();
        read(resources, CHAPTERS, Chapter.DATA_CODEC, issues, (id, data) -> chapters.put(id, new Chapter(id, data)));
        read(resources, QUESTS, Quest.DATA_CODEC, issues, (id, data) -> quests.put(id, new Quest(id, data)));
        return new PackContent(quests, chapters, issues);
    }

    private static <T> void read(ResourceManager resources, String directory, Codec<T> codec,
            List<ValidationIssue> issues, BiConsumer<Identifier, T> out) {
        Map<Identifier, Resource> found = resources.listResources(directory, path -> path.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> file : found.entrySet()) {
            String path = file.getKey().getPath();
            Identifier id = Identifier.tryBuild(file.getKey().getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            if (id == null) {
                continue;
            }
            if (QuestSource.of(id) == QuestSource.CUSTOM) {
                issues.add(dropped(id, "the namespace 'custom' is reserved for the editor's quests"));
                continue;
            }
            try (Reader in = file.getValue().openAsReader()) {
                decodeStrict(codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(in)),
                        message -> issues.add(dropped(id, message))).ifPresent(data -> out.accept(id, data));
            } catch (Exception e) {
                issues.add(dropped(id, "not readable JSON: " + e.getMessage()));
            }
        }
    }

    // --- validation ------------------------------------------------------------------------

    private static Validated assemble(MinecraftServer server, PackContent pack, Extra extra) {
        Map<Identifier, Quest> quests = new LinkedHashMap<>(pack.quests());
        quests.putAll(extra.quests());
        Map<Identifier, Chapter> chapters = new LinkedHashMap<>(pack.chapters());
        chapters.putAll(extra.chapters());
        List<ValidationIssue> issues = new ArrayList<>(pack.issues());
        Validated structure = validate(quests, chapters, Presence.RUNTIME);
        issues.addAll(structure.issues());

        // Content checks, which need the server: targets that do not exist here.
        Map<Identifier, Quest> checked = new LinkedHashMap<>(structure.quests());
        for (Quest quest : structure.quests().values()) {
            contentProblem(server, quest, structure.quests().keySet()).ifPresent(problem -> {
                checked.remove(quest.id());
                issues.add(dropped(quest.id(), problem));
            });
        }
        if (checked.size() == structure.quests().size()) {
            return new Validated(structure.quests(), structure.chapters(), List.copyOf(issues));
        }
        Validated again = validate(checked, structure.chapters(), Presence.RUNTIME);
        again.issues().stream().filter(issue -> !structure.issues().contains(issue)).forEach(issues::add);
        return new Validated(again.quests(), again.chapters(), List.copyOf(issues));
    }

    private static Optional<String> contentProblem(MinecraftServer server, Quest quest, Set<Identifier> defined) {
        for (ObjectiveSpec objective : quest.objectives()) {
            Optional<String> unknown = objective.unknownTarget(server, defined);
            if (unknown.isPresent()) {
                return unknown;
            }
        }
        for (RewardSpec reward : quest.rewards()) {
            if (reward instanceof ModHookReward hook) {
                Optional<String> invalid = ModHookReward.invalidFor(quest.id(), hook.gate());
                if (invalid.isPresent()) {
                    return invalid;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The one validation pass over a set of definitions, without a server: the custom rules, each
     * quest's chapter, prerequisites that are defined, no dependency cycles, and chapter maps
     * that list only kept quests. Dropping a quest drops the quests that depend on it.
     */
    public static Validated validate(Map<Identifier, Quest> quests, Map<Identifier, Chapter> chapters,
            Presence presence) {
        List<ValidationIssue> issues = new ArrayList<>();
        Map<Identifier, Quest> kept = new LinkedHashMap<>();
        CustomLimits limits = CustomLimits.current();
        for (Quest quest : quests.values()) {
            Optional<String> problem = CustomRules.violation(quest, limits)
                    .or(() -> CustomRules.referencesCustom(quest));
            if (problem.isEmpty() && !chapters.containsKey(chapterIdOf(quest.id()))) {
                problem = Optional.of("its chapter " + chapterIdOf(quest.id()) + " is not defined");
            }
            if (problem.isPresent()) {
                issues.add(dropped(quest.id(), problem.get()));
                continue;
            }
            kept.put(quest.id(), quest);
            quest.objectives().stream().filter(UnknownObjective.class::isInstance).forEach(objective -> issues.add(
                    warning(quest.id(), "objective type " + objective.typeId() + " is unknown; it never completes")));
            quest.rewards().stream().filter(UnknownReward.class::isInstance).forEach(reward -> issues.add(
                    warning(quest.id(), "reward type " + reward.typeId() + " is unknown; it grants nothing")));
            if (presence == Presence.RUNTIME && quest.modAbsent()) {
                issues.add(warning(quest.id(), "the mod '" + quest.id().getNamespace() + "' is not loaded"));
            }
        }
        dropUnknownPrerequisites(kept, issues);
        Map<Identifier, Set<Identifier>> graph = CustomGraph.dependencies(kept.values());
        for (Map.Entry<Identifier, Set<Identifier>> node : graph.entrySet()) {
            if (CustomGraph.createsCycle(graph, node.getKey(), node.getValue())) {
                kept.remove(node.getKey());
                issues.add(dropped(node.getKey(), "its prerequisites form a cycle"));
            }
        }
        dropUnknownPrerequisites(kept, issues);

        Map<Identifier, Chapter> keptChapters = new LinkedHashMap<>();
        for (Chapter chapter : chapters.values()) {
            List<Chapter.Entry> entries = new ArrayList<>();
            Set<Identifier> placed = new LinkedHashSet<>();
            for (Chapter.Entry entry : chapter.quests()) {
                if (kept.containsKey(entry.quest()) && placed.add(entry.quest())) {
                    entries.add(entry);
                } else if (!quests.containsKey(entry.quest())) {
                    issues.add(warning(chapter.id(), "lists quest " + entry.quest() + ", which is not defined"));
                }
            }
            keptChapters.put(chapter.id(), new Chapter(chapter.id(), chapter.title(), chapter.icon(), entries));
        }
        return new Validated(Collections.unmodifiableMap(kept), Collections.unmodifiableMap(keptChapters),
                List.copyOf(issues));
    }

    /** Drops quests whose prerequisites are not kept, until none is left. */
    private static void dropUnknownPrerequisites(Map<Identifier, Quest> kept, List<ValidationIssue> issues) {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Quest quest : List.copyOf(kept.values())) {
                Optional<Identifier> missing = quest.prerequisites().stream()
                        .filter(prerequisite -> !kept.containsKey(prerequisite)).findFirst();
                if (missing.isPresent()) {
                    kept.remove(quest.id());
                    issues.add(dropped(quest.id(), "prerequisite " + missing.get() + " is not defined"));
                    changed = true;
                }
            }
        }
    }

    /** The chapter a quest id belongs to: its namespace and the first segment of its path. */
    private static Identifier chapterIdOf(Identifier quest) {
        int slash = quest.getPath().indexOf('/');
        String chapter = slash < 0 ? quest.getPath() : quest.getPath().substring(0, slash);
        return Identifier.fromNamespaceAndPath(quest.getNamespace(), chapter);
    }

    private static ValidationIssue dropped(Identifier id, String detail) {
        return new ValidationIssue(ValidationIssue.Severity.DROPPED, id, detail);
    }

    private static ValidationIssue warning(Identifier id, String detail) {
        return new ValidationIssue(ValidationIssue.Severity.WARNING, id, detail);
    }
}
