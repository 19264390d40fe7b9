package za.co.weldedor.neroquests.quest.reward;

import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroquests.data.OwedReward;
import za.co.weldedor.neroquests.data.QuestProgressState;

/**
 * Keeping item and experience rewards as {@link za.co.weldedor.neroquests.data.OwedReward}s and
 * delivering them into a player's inventory later.
 *
 * <p>Kept items carry their component patch and are rebuilt at delivery through the server's
 * current registries. Currency entries are never delivered here.
 *
 * <p>An item entry is taken from the queue before the items are inserted and settled afterwards,
 * with whatever did not fit put back.
 */
public final class OwedDelivery {

    public static final String ITEM_KEY_PREFIX = "nq:i:";
    public static final String XP_KEY_PREFIX = "nq:x:";

    private OwedDelivery() {
    }

    /** One owed entry moved into an inventory: its kind, id and the amount actually accepted. */
    public record Delivered(OwedReward.Kind kind, Identifier id, long amount) {
    }

    /**
     * Destination of {@link #deliverTo}, so the sweep can be run without a live player.
     */
    public interface Receiver {
        /**
         * Add up to {@code count} of {@code id}, restoring its kept {@code components}; return how
         * many actually landed.
         */
        int acceptItems(Identifier id, int count, CompoundTag components);

        /** Add {@code points} of experience. */
        void acceptXp(int points);
    }

    /** Whether {@code online} can receive items now: present, alive and still connected. */
    public static boolean canReceive(ServerPlayer online) {
        return online != null && online.isAlive() && !online.hasDisconnected();
    }

    /**
     * Keep {@code count} of {@code template} (with its components) for later delivery, and tell
     * the player if they are still connected.
     */
    public static void keepItem(MinecraftServer server, UUID playerId, ServerPlayer online,
            ItemStack template, int count, Identifier source) {
        if (count <= 0) return;
        QuestProgressState state = QuestProgressState.get(server);
        Item item = template.getItem();
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        OwedReward entry = OwedReward.item(state.nextRequestKey(ITEM_KEY_PREFIX, source), id, count,
                encodePatch(server, template), "quest_reward", source, System.currentTimeMillis());
        CurrencyPayouts.owe(state, playerId, online, entry);
        if (online != null && !online.hasDisconnected()) {
            online.sendSystemMessage(online.isAlive()
                    ? Component.translatable("message.neroquests.reward_kept_items", count, item.getName(new ItemStack(item)))
                    : Component.translatable("message.neroquests.reward_kept_respawn"));
        }
    }

    /**
     * Keep a component-free item refund for later delivery: same as {@link #keepItem}, but recorded
     * as {@code escrow_refund}.
     */
    public static void keepRefund(MinecraftServer server, UUID playerId, ServerPlayer online,
            Item item, int count, Identifier source) {
        if (count <= 0) return;
        QuestProgressState state = QuestProgressState.get(server);
        OwedReward entry = OwedReward.item(state.nextRequestKey(ITEM_KEY_PREFIX, source), BuiltInRegistries.ITEM.getKey(item),
                count, new CompoundTag(), "escrow_refund", source, System.currentTimeMillis());
        CurrencyPayouts.owe(state, playerId, online, entry);
        if (online != null && !online.hasDisconnected()) {
            online.sendSystemMessage(Component.translatable("message.neroquests.reward_kept_items",
                    count, item.getName(new ItemStack(item))));
        }
    }

    /** Keep {@code points} of experience for later delivery. */
    public static void keepXp(MinecraftServer server, UUID playerId, ServerPlayer online,
            int points, Identifier source) {
        if (points <= 0) return;
        QuestProgressState state = QuestProgressState.get(server);
        OwedReward entry = OwedReward.xp(state.nextRequestKey(XP_KEY_PREFIX, source), points, "quest_reward",
                source, System.currentTimeMillis());
        CurrencyPayouts.owe(state, playerId, online, entry);
        if (online != null && !online.hasDisconnected()) {
            online.sendSystemMessage(Component.translatable("message.neroquests.reward_kept_respawn"));
        }
    }

    /**
     * Insert as much of one component-free stack as fits, in max-stack chunks.
     *
     * @return how many items had no room (0 when everything fit)
     */
    public static int insert(ServerPlayer player, Item item, int count) {
        return insert(player, new ItemStack(item), count);
    }

    /**
     * Component-preserving variant of {@link #insert(ServerPlayer, Item, int)}; every chunk is a
     * copy of {@code template}.
     */
    public static int insert(ServerPlayer player, ItemStack template, int count) {
        int remaining = Math.max(0, count);
        while (remaining > 0) {
            ItemStack stack = template.copy();
            int chunk = Math.min(remaining, Math.max(1, stack.getMaxStackSize()));
            stack.setCount(chunk);
            player.getInventory().add(stack);
            // Inventory.add shrinks the stack by what it took, so its count is what did not fit.
            int leftover = Math.max(0, stack.getCount());
            remaining -= chunk - leftover;
            if (leftover > 0) break;
        }
        return remaining;
    }

    /**
     * Deliver everything owed to {@code player} that fits right now and tell them how many entries
     * arrived; with {@code announce}, also tell them how many non-currency entries still wait.
     */
    public static List<Delivered> deliver(ServerPlayer player, Identifier source, boolean announce) {
        return deliver(player, source, null, announce);
    }

    /**
     * Variant limited to the entry with the given request key, when {@code requestKey} is non-null.
     */
    public static List<Delivered> deliver(ServerPlayer player, Identifier source,
            String requestKey, boolean announce) {
        List<Delivered> granted = new ArrayList<>();
        MinecraftServer server = player.level().getServer();
        if (server == null || !canReceive(player)) return granted;
        QuestProgressState state = QuestProgressState.get(server);
        UUID playerId = player.getUUID();
        if (!state.hasOwed(playerId)) return granted;
        granted.addAll(deliverTo(state, playerId, source, requestKey, new Receiver() {
            @Override public int acceptItems(Identifier id, int count, CompoundTag components) {
                if (!BuiltInRegistries.ITEM.containsKey(id)) {
                    RewardLog.warnOnce("owed-item-missing:" + id,
                            "[NeroQuests] A kept item reward names '{}', which is not registered here; it stays kept.", id);
                    return 0;
                }
                Item item = BuiltInRegistries.ITEM.getValue(id);
                ItemStack template = new ItemStack(item);
                if (!applyPatch(server, template, components)) {
                    RewardLog.warnOnce("owed-item-data:" + id,
                            "[NeroQuests] A kept item reward for '{}' has incompatible item data; it stays kept.", id);
                    return 0;
                }
                return count - insert(player, template, count);
            }

            @Override public void acceptXp(int points) {
                player.giveExperiencePoints(points);
            }
        }));
        if (!granted.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.neroquests.owed_delivered", granted.size()));
        }
        if (announce) {
            int still = pendingBodyBound(state, playerId);
            if (still > 0) {
                player.sendSystemMessage(Component.translatable("message.neroquests.owed_kept_pending", still));
            }
        }
        return granted;
    }

    /**
     * The sweep behind {@link #deliver}: takes each non-currency entry from the queue, hands it to
     * {@code receiver}, and puts back whatever was not accepted. Entries without a request key are
     * skipped.
     *
     * @param source when non-null, only entries kept against that source are delivered
     * @return what landed, in queue order
     */
    public static List<Delivered> deliverTo(QuestProgressState state, UUID playerId,
            Identifier source, Receiver receiver) {
        return deliverTo(state, playerId, source, null, receiver);
    }

    public static List<Delivered> deliverTo(QuestProgressState state, UUID playerId,
            Identifier source,
            String requestKey, Receiver receiver) {
        List<Delivered> granted = new ArrayList<>();
        for (OwedReward entry : state.owed(playerId)) {
            if (entry.isCurrency()) continue;
            if (source != null && !source.equals(entry.source())) continue;
            if (requestKey != null && !requestKey.equals(entry.requestKey())) continue;
            if (entry.requestKey().isEmpty()) continue;
            int amount = (int) Math.min(Integer.MAX_VALUE, Math.max(0, entry.amount()));
            if (entry.kind() == OwedReward.Kind.XP) {
                if (state.replaceOwedByKey(playerId, entry.requestKey(), null)) {
                    receiver.acceptXp(amount);
                    granted.add(new Delivered(OwedReward.Kind.XP, entry.item(), amount));
                }
            } else {
                int grantIndex = state.takeOwedByKey(playerId, entry.requestKey());
                if (grantIndex < 0) continue;
                int accepted = 0;
                try {
                    accepted = Math.max(0, Math.min(amount,
                            receiver.acceptItems(entry.item(), amount, entry.components())));
                } finally {
                    int left = amount - accepted;
                    // Put back only what was not accepted.
                    state.settleTaken(playerId, grantIndex, entry, left > 0 ? entry.withAmount(left) : null);
                }
                if (accepted > 0) granted.add(new Delivered(OwedReward.Kind.ITEM, entry.item(), accepted));
            }
        }
        return granted;
    }

    /** Number of owed entries that are not currency (items and experience). */
    public static int pendingBodyBound(QuestProgressState state, UUID playerId) {
        int bodyBound = 0;
        for (OwedReward entry : state.owed(playerId)) {
            if (!entry.isCurrency()) bodyBound++;
        }
        return bodyBound;
    }

    /** NBT of the stack's component patch only, without item id or count. */
    static CompoundTag encodePatch(MinecraftServer server, ItemStack stack) {
        DataComponentPatch patch = stack.getComponentsPatch();
        if (patch.isEmpty()) return new CompoundTag();
        var ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        Tag tag = DataComponentPatch.CODEC.encodeStart(ops, patch).result().orElse(null);
        return tag instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** Reject component data that no longer parses instead of granting the bare item. */
    static boolean applyPatch(MinecraftServer server, ItemStack template, CompoundTag stored) {
        if (stored == null || stored.isEmpty()) return true;
        var ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        var patch = stored.get("legacy_item_tag") instanceof CompoundTag legacy
                ? upgradeLegacyItem(BuiltInRegistries.ITEM.getKey(template.getItem()), stored, legacy, ops)
                : DataComponentPatch.CODEC.parse(ops, stored).result();
        patch.ifPresent(template::applyComponents);
        return patch.isPresent();
    }

    /**
     * Upgrades a stored legacy item tag to a component patch by running it through the data fixer
     * from the stored data version to the current one.
     */
    static Optional<DataComponentPatch> upgradeLegacyItem(
            Identifier id, CompoundTag stored, CompoundTag legacy, DynamicOps<Tag> ops) {
        int oldVersion = NbtUtils.getDataVersion(stored, -1);
        if (oldVersion < 0) return Optional.empty();

        CompoundTag legacyStack = new CompoundTag();
        legacyStack.putString("id", id.toString());
        legacyStack.putByte("Count", (byte) 1);
        legacyStack.put("tag", legacy.copy());
        // The current data version, read back from a freshly stamped tag.
        CompoundTag scratch = NbtUtils.addCurrentDataVersion(new CompoundTag());
        int currentVersion = NbtUtils.getDataVersion(scratch, -1);
        Dynamic<Tag> modern = DataFixers.getDataFixer().update(
                References.ITEM_STACK,
                new Dynamic<>(NbtOps.INSTANCE, legacyStack),
                oldVersion,
                currentVersion);
        if (!(modern.getValue() instanceof CompoundTag tag)
                || !StringTag.valueOf(id.toString()).equals(tag.get("id"))) {
            return Optional.empty();
        }
        Tag components = tag.get("components");
        return components == null
                ? Optional.of(DataComponentPatch.EMPTY)
                : DataComponentPatch.CODEC.parse(ops, components).result();
    }
}
