package za.co.weldedor.neroquests.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * One player's progress on one quest: a counter per objective, whether and when it completed, the
 * fingerprint of the objectives it was counted against, and when it was orphaned (0 while its quest
 * is defined).
 */
public record QuestProgress(List<Integer> counters, boolean complete, long completedAt,
                            Optional<Integer> fingerprint, long orphanedAt) {

    public static final QuestProgress EMPTY = new QuestProgress(List.of(), false, 0L, Optional.empty(), 0L);

    public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.listOf().optionalFieldOf("counters", List.of()).forGetter(QuestProgress::counters),
            Codec.BOOL.optionalFieldOf("complete", false).forGetter(QuestProgress::complete),
            Codec.LONG.optionalFieldOf("completed_at", 0L).forGetter(QuestProgress::completedAt),
            Codec.INT.optionalFieldOf("fingerprint").forGetter(QuestProgress::fingerprint),
            Codec.LONG.optionalFieldOf("orphaned_at", 0L).forGetter(QuestProgress::orphanedAt)
    ).apply(inst, QuestProgress::new));

    public QuestProgress {
        counters = List.copyOf(counters);
    }

    /** The counter of objective {@code index}; 0 when it has none. */
    public int counter(int index) {
        return index >= 0 && index < counters.size() ? counters.get(index) : 0;
    }

    public boolean isComplete() {
        return complete;
    }

    public QuestProgress withCounter(int index, int value) {
        List<Integer> next = new ArrayList<>(counters);
        while (next.size() <= index) {
            next.add(0);
        }
        next.set(index, value);
        return new QuestProgress(next, complete, completedAt, fingerprint, orphanedAt);
    }

    public QuestProgress completed(long now) {
        return new QuestProgress(counters, true, now, fingerprint, orphanedAt);
    }

    public QuestProgress withFingerprint(int value) {
        return new QuestProgress(counters, complete, completedAt, Optional.of(value), orphanedAt);
    }

    public QuestProgress orphaned(long now) {
        return new QuestProgress(counters, complete, completedAt, fingerprint, now);
    }
}
