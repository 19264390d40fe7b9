package za.co.weldedor.neroquests.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.UUIDUtil;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/**
 * The payouts in flight, kept in a file: an attempt is written before its deposit and removed after
 * it, so whatever an unclean stop leaves behind can be settled at the next start.
 */
public final class PayoutJournal {

    /** One payout in flight; {@code core} marks a deposit through Core, which takes no request key. */
    public record Entry(UUID player, OwedReward reward, boolean core) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                UUIDUtil.STRING_CODEC.fieldOf("player").forGetter(Entry::player),
                OwedReward.CODEC.fieldOf("reward").forGetter(Entry::reward),
                Codec.BOOL.optionalFieldOf("core", false).forGetter(Entry::core)
        ).apply(inst, Entry::new));
    }

    /** How recovery settles each entry left behind. */
    public interface Settler {
        /** Pays a keyed entry again; true when it was paid. */
        boolean retry(UUID player, OwedReward reward);

        /** Keeps an entry that could not be paid as owed. */
        void keep(UUID player, OwedReward reward);

        /** Reports a Core deposit that cannot safely be repeated. */
        void unsettled(UUID player, OwedReward reward);
    }

    private final Path file;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public PayoutJournal(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                Entry.CODEC.listOf().parse(JsonOps.INSTANCE, JsonParser.parseString(Files.readString(file)))
                        .resultOrPartial(error -> NeroQuestsCommon.LOGGER.warn(
                                "[NeroQuests] Payout journal {}: {}", file, error))
                        .ifPresent(list -> list.forEach(entry -> entries.put(entry.reward().requestKey(), entry)));
            } catch (IOException | RuntimeException e) {
                NeroQuestsCommon.LOGGER.warn("[NeroQuests] The payout journal {} could not be read.", file, e);
            }
        }
    }

    /** Records a keyed payout through the economy before it is made. */
    public synchronized void begin(UUID player, OwedReward attempt) {
        begin(new Entry(player, attempt, false));
    }

    public synchronized void begin(Entry entry) {
        entries.put(entry.reward().requestKey(), entry);
        write();
    }

    /** The payout with this key is settled. */
    public synchronized void end(String requestKey) {
        if (entries.remove(requestKey) != null) {
            write();
        }
    }

    /**
     * Settles every entry left behind: Core deposits are reported, keyed payouts retried and kept
     * as owed when not paid. The journal is emptied; returns how many entries were found.
     */
    public static int recover(PayoutJournal journal, Settler settler) {
        List<Entry> left;
        synchronized (journal) {
            left = new ArrayList<>(journal.entries.values());
        }
        for (Entry entry : left) {
            if (entry.core()) {
                settler.unsettled(entry.player(), entry.reward());
            } else if (!settler.retry(entry.player(), entry.reward())) {
                settler.keep(entry.player(), entry.reward());
            }
            journal.end(entry.reward().requestKey());
        }
        return left.size();
    }

    private void write() {
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            String json = Entry.CODEC.listOf().encodeStart(JsonOps.INSTANCE, List.copyOf(entries.values()))
                    .getOrThrow().toString();
            Files.writeString(temp, json, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            NeroQuestsCommon.LOGGER.warn("[NeroQuests] The payout journal {} could not be written.", file, e);
        }
    }
}
