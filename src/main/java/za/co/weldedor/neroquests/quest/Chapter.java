package za.co.weldedor.neroquests.quest;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/** A chapter of the book: its title (a translation key, or plain text when custom), icon and quest map. */
public record Chapter(Identifier id, String title, Identifier icon, List<Entry> quests) {

    public static final Identifier DEFAULT_ICON = Identifier.fromNamespaceAndPath("minecraft", "writable_book");

    /** A quest placed on the chapter's map, at grid cell {@code x, y}. */
    public record Entry(Identifier quest, int x, int y) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Identifier.CODEC.fieldOf("quest").forGetter(Entry::quest),
                Codec.INT.optionalFieldOf("x", 0).forGetter(Entry::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(Entry::y)
        ).apply(inst, Entry::new));
    }

    /** The body of {@code data/<ns>/neroquests/chapters/<slug>.json}. */
    public record Data(String title, Identifier icon, List<Entry> quests) {
    }

    public static final Codec<Data> DATA_CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("title").forGetter(Data::title),
            Identifier.CODEC.optionalFieldOf("icon", DEFAULT_ICON).forGetter(Data::icon),
            Entry.CODEC.listOf().optionalFieldOf("quests", List.of()).forGetter(Data::quests)
    ).apply(inst, Data::new));

    public Chapter {
        quests = List.copyOf(quests);
    }

    public Chapter(Identifier id, Data data) {
        this(id, data.title(), data.icon(), data.quests());
    }

    public QuestSource source() {
        return QuestSource.of(id);
    }

    /** Whether the chapter belongs to a known mod that is not loaded here. */
    public boolean modAbsent() {
        return QuestSources.modAbsent(id);
    }

    /** Where the quest sits on this chapter's map. */
    public Optional<Entry> entry(Identifier quest) {
        return quests.stream().filter(entry -> entry.quest().equals(quest)).findFirst();
    }
}
