package za.co.weldedor.neroquests.data;

import java.util.Locale;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * A reward kept for a player because it could not be delivered: currency still to be paid, or
 * items or experience still to be handed over. The request key makes each payout idempotent; it is
 * empty only for entries from before keys existed.
 *
 * @param currency   the currency of a currency entry, else null
 * @param item       the item of an item entry, else null
 * @param components the item's component patch as NBT (empty when none)
 */
public record OwedReward(String requestKey, Kind kind, Identifier currency, Identifier item, CompoundTag components,
                         long amount, String reason, Identifier source, long createdAt, int attempts,
                         boolean permanent) {

    /** What an entry holds. */
    public enum Kind {
        CURRENCY, ITEM, XP;

        public static final Codec<Kind> CODEC = Codec.STRING.comapFlatMap(Kind::parse, Kind::serialName);

        /** The name in saved data and in NeroLink's JSON. */
        public String serialName() {
            return name().toLowerCase(Locale.ROOT);
        }

        private static DataResult<Kind> parse(String name) {
            for (Kind kind : values()) {
                if (kind.serialName().equals(name)) return DataResult.success(kind);
            }
            return DataResult.error(() -> "Unknown owed reward kind '" + name + "'");
        }
    }

    public static final Codec<OwedReward> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.optionalFieldOf("key", "").forGetter(OwedReward::requestKey),
            Kind.CODEC.optionalFieldOf("kind", Kind.CURRENCY).forGetter(OwedReward::kind),
            Identifier.CODEC.optionalFieldOf("currency").forGetter(entry -> Optional.ofNullable(entry.currency())),
            Identifier.CODEC.optionalFieldOf("item").forGetter(entry -> Optional.ofNullable(entry.item())),
            CompoundTag.CODEC.optionalFieldOf("components", new CompoundTag()).forGetter(OwedReward::components),
            Codec.LONG.fieldOf("amount").forGetter(OwedReward::amount),
            Codec.STRING.optionalFieldOf("reason", "quest_reward").forGetter(OwedReward::reason),
            Identifier.CODEC.fieldOf("source").forGetter(OwedReward::source),
            Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(OwedReward::createdAt),
            Codec.INT.optionalFieldOf("attempts", 0).forGetter(OwedReward::attempts),
            Codec.BOOL.optionalFieldOf("permanent", false).forGetter(OwedReward::permanent)
    ).apply(inst, (key, kind, currency, item, components, amount, reason, source, createdAt, attempts, permanent) ->
            new OwedReward(key, kind, currency.orElse(null), item.orElse(null), components, amount, reason, source,
                    createdAt, attempts, permanent)));

    public OwedReward {
        requestKey = requestKey == null ? "" : requestKey;
        components = components == null ? new CompoundTag() : components;
    }

    /** A currency entry. */
    public OwedReward(String requestKey, Identifier currency, long amount, String reason, Identifier source,
            long createdAt, int attempts) {
        this(requestKey, currency, amount, reason, source, createdAt, attempts, false);
    }

    /** A currency entry, permanent when the economy refused it for good. */
    public OwedReward(String requestKey, Identifier currency, long amount, String reason, Identifier source,
            long createdAt, int attempts, boolean permanent) {
        this(requestKey, Kind.CURRENCY, currency, null, new CompoundTag(), amount, reason, source, createdAt, attempts,
                permanent);
    }

    public static OwedReward item(String requestKey, Identifier item, int count, CompoundTag components, String reason,
            Identifier source, long createdAt) {
        return new OwedReward(requestKey, Kind.ITEM, null, item, components, count, reason, source, createdAt, 0, false);
    }

    public static OwedReward xp(String requestKey, int points, String reason, Identifier source, long createdAt) {
        return new OwedReward(requestKey, Kind.XP, null, null, new CompoundTag(), points, reason, source, createdAt, 0,
                false);
    }

    public boolean isCurrency() {
        return kind == Kind.CURRENCY;
    }

    public OwedReward withRequestKey(String key) {
        return new OwedReward(key, kind, currency, item, components, amount, reason, source, createdAt, attempts,
                permanent);
    }

    public OwedReward withAmount(long newAmount) {
        return new OwedReward(requestKey, kind, currency, item, components, newAmount, reason, source, createdAt,
                attempts, permanent);
    }

    /** One more attempt made. */
    public OwedReward retried() {
        return new OwedReward(requestKey, kind, currency, item, components, amount, reason, source, createdAt,
                attempts + 1, permanent);
    }

    /** Never retried again. */
    public OwedReward asPermanent() {
        return new OwedReward(requestKey, kind, currency, item, components, amount, reason, source, createdAt, attempts,
                true);
    }
}
