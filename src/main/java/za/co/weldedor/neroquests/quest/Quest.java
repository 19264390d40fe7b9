package za.co.weldedor.neroquests.quest;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/**
 * One quest: its text (translation keys, or plain text for custom quests), icon, prerequisites,
 * objectives and rewards, the scope whose completion it tracks, and the gate that must be open
 * before it is shown.
 */
public record Quest(Identifier id, String title, String description, Identifier icon,
                    List<Identifier> prerequisites, List<ObjectiveSpec> objectives, List<RewardSpec> rewards,
                    QuestScope scope, Optional<Identifier> visibleGate) {

    public static final Identifier DEFAULT_ICON = Identifier.fromNamespaceAndPath("minecraft", "book");

    /**
     * The body of {@code data/<ns>/neroquests/quests/<chapter>/<quest>.json}: the quest without its
     * id, which the file's path gives.
     */
    public record Data(String title, String description, Identifier icon, List<Identifier> prerequisites,
                       List<ObjectiveSpec> objectives, List<RewardSpec> rewards, QuestScope scope,
                       Optional<Identifier> visibleGate) {
    }

    public static final Codec<Data> DATA_CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("title").forGetter(Data::title),
            Codec.STRING.optionalFieldOf("description", "").forGetter(Data::description),
            Identifier.CODEC.optionalFieldOf("icon", DEFAULT_ICON).forGetter(Data::icon),
            Identifier.CODEC.listOf().optionalFieldOf("prerequisites", List.of()).forGetter(Data::prerequisites),
            ObjectiveSpec.CODEC.listOf().fieldOf("objectives").forGetter(Data::objectives),
            RewardSpec.CODEC.listOf().optionalFieldOf("rewards", List.of()).forGetter(Data::rewards),
            QuestScope.CODEC.optionalFieldOf("scope", QuestScope.PLAYER).forGetter(Data::scope),
            Identifier.CODEC.optionalFieldOf("visible_gate").forGetter(Data::visibleGate)
    ).apply(inst, Data::new));

    public Quest {
        prerequisites = List.copyOf(prerequisites);
        objectives = List.copyOf(objectives);
        rewards = List.copyOf(rewards);
    }

    public Quest(Identifier id, Data data) {
        this(id, data.title(), data.description(), data.icon(), data.prerequisites(), data.objectives(),
                data.rewards(), data.scope(), data.visibleGate());
    }

    public QuestSource source() {
        return QuestSource.of(id);
    }

    /** Whether the quest belongs to a known mod that is not loaded here. */
    public boolean modAbsent() {
        return QuestSources.modAbsent(id);
    }

    /** Whether the quest is shown: it has no visible gate, or that gate is open. */
    public boolean isVisible(Set<Identifier> openGates) {
        return visibleGate.isEmpty() || openGates.contains(visibleGate.get());
    }
}
