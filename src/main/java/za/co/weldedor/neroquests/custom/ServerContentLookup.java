/*
 * Checks whether content ids used by quests name real things on the running server, such as items,
 * tags, entities, dimensions, structures, channels, quests, loot tables and currencies. Items,
 * entity types and their tags come from the built-in registries. Dimensions and structures are
 * read through the held server. Quest checks hand the gate predicate on to the visibility check.
 */
package za.co.weldedor.neroquests.custom;

import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.Structure;

import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.engine.SeenChannels;
import za.co.weldedor.neroquests.quest.objective.ContentIds;
import za.co.weldedor.neroquests.quest.reward.CurrencyReward;
import za.co.weldedor.neroquests.quest.reward.LootTableReward;

/**
 * The production {@link ContentLookup}, backed by the live server's registries.
 */
public record ServerContentLookup(MinecraftServer server, Predicate<Identifier> gateOpen) implements ContentLookup {
    /** A lookup that sees everything. */
    public ServerContentLookup(MinecraftServer server) {
        // Passes AuthorVisibility.EVERYTHING as the gate predicate.
        this(server, AuthorVisibility.EVERYTHING);
    }

    @Override
    public boolean item(Identifier id) {
        // Air is in the item registry but is still rejected, by comparing the full namespaced id
        // string.
        return BuiltInRegistries.ITEM.containsKey(id) && !"minecraft:air".equals(id.toString());
    }

    @Override
    public boolean itemTag(Identifier id) {
        // A tag counts only if it holds at least one item.
        return BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, id)).iterator().hasNext();
    }

    @Override
    public int maxStackSize(Identifier item) {
        // Unknown ids, and air, report a stack size of 1. A known item builds a throwaway stack to
        // read its limit.
        return item(item) ? new ItemStack(BuiltInRegistries.ITEM.getValue(item)).getMaxStackSize() : 1;
    }

    @Override
    public boolean entity(Identifier id) {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    @Override
    public boolean entityTag(Identifier id) {
        return BuiltInRegistries.ENTITY_TYPE
                .getTagOrEmpty(TagKey.create(Registries.ENTITY_TYPE, id))
                .iterator()
                .hasNext();
    }

    @Override
    public boolean dimension(Identifier id) {
        // A dimension counts only if the server has a level under that key, since getLevel returns
        // null otherwise.
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id)) != null;
    }

    @Override
    public boolean structure(Identifier id) {
        return structures().containsKey(id);
    }

    @Override
    public boolean structureTag(Identifier id) {
        // Structure tags come from the server's registry rather than a built-in one. Both a
        // missing tag and an empty tag give false.
        return structures()
                .get(TagKey.create(Registries.STRUCTURE, id))
                .map(named -> named.size() > 0)
                .orElse(false);
    }

    @Override
    public boolean gate(Identifier id) {
        // Any non-null gate id is accepted.
        return id != null;
    }

    @Override
    public boolean channel(Identifier id) {
        // Either check is enough. The second looks only at the namespace, so any path under that
        // namespace passes.
        return SeenChannels.seen(id) || ContentIds.modLoaded(id.getNamespace());
    }

    @Override
    public boolean quest(Identifier id) {
        // A null gateOpen, which the canonical constructor allows, is replaced by EVERYTHING here.
        return AuthorVisibility.known(
                id, QuestDefinitions.questsForServer(server), ignored -> false, gateOpen == null
                        ? AuthorVisibility.EVERYTHING
                        : gateOpen);
    }

    @Override
    public boolean lootTable(Identifier id) {
        return LootTableReward.exists(server, id);
    }

    @Override
    public boolean currency(Identifier id) {
        // Only the default currency is accepted.
        return CurrencyReward.DEFAULT_CURRENCY.equals(id);
    }

    private Registry<Structure> structures() {
        // lookupOrThrow throws instead of returning null when the structure registry is absent.
        return server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
    }
}
