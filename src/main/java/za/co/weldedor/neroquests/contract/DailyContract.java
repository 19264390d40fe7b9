package za.co.weldedor.neroquests.contract;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.objective.ItemTarget;

/**
 * A "daily contract": each UTC day the server draws a few of these from the
 * loaded pool, and a player turning in {@link #count()} of {@link #target()}
 * is paid {@link #reward()} currency, at most once per player per contract
 * per UTC day. Definitions ship as JSON in a data pack.
 */
public record DailyContract(Identifier id, String title, ItemTarget target, int count, long reward, int weight) {

    /**
     * JSON shape of {@code data/<ns>/neroquests/contracts/<path>.json} — the
     * file's id doubles as the contract id. An empty {@code title} defaults to
     * {@code contract.<namespace>.<path…>}; {@code weight} (default 1, 1–1000)
     * is this contract's relative draw chance.
     */
    public record Data(String title, ItemTarget target, int count, long reward, int weight) {
        /**
         * Title and count are optional, with defaults "" and 1; count must be 1–4096. Weight is
         * optional, defaulting to 1, and must be 1–1000. Reward is required and is checked against
         * 1–1000 both when decoding and when encoding.
         */
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.STRING.optionalFieldOf("title", "").forGetter(Data::title),
                ItemTarget.MAP_CODEC.forGetter(Data::target),
                Codec.intRange(1, 4096).optionalFieldOf("count", 1).forGetter(Data::count),
                Codec.LONG
                        .flatXmap(DailyContract::validateReward, DailyContract::validateReward)
                        .fieldOf("reward").forGetter(Data::boxedReward),
                Codec.intRange(1, 1000).optionalFieldOf("weight", 1).forGetter(Data::weight)
        ).apply(inst, Data::of));

        /**
         * RecordCodecBuilder hands over the boxed field types, which are unboxed into the
         * primitive components here.
         */
        private static Data of(String title, ItemTarget target, Integer count, Long reward,
                Integer weight) {
            return new Data(title, target, count, reward, weight);
        }

        /**
         * A boxed getter, so it matches the Long type of the reward codec.
         */
        private Long boxedReward() {
            return reward;
        }
    }

    /** Builds a contract from parsed JSON, defaulting the title when blank. */
    public DailyContract(Identifier id, Data data) {
        // For example, id "nero:mining/iron" with an empty title gets "contract.nero.mining.iron".
        this(id, data.title().isEmpty()
                        ? "contract." + id.getNamespace() + "." + id.getPath().replace('/', '.')
                        : data.title(),
                data.target(), data.count(), data.reward(), data.weight());
    }

    private static DataResult<Long> validateReward(Long value) {
        // The null check is needed because the value arrives boxed.
        return value == null || value < 1L || value > 1000L
                ? DataResult.error(() -> "a contract's 'reward' must be 1 to 1000 credits")
                : DataResult.success(value);
    }
}
