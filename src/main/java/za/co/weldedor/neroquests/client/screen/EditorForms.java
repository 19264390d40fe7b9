/*
 * Backs the graph editor's forms. The enums form the catalog: each objective kind names its JSON
 * type path, what it targets and whether it takes a count, and each reward kind says whether it
 * needs an id and an amount. Drafts are immutable records changed through with-methods.
 * objectiveJson and rewardJson check a draft and build its JSON or yield empty, and draftOf maps a
 * loaded objective back into a draft. The remaining helpers re-encode loaded specs through their
 * codecs, copy-edit JSON arrays, and total rewards or split durations for display.
 */
package za.co.weldedor.neroquests.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.custom.CustomRules;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.objective.CollectItemObjective;
import za.co.weldedor.neroquests.quest.objective.CraftItemObjective;
import za.co.weldedor.neroquests.quest.objective.CustomEventObjective;
import za.co.weldedor.neroquests.quest.objective.EntityTarget;
import za.co.weldedor.neroquests.quest.objective.GateOpenObjective;
import za.co.weldedor.neroquests.quest.objective.ItemTarget;
import za.co.weldedor.neroquests.quest.objective.KillEntityObjective;
import za.co.weldedor.neroquests.quest.objective.ManualObjective;
import za.co.weldedor.neroquests.quest.objective.QuestCompleteObjective;
import za.co.weldedor.neroquests.quest.objective.ReachDimensionObjective;
import za.co.weldedor.neroquests.quest.objective.VisitStructureObjective;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.ItemReward;
import za.co.weldedor.neroquests.quest.reward.XpReward;

/**
 * The model behind the graph editor: the objective/reward type catalogs and validation, turning
 * draft field text into objective and reward JSON.
 */
public final class EditorForms {
  /**
   * Inclusive range for objective counts and for xp and currency amounts.
   */
  public static final int MIN_COUNT = 1;
  public static final int MAX_COUNT = 1_000_000;

  /** What an objective points at — also the field it serialises under for data types. */
  public enum Target {
    ITEM(true),
    ENTITY(true),
    DIMENSION(false),
    STRUCTURE(true),
    GATE(false),
    CHANNEL(false),
    QUEST(false),
    LABEL(false);

    private final boolean taggable;

    Target(boolean taggable) {
      this.taggable = taggable;
    }

    public boolean taggable() {
      return taggable;
    }
  }

  /** The objective types. */
  public enum ObjectiveKind {
    /**
     * The third flag decides whether objectiveJson validates and writes a count.
     */
    COLLECT_ITEM("collect_item", Target.ITEM, true),
    CRAFT_ITEM("craft_item", Target.ITEM, true),
    KILL_ENTITY("kill_entity", Target.ENTITY, true),
    REACH_DIMENSION("reach_dimension", Target.DIMENSION, false),
    VISIT_STRUCTURE("visit_structure", Target.STRUCTURE, false),
    GATE_OPEN("gate_open", Target.GATE, false),
    CUSTOM_EVENT("custom_event", Target.CHANNEL, true),
    QUEST_COMPLETE("quest_complete", Target.QUEST, false),
    MANUAL("manual", Target.LABEL, false);

    private final String path;
    private final Target target;
    private final boolean counted;

    ObjectiveKind(String path, Target target, boolean counted) {
      this.path = path;
      this.target = target;
      this.counted = counted;
    }

    public String path() {
      return path;
    }

    public Target target() {
      return target;
    }

    /** Whether the objective carries a count (manual/quest_complete are fixed 1). */
    public boolean counted() {
      return counted;
    }

    /**
     * Every objective type lives in the neroquests namespace under its path, for example
     * neroquests:collect_item.
     */
    public Identifier typeId() {
      return Identifier.fromNamespaceAndPath("neroquests", path);
    }

    public String key() {
      return "gui.neroquests.editor.objective_type." + path;
    }

    /**
     * Cycles through declaration order and wraps, so MANUAL.next() is COLLECT_ITEM.
     */
    public ObjectiveKind next() {
      ObjectiveKind[] all = values();
      return all[(ordinal() + 1) % all.length];
    }
  }

  /** The reward types. */
  public enum RewardKind {
    /**
     * LOOT_TABLE is the one kind with an id but no amount; XP and CURRENCY have an amount but no
     * id.
     */
    ITEM("item", true, true),
    XP("xp", false, true),
    CURRENCY("currency", false, true),
    LOOT_TABLE("loot_table", true, false);

    private final String path;
    private final boolean hasId;
    private final boolean hasAmount;

    RewardKind(String path, boolean hasId, boolean hasAmount) {
      this.path = path;
      this.hasId = hasId;
      this.hasAmount = hasAmount;
    }

    public String path() {
      return path;
    }

    public boolean hasId() {
      return hasId;
    }

    public boolean hasAmount() {
      return hasAmount;
    }

    public String key() {
      return "gui.neroquests.editor.reward_type." + path;
    }

    public RewardKind next() {
      RewardKind[] all = values();
      return all[(ordinal() + 1) % all.length];
    }
  }

  /**
   * A draft objective as the form edits it: the raw target text, which decides id-vs-tag at build
   * time. {@code target} of {@link ObjectiveKind#MANUAL} is the label text itself.
   */
  public record ObjectiveDraft(
      ObjectiveKind kind, String target, int count, boolean consume) {

    public static final ObjectiveDraft DEFAULT =
        new ObjectiveDraft(ObjectiveKind.COLLECT_ITEM, "", 1, false);

    /**
     * Target text survives only when the new kind points at the same Target: switching
     * COLLECT_ITEM to CRAFT_ITEM keeps minecraft:stone, switching it to KILL_ENTITY clears it;
     * count and consume always carry over.
     */
    public ObjectiveDraft withKind(ObjectiveKind kind) {
      return new ObjectiveDraft(
          kind, kind.target() == this.kind.target() ? target : "", count, consume);
    }

    public ObjectiveDraft withTarget(String target) {
      return new ObjectiveDraft(kind, target, count, consume);
    }

    public ObjectiveDraft withCount(int count) {
      return new ObjectiveDraft(kind, target, count, consume);
    }

    public ObjectiveDraft withConsume(boolean consume) {
      return new ObjectiveDraft(kind, target, count, consume);
    }
  }

  public record RewardDraft(RewardKind kind, String id, long amount) {

    public static final RewardDraft DEFAULT = new RewardDraft(RewardKind.XP, "", 10L);

    /**
     * The id is kept only when both kinds agree on having one, and the amount resets to 1 for ITEM
     * and LOOT_TABLE. Example: XP with 10 becomes CURRENCY with 10, but XP switched to ITEM gets
     * an empty id and amount 1.
     */
    public RewardDraft withKind(RewardKind kind) {
      return new RewardDraft(
          kind,
          kind.hasId() == this.kind.hasId() ? id : "",
          kind == RewardKind.ITEM ? 1L : kind == RewardKind.LOOT_TABLE ? 1L : amount);
    }

    public RewardDraft withId(String id) {
      return new RewardDraft(kind, id, amount);
    }

    public RewardDraft withAmount(long amount) {
      return new RewardDraft(kind, id, amount);
    }
  }

  /** A leading {@code #} marks a tag; everything else must parse as a registry id. */
  public static boolean isTag(String text) {
    return text != null && text.trim().startsWith("#");
  }

  /** Parses id or tag text to a plain identifier, or empty when it is not valid either way. */
  public static Optional<Identifier> id(String text) {
    // Example: "  #minecraft:logs " becomes minecraft:logs; a lone "#" or blank text is empty, as
    // is any text Identifier.tryParse rejects.
    if (text == null) return Optional.empty();
    String trimmed = text.trim();
    if (trimmed.startsWith("#")) trimmed = trimmed.substring(1);
    if (trimmed.isEmpty()) return Optional.empty();
    return Optional.ofNullable(Identifier.tryParse(trimmed));
  }

  /**
   * Bounds are inclusive; non-numeric text and values beyond long range both throw
   * NumberFormatException and become empty.
   */
  public static Optional<Long> number(String text, long min, long max) {
    if (text == null) return Optional.empty();
    try {
      long value = Long.parseLong(text.trim());
      return value >= min && value <= max ? Optional.of(value) : Optional.empty();
    } catch (NumberFormatException ignored) {
      return Optional.empty();
    }
  }

  /**
   * Builds the objective JSON for a draft, or empty when a required field is missing or invalid.
   * Tag targets serialise under the {@code tag} field.
   */
  public static Optional<JsonObject> objectiveJson(ObjectiveDraft draft) {
    ObjectiveKind kind = draft.kind();
    JsonObject json = new JsonObject();
    json.addProperty("type", kind.typeId().toString());

    // MANUAL labels are free text: only trimmed and required non-empty, never parsed as an id.
    if (kind.target() == Target.LABEL) {
      String label = draft.target() == null ? "" : draft.target().trim();
      if (label.isEmpty()) return Optional.empty();
      json.addProperty("label", label);
      return Optional.of(json);
    }

    Optional<Identifier> identifier = id(draft.target());
    if (identifier.isEmpty()) return Optional.empty();
    boolean tagged = isTag(draft.target());
    // A tag on a target that cannot take one fails the whole objective rather than being written
    // as a plain id.
    if (tagged && !kind.target().taggable()) return Optional.empty();

    String field =
        switch (kind.target()) {
          case ITEM -> tagged ? "tag" : "item";
          case ENTITY -> tagged ? "tag" : "entity";
          case STRUCTURE -> tagged ? "tag" : "structure";
          case DIMENSION -> "dimension";
          case GATE -> "gate";
          case CHANNEL -> "channel";
          case QUEST -> "quest";
          case LABEL -> "label";
        };
    json.addProperty(field, identifier.get().toString());

    // Only counted kinds write count, and only within MIN_COUNT..MAX_COUNT; other kinds omit the
    // field.
    if (kind.counted()) {
      if (draft.count() < MIN_COUNT || draft.count() > MAX_COUNT) return Optional.empty();
      json.addProperty("count", draft.count());
    }
    // consume is written only for COLLECT_ITEM and only when true, so false is left out.
    if (kind == ObjectiveKind.COLLECT_ITEM && draft.consume()) {
      json.addProperty("consume", true);
    }
    return Optional.of(json);
  }

  /** Builds the reward JSON for a draft, or empty when required fields are missing or invalid. */
  public static Optional<JsonObject> rewardJson(RewardDraft draft) {
    JsonObject json = new JsonObject();
    json.addProperty(
        "type",
        Identifier.fromNamespaceAndPath("neroquests", draft.kind().path()).toString());
    switch (draft.kind()) {
      case ITEM -> {
        Optional<Identifier> item = id(draft.id());
        // Item rewards need a plain id (a tag is rejected) and a count from 1 to
        // CustomRules.MAX_ITEM_COUNT.
        if (item.isEmpty() || isTag(draft.id()) || draft.amount() < 1 || draft.amount() > CustomRules.MAX_ITEM_COUNT) {
          return Optional.empty();
        }
        json.addProperty("item", item.get().toString());
        json.addProperty("count", (int) draft.amount());
      }
      case XP -> {
        // XP is written as an int, which always holds a value capped at MAX_COUNT.
        if (draft.amount() < 1 || draft.amount() > MAX_COUNT) return Optional.empty();
        json.addProperty("amount", (int) draft.amount());
      }
      case CURRENCY -> {
        if (draft.amount() < 1 || draft.amount() > MAX_COUNT) return Optional.empty();
        // Currency keeps the long value.
        json.addProperty("amount", draft.amount());
      }
      // The draft amount is ignored here; only a plain table id is written.
      case LOOT_TABLE -> {
        Optional<Identifier> table = id(draft.id());
        if (table.isEmpty() || isTag(draft.id())) return Optional.empty();
        json.addProperty("table", table.get().toString());
      }
    }
    return Optional.of(json);
  }

  /** Maps a loaded objective back to a draft, or empty for an objective type the form lacks. */
  public static Optional<ObjectiveDraft> draftOf(ObjectiveSpec spec) {
    // Counted kinds take their count from the spec, the others a fixed 1; consume is read only
    // from collect objectives.
    if (spec instanceof CollectItemObjective collect) {
      return Optional.of(
          new ObjectiveDraft(
              ObjectiveKind.COLLECT_ITEM, itemText(collect.selector()), collect.count(),
              collect.consume()));
    }
    if (spec instanceof CraftItemObjective craft) {
      return Optional.of(
          new ObjectiveDraft(
              ObjectiveKind.CRAFT_ITEM, itemText(craft.selector()), craft.count(), false));
    }
    if (spec instanceof KillEntityObjective kill) {
      return Optional.of(
          new ObjectiveDraft(
              ObjectiveKind.KILL_ENTITY, entityText(kill.selector()), kill.count(), false));
    }
    if (spec instanceof ReachDimensionObjective reach) {
      return Optional.of(
          new ObjectiveDraft(
              ObjectiveKind.REACH_DIMENSION, reach.dimension().toString(), 1, false));
    }
    if (spec instanceof VisitStructureObjective visit) {
      // A structure id wins, else its tag with a leading #, else empty text, so the draft
      // round-trips through isTag.
      String text =
          visit.structure()
              .map(Identifier::toString)
              .orElseGet(() -> visit.tag().map(tag -> "#" + tag).orElse(""));
      return Optional.of(new ObjectiveDraft(ObjectiveKind.VISIT_STRUCTURE, text, 1, false));
    }
    if (spec instanceof GateOpenObjective gate) {
      return Optional.of(
          new ObjectiveDraft(ObjectiveKind.GATE_OPEN, gate.gate().toString(), 1, false));
    }
    if (spec instanceof CustomEventObjective event) {
      return Optional.of(
          new ObjectiveDraft(
              ObjectiveKind.CUSTOM_EVENT, event.channel().toString(), event.count(), false));
    }
    if (spec instanceof QuestCompleteObjective complete) {
      return Optional.of(
          new ObjectiveDraft(ObjectiveKind.QUEST_COMPLETE, complete.quest().toString(), 1, false));
    }
    if (spec instanceof ManualObjective manual) {
      return Optional.of(new ObjectiveDraft(ObjectiveKind.MANUAL, manual.label(), 1, false));
    }
    return Optional.empty();
  }

  /**
   * Same id-else-#tag-else-empty order as structures, for item selectors.
   */
  private static String itemText(ItemTarget target) {
    return target
        .item()
        .map(Identifier::toString)
        .orElseGet(() -> target.tag().map(tag -> "#" + tag).orElse(""));
  }

  private static String entityText(EntityTarget target) {
    return target
        .entity()
        .map(Identifier::toString)
        .orElseGet(() -> target.tag().map(tag -> "#" + tag).orElse(""));
  }

  /** A quest's loaded objectives re-serialised as a JSON array; entries that fail to encode are skipped. */
  public static JsonArray objectivesJson(List<ObjectiveSpec> objectives) {
    // An objective whose encoding fails is dropped, so the array can be shorter than the list and
    // later indices shift down.
    JsonArray array = new JsonArray();
    for (ObjectiveSpec objective : objectives) {
      ObjectiveSpec.CODEC.encodeStart(JsonOps.INSTANCE, objective).result().ifPresent(array::add);
    }
    return array;
  }

  /**
   * Rewards that fail to encode are dropped the same way.
   */
  public static JsonArray rewardsJson(List<RewardSpec> rewards) {
    JsonArray array = new JsonArray();
    for (RewardSpec reward : rewards) {
      RewardSpec.CODEC.encodeStart(JsonOps.INSTANCE, reward).result().ifPresent(array::add);
    }
    return array;
  }

  /** A copy of the array with one element replaced, or the element appended (index out of range). */
  public static JsonArray with(JsonArray array, int index, JsonElement element) {
    // Works on a deep copy, so the caller's array is unchanged; an index of -1 or size appends.
    JsonArray out = array.deepCopy();
    if (index >= 0 && index < out.size()) {
      out.set(index, element);
    } else {
      out.add(element);
    }
    return out;
  }

  /** A copy of the array without one element (out-of-range is a no-op). */
  public static JsonArray without(JsonArray array, int index) {
    JsonArray out = array.deepCopy();
    if (index >= 0 && index < out.size()) out.remove(index);
    return out;
  }

  /** The reward totals: total entries, item stacks, xp, currency. */
  public record Totals(int rewards, int stacks, long xp, long currency) {}

  /**
   * rewards counts every entry, loot tables included, while stacks, xp and currency sum only their
   * own kinds.
   */
  public static Totals totals(List<RewardSpec> rewards) {
    int stacks = 0;
    long xp = 0;
    long currency = 0;
    for (RewardSpec reward : rewards) {
      if (reward instanceof ItemReward) {
        stacks++;
      } else if (reward instanceof XpReward xpReward) {
        xp += xpReward.amount();
      } else if (reward instanceof CurrencyReward currencyReward) {
        currency += currencyReward.amount();
      }
    }
    return new Totals(rewards.size(), stacks, xp, currency);
  }

  /** Days, hours and minutes of a duration in seconds; leftover seconds are dropped. */
  public static long[] splitDuration(long seconds) {
    // Negative input counts as 0. Example: 90061 seconds gives 1 day, 90061 % 86400 = 3661 so 1
    // hour, 90061 % 3600 = 61 so 1 minute, and the last second is dropped.
    long total = Math.max(0, seconds);
    return new long[] {total / 86400, total % 86400 / 3600, total % 3600 / 60};
  }

  private EditorForms() {}
}
