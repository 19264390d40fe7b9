package za.co.weldedor.neroquests.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;

/**
 * The world's quest progress: each player's progress rows and completions, the progress of
 * server-scope quests, how often each quest and chapter was completed in this world, the rewards
 * owed to each player, the daily contracts each player has done, and the counter behind payout
 * request keys, which never hands out a key twice.
 */
public final class QuestProgressState extends SavedData {

    /**
     * NAME labels this data in log lines and names its backup file, where the colon becomes an
     * underscore.
     */
    public static final String NAME = "neroquests:progress";
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroquests", "progress");
    /** The most owed entries kept per player; the oldest go first. */
    public static final int MAX_OWED = 256;
    /** Keys skipped at load, so keys handed out after the last save are never handed out again. */
    private static final long KEY_MARGIN = 1_000L;
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    /** One player's part of the state. */
    private static final class PlayerData {
        /**
         * Insertion order is kept, so completedQuests lists quests in the order their rows were
         * first stored.
         */
        final Map<Identifier, QuestProgress> progress = new LinkedHashMap<>();
        final List<OwedReward> owed = new ArrayList<>();
        /**
         * Sorted by UTC day number; markContractDone keeps only the current and previous day.
         */
        final Map<Long, Set<Identifier>> contracts = new TreeMap<>();
        final Set<Identifier> rewarded = new LinkedHashSet<>();
        boolean unlocksSuppressed;

        static final Codec<PlayerData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.unboundedMap(Identifier.CODEC, QuestProgress.CODEC).optionalFieldOf("progress", Map.of())
                        .forGetter(data -> data.progress),
                OwedReward.CODEC.listOf().optionalFieldOf("owed", List.of()).forGetter(data -> data.owed),
                Codec.unboundedMap(Codec.STRING.xmap(Long::valueOf, String::valueOf), Identifier.CODEC.listOf())
                        .optionalFieldOf("contracts", Map.of())
                        .forGetter(data -> data.contracts.entrySet().stream().collect(
                                Collectors.toMap(Map.Entry::getKey, entry -> List.copyOf(entry.getValue())))),
                Identifier.CODEC.listOf().optionalFieldOf("rewarded", List.of())
                        .forGetter(data -> List.copyOf(data.rewarded)),
                Codec.BOOL.optionalFieldOf("unlocks_suppressed", false).forGetter(data -> data.unlocksSuppressed)
        ).apply(inst, (progress, owed, contracts, rewarded, suppressed) -> {
            // The decoded collections may be immutable (the defaults are Map.of and List.of), so
            // they are copied into the mutable fields.
            PlayerData data = new PlayerData();
            data.progress.putAll(progress);
            data.owed.addAll(owed);
            data.rewarded.addAll(rewarded);
            // Each day's list becomes a set, which drops any duplicate contract ids.
            contracts.forEach((day, ids) -> data.contracts.put(day, new LinkedHashSet<>(ids)));
            data.unlocksSuppressed = suppressed;
            return data;
        }));
    }

    public static final Codec<QuestProgressState> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, PlayerData.CODEC).optionalFieldOf("players", Map.of())
                    .forGetter(state -> state.players),
            Codec.unboundedMap(Identifier.CODEC, QuestProgress.CODEC).optionalFieldOf("server_progress", Map.of())
                    .forGetter(state -> state.serverProgress),
            Codec.unboundedMap(Identifier.CODEC, Codec.LONG).optionalFieldOf("quest_completions", Map.of())
                    .forGetter(state -> state.questCompletions),
            Codec.unboundedMap(Identifier.CODEC, Codec.LONG).optionalFieldOf("chapter_completions", Map.of())
                    .forGetter(state -> state.chapterCompletions),
            Codec.LONG.optionalFieldOf("request_counter", 0L).forGetter(state -> state.requestCounter),
            Codec.STRING.listOf().optionalFieldOf("once_per_world", List.of())
                    .forGetter(state -> List.copyOf(state.oncePerWorld))
    ).apply(inst, (players, serverProgress, quests, chapters, counter, once) -> {
        QuestProgressState state = new QuestProgressState();
        state.players.putAll(players);
        state.serverProgress.putAll(serverProgress);
        state.questCompletions.putAll(quests);
        state.chapterCompletions.putAll(chapters);
        // The saved counter is the last key handed out before that save; loading skips ahead, so a
        // saved 4200 makes the next key 5201.
        state.requestCounter = counter + KEY_MARGIN;
        state.oncePerWorld.addAll(once);
        return state;
    }));

    public static final SavedDataType<QuestProgressState> TYPE =
            SavedDataCompat.type(ID, QuestProgressState::new, CODEC);

    private final Map<UUID, PlayerData> players = new LinkedHashMap<>();
    private final Map<Identifier, QuestProgress> serverProgress = new LinkedHashMap<>();
    private final Map<Identifier, Long> questCompletions = new LinkedHashMap<>();
    private final Map<Identifier, Long> chapterCompletions = new LinkedHashMap<>();
    private final Set<String> oncePerWorld = new LinkedHashSet<>();
    private long requestCounter;

    public static QuestProgressState get(MinecraftServer server) {
        // This goes through SavedDataRecovery, so a damaged file is set aside instead of failing
        // the load; the overworld holds the one copy per server.
        return SavedDataRecovery.get(server.overworld(), TYPE, QuestProgressState::new, NAME);
    }

    private PlayerData player(UUID player) {
        // This creates the player's row on demand; the read-only methods use players.get, so
        // reading never adds an empty row.
        return players.computeIfAbsent(player, id -> new PlayerData());
    }

    // --- progress ----------------------------------------------------------------------------

    public synchronized Map<Identifier, QuestProgress> playerProgress(UUID player) {
        PlayerData data = players.get(player);
        // The copy lets callers iterate without holding this object's lock and keeps them from
        // changing the state.
        return data == null ? Map.of() : Map.copyOf(data.progress);
    }

    public synchronized Optional<QuestProgress> progress(UUID player, Identifier quest) {
        PlayerData data = players.get(player);
        return data == null ? Optional.empty() : Optional.ofNullable(data.progress.get(quest));
    }

    public synchronized Optional<QuestProgress> serverProgress(Identifier quest) {
        return Optional.ofNullable(serverProgress.get(quest));
    }

    public synchronized void putProgress(UUID player, Identifier quest, QuestProgress progress) {
        PlayerData data = player(player);
        data.progress.put(quest, progress);
        // Completing any quest ends the quiet period that resetPlayer starts.
        if (progress.isComplete()) {
            data.unlocksSuppressed = false;
        }
        setDirty();
    }

    public synchronized void putServerProgress(Identifier quest, QuestProgress progress) {
        serverProgress.put(quest, progress);
        setDirty();
    }

    /** The player's completed player-scope quests. */
    public synchronized Set<Identifier> completedQuests(UUID player) {
        // A null player has no rows and gets an empty set.
        PlayerData data = player == null ? null : players.get(player);
        return data == null ? Set.of() : completed(data.progress);
    }

    /** The completed server-scope quests. */
    public synchronized Set<Identifier> completedServerQuests() {
        return completed(serverProgress);
    }

    private static Set<Identifier> completed(Map<Identifier, QuestProgress> rows) {
        Set<Identifier> out = new LinkedHashSet<>();
        rows.forEach((quest, progress) -> {
            if (progress.isComplete()) out.add(quest);
        });
        return Collections.unmodifiableSet(out);
    }

    /** Makes a completed repeatable quest new again for the player; true when it was complete. */
    public synchronized boolean rearmRepeatable(UUID player, Identifier quest) {
        PlayerData data = players.get(player);
        QuestProgress progress = data == null ? null : data.progress.get(quest);
        if (progress == null || !progress.isComplete()) {
            return false;
        }
        // The fingerprint is kept, so the next reconcile neither resets nor restamps the fresh
        // row.
        data.progress.put(quest, fresh(progress));
        setDirty();
        return true;
    }

    /** Removes one quest's row for the player (or the server's row, for a null player); true when there was one. */
    public synchronized boolean removeProgress(UUID player, Identifier quest) {
        // An unknown player gets a throwaway PlayerData: nothing is removed, false is returned,
        // and no row is added.
        Map<Identifier, QuestProgress> rows = player == null ? serverProgress
                : players.getOrDefault(player, new PlayerData()).progress;
        boolean removed = rows.remove(quest) != null;
        if (removed) setDirty();
        return removed;
    }

    /** Drops every player's progress on a deleted quest. */
    public synchronized void pruneQuest(Identifier quest) {
        // This marks the state dirty even when no row held the quest.
        players.values().forEach(data -> data.progress.remove(quest));
        serverProgress.remove(quest);
        setDirty();
    }

    /** Notes that the quest's rewards were paid to the player; true the first time. */
    public synchronized boolean markRewarded(UUID player, Identifier quest) {
        boolean first = player(player).rewarded.add(quest);
        if (first) setDirty();
        return first;
    }

    /** Whether the quest's rewards were already paid to the player. */
    public synchronized boolean wasRewarded(UUID player, Identifier quest) {
        PlayerData data = players.get(player);
        return data != null && data.rewarded.contains(quest);
    }

    /** Lets the quest's rewards be paid to the player again. */
    public synchronized void forgetRewarded(UUID player, Identifier quest) {
        PlayerData data = players.get(player);
        if (data != null && data.rewarded.remove(quest)) setDirty();
    }

    /** Forgets the player's progress; their unlock notices stay quiet until they complete a quest again. */
    public synchronized void resetPlayer(UUID player) {
        PlayerData data = player(player);
        data.progress.clear();
        data.unlocksSuppressed = true;
        setDirty();
    }

    /** Whether the player's quest-unlocked notices are held back. */
    public synchronized boolean isSuppressed(UUID player) {
        PlayerData data = players.get(player);
        return data != null && data.unlocksSuppressed;
    }

    private static QuestProgress fresh(QuestProgress old) {
        // No counters and not complete, but still tied to the same objective fingerprint.
        return new QuestProgress(List.of(), false, 0L, old.fingerprint(), 0L);
    }

    // --- reconciliation ------------------------------------------------------------------------

    /** What a reconciliation changed. */
    public record ReconcileResult(int reset, int stamped, int orphaned, int pruned) {
        public boolean changed() {
            return reset + stamped + orphaned + pruned > 0;
        }
    }

    /**
     * Brings every progress row in line with the quests' current objective fingerprints: rows
     * counted against other objectives lose their counters (a completion stays), rows without a
     * fingerprint are stamped, rows of quests no longer defined are orphaned, and orphans older than
     * {@code retentionDays} are pruned.
     */
    public synchronized ReconcileResult reconcile(Map<Identifier, Integer> fingerprints, int retentionDays,
            long nowMillis) {
        // The slots are, in order: reset, stamped, orphaned, pruned.
        int[] counts = new int[4];
        List<Map<Identifier, QuestProgress>> tables = new ArrayList<>();
        players.values().forEach(data -> tables.add(data.progress));
        // The server's rows are reconciled the same way as each player's.
        tables.add(serverProgress);
        for (Map<Identifier, QuestProgress> rows : tables) {
            // An explicit iterator lets pruned rows be removed while iterating.
            Iterator<Map.Entry<Identifier, QuestProgress>> it = rows.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Identifier, QuestProgress> row = it.next();
                QuestProgress progress = row.getValue();
                Integer current = fingerprints.get(row.getKey());
                if (current == null) {
                    // orphanedAt 0 means not orphaned; the first pass only stamps the time, and a
                    // later pass prunes the row once retention has run out.
                    if (progress.orphanedAt() == 0L) {
                        row.setValue(progress.orphaned(nowMillis));
                        counts[2]++;
                    } else if (nowMillis - progress.orphanedAt() > retentionDays * DAY_MILLIS) {
                        it.remove();
                        counts[3]++;
                    }
                    continue;
                }
                // A quest that is defined again loses its orphan mark; no counter covers this, so
                // the dirty flag is set here.
                if (progress.orphanedAt() != 0L) {
                    progress = progress.orphaned(0L);
                    setDirty();
                }
                if (progress.fingerprint().isEmpty()) {
                    progress = progress.withFingerprint(current);
                    counts[1]++;
                } else if (progress.fingerprint().get().intValue() != current) {
                    // Only the counters are dropped; complete and completedAt are carried over, so
                    // a finished quest stays finished when its objectives change.
                    progress = new QuestProgress(List.of(), progress.complete(), progress.completedAt(),
                            Optional.of(current), 0L);
                    counts[0]++;
                }
                // Rows are written back even when unchanged; the dirty flag follows the counters.
                row.setValue(progress);
            }
        }
        ReconcileResult result = new ReconcileResult(counts[0], counts[1], counts[2], counts[3]);
        if (result.changed()) setDirty();
        return result;
    }

    // --- world counters ---------------------------------------------------------------------------

    /** Counts one more completion of the quest in this world; returns the new count. */
    public synchronized long recordQuestCompletion(Identifier quest) {
        setDirty();
        // The first completion stores 1.
        return questCompletions.merge(quest, 1L, Long::sum);
    }

    public synchronized long recordChapterCompletion(Identifier chapter) {
        setDirty();
        return chapterCompletions.merge(chapter, 1L, Long::sum);
    }

    /** Claims a once-per-world reward; true only the first time. */
    public synchronized boolean claimOncePerWorld(Identifier quest, int rewardIndex) {
        // One claim per quest and reward index, e.g. "neroquests:intro#0"; the same reward can
        // never be claimed twice.
        boolean first = oncePerWorld.add(quest + "#" + rewardIndex);
        if (first) setDirty();
        return first;
    }

    /** A request key never handed out before in this world. */
    public synchronized String nextRequestKey(String prefix, Identifier source) {
        // The counter is incremented before use, so the saved value is always the last key handed
        // out.
        requestCounter++;
        setDirty();
        // For example, prefix "pay:", source neroquests:intro and counter 5 give
        // "pay:neroquests:intro#5".
        return prefix + source + "#" + requestCounter;
    }

    // --- owed rewards -----------------------------------------------------------------------------

    public synchronized boolean hasOwed(UUID player) {
        PlayerData data = players.get(player);
        return data != null && !data.owed.isEmpty();
    }

    /** A copy of the player's owed entries, oldest first. */
    public synchronized List<OwedReward> owed(UUID player) {
        PlayerData data = players.get(player);
        return data == null ? List.of() : List.copyOf(data.owed);
    }

    /** Appends an owed entry; returns how many of the oldest entries the cap dropped. */
    public synchronized int addOwed(UUID player, OwedReward reward) {
        List<OwedReward> owed = player(player).owed;
        owed.add(reward);
        int dropped = 0;
        // At most one entry over the cap is expected per call: the 257th entry pushes out the
        // oldest.
        while (owed.size() > MAX_OWED) {
            owed.remove(0);
            dropped++;
        }
        setDirty();
        return dropped;
    }

    public synchronized void updateOwed(UUID player, OwedReward old, OwedReward replacement) {
        updateOwed(player, old, replacement, false);
    }

    /**
     * Replaces the entry equal to {@code old} with {@code replacement}, or removes it when that is
     * null; with {@code toBack} the replacement goes to the end of the queue.
     */
    public synchronized void updateOwed(UUID player, OwedReward old, OwedReward replacement, boolean toBack) {
        PlayerData data = players.get(player);
        // This matches by equals, and only the first equal entry is affected.
        int index = data == null ? -1 : data.owed.indexOf(old);
        if (index < 0) {
            return;
        }
        data.owed.remove(index);
        if (replacement != null) {
            // After the removal, size() is the end of the queue.
            data.owed.add(toBack ? data.owed.size() : index, replacement);
        }
        setDirty();
    }

    /** Replaces (or, with null, removes) the entry with this request key; true when there was one. */
    public synchronized boolean replaceOwedByKey(UUID player, String requestKey, OwedReward replacement) {
        int index = indexOfKey(player, requestKey);
        if (index < 0) {
            return false;
        }
        // This row exists, since indexOfKey found an entry in it.
        List<OwedReward> owed = players.get(player).owed;
        if (replacement == null) {
            owed.remove(index);
        } else {
            owed.set(index, replacement);
        }
        setDirty();
        return true;
    }

    /** Takes the entry with this request key out of the queue; returns where it was, or -1. */
    public synchronized int takeOwedByKey(UUID player, String requestKey) {
        int index = indexOfKey(player, requestKey);
        if (index >= 0) {
            players.get(player).owed.remove(index);
            setDirty();
        }
        return index;
    }

    /** Puts back what is left of a taken entry at its old place; nothing when the remainder is null. */
    public synchronized void settleTaken(UUID player, int index, OwedReward taken, OwedReward remainder) {
        if (remainder == null) {
            return;
        }
        List<OwedReward> owed = player(player).owed;
        // The queue may have changed since the take, so the index is clamped: index 5 with 3
        // entries left puts the remainder at the end, and a negative index puts it at the front.
        owed.add(Math.max(0, Math.min(index, owed.size())), remainder);
        setDirty();
    }

    private int indexOfKey(UUID player, String requestKey) {
        PlayerData data = players.get(player);
        // A null or empty key never matches, so entries without a key can't be reached by key.
        if (data == null || requestKey == null || requestKey.isEmpty()) {
            return -1;
        }
        for (int index = 0; index < data.owed.size(); index++) {
            if (requestKey.equals(data.owed.get(index).requestKey())) return index;
        }
        return -1;
    }

    // --- daily contracts --------------------------------------------------------------------------

    public synchronized boolean contractDone(UUID player, long utcDay, Identifier contract) {
        PlayerData data = players.get(player);
        return data != null && data.contracts.getOrDefault(utcDay, Set.of()).contains(contract);
    }

    /** Marks the contract done for the day; days before yesterday are forgotten. */
    public synchronized void markContractDone(UUID player, long utcDay, Identifier contract) {
        Map<Long, Set<Identifier>> contracts = player(player).contracts;
        contracts.computeIfAbsent(utcDay, day -> new LinkedHashSet<>()).add(contract);
        // Marking day 100 keeps days 99 and 100 (and any later day) and drops day 98 and earlier.
        contracts.keySet().removeIf(day -> day < utcDay - 1);
        setDirty();
    }
}
