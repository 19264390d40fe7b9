/*
 * Turns item ids, objectives, rewards and quest ids into the components and stacks the book's
 * screens draw. Item ids resolve through the item registry, and air or an unknown id counts as no
 * item, so icons fall back to a book and names to the raw id. Objectives and rewards are matched
 * by type in a fixed order, each building a translation key under the objective or reward prefix
 * with its counts and names as arguments. A type with no match gets an "unknown" key carrying its
 * type id. Quest names come from the client's quest definitions.
 */
package za.co.weldedor.neroquests.client.screen;

import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.QuestSource;
import za.co.weldedor.neroquests.quest.QuestText;
import za.co.weldedor.neroquests.quest.RewardSpec;
import za.co.weldedor.neroquests.quest.objective.CollectItemObjective;
import za.co.weldedor.neroquests.quest.objective.CraftItemObjective;
import za.co.weldedor.neroquests.quest.objective.CustomEventObjective;
import za.co.weldedor.neroquests.quest.objective.EconomyObjective;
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
import za.co.weldedor.neroquests.quest.reward.LootTableReward;
import za.co.weldedor.neroquests.quest.reward.ModHookReward;
import za.co.weldedor.neroquests.quest.reward.XpReward;

/** The book's words and icons for objectives, rewards, items and quests. */
final class QuestBookText {
    /**
     * Prefix of every objective translation key, e.g. O + "kill_entity".
     */
    private static final String O = "gui.neroquests.objective.";
    /**
     * Prefix of every reward translation key.
     */
    private static final String R = "gui.neroquests.reward.";

    private QuestBookText() {
    }

    private static Optional<Item> item(Identifier id) {
        // Air counts as missing, so an id that resolves to air is treated like an unknown one. A
        // null id is empty as well.
        return id != null && BuiltInRegistries.ITEM.containsKey(id) && !Items.AIR.equals(BuiltInRegistries.ITEM.getValue(id))
                ? Optional.of(BuiltInRegistries.ITEM.getValue(id)) : Optional.empty();
    }

    /** The stack for an item id; a book for an id this game does not know. */
    static ItemStack icon(Identifier id) {
        return new ItemStack(item(id).orElse(Items.BOOK));
    }

    static Component itemName(Identifier id) {
        // An unknown id shows as its text, e.g. "foo:bar".
        return item(id).map(item -> item.getName(new ItemStack(item))).orElseGet(() -> Component.literal(id.toString()));
    }

    /** The item an objective is about; empty when it is about none. */
    static ItemStack objectiveIcon(ObjectiveSpec objective) {
        // Only collect and craft objectives name an item target. Every other objective gets null
        // here and no icon.
        ItemTarget target = objective instanceof CollectItemObjective collect ? collect.selector()
                : objective instanceof CraftItemObjective craft ? craft.selector() : null;
        if (target == null) {
            return ItemStack.EMPTY;
        }
        // An explicit item wins over a tag.
        if (target.item().isPresent()) {
            return icon(target.item().get());
        }
        // With no item, the target is taken to carry a tag. The icon is the first item the tag
        // yields, and an empty or unknown tag gives no icon.
        Iterator<Holder<Item>> tagged = BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM,
                target.tag().get())).iterator();
        return tagged.hasNext() ? new ItemStack(tagged.next().value()) : ItemStack.EMPTY;
    }

    private static Component items(ItemTarget target) {
        // A tag shows as "#" plus its id, e.g. "#minecraft:logs".
        return target.item().map(QuestBookText::itemName).orElseGet(() -> Component.literal("#" + target.tag().get()));
    }

    private static Component entities(EntityTarget target) {
        // Entity names use the key "entity.<namespace>.<path>", e.g. minecraft:zombie gives
        // entity.minecraft.zombie. The cast makes the mapped Optional hold Component, so it
        // matches the literal in orElseGet.
        return target.entity().map(id -> (Component) Component.translatable("entity." + id.getNamespace() + "."
                + id.getPath())).orElseGet(() -> Component.literal("#" + target.tag().get()));
    }

    /** One line for an objective; a manual label is the author's own words in a custom quest. */
    static Component objective(ObjectiveSpec objective, QuestSource source) {
        if (objective instanceof CollectItemObjective collect) {
            return Component.translatable(O + "collect_item", collect.count(), items(collect.selector()));
        } else if (objective instanceof CraftItemObjective craft) {
            return Component.translatable(O + "craft_item", craft.count(), items(craft.selector()));
        } else if (objective instanceof KillEntityObjective kill) {
            return Component.translatable(O + "kill_entity", kill.count(), entities(kill.selector()));
        } else if (objective instanceof ReachDimensionObjective reach) {
            return Component.translatable(O + "reach_dimension", reach.dimension().toString());
        } else if (objective instanceof VisitStructureObjective visit) {
            return Component.translatable(O + "visit_structure", visit.contentLabel());
        } else if (objective instanceof GateOpenObjective gate) {
            return Component.translatable(O + "gate_open", gate.gate().toString());
        } else if (objective instanceof QuestCompleteObjective complete) {
            return Component.translatable(O + "quest_complete", questName(complete.quest()));
        } else if (objective instanceof CustomEventObjective event) {
            return Component.translatable(O + "custom_event", event.count(), event.channel().toString());
        } else if (objective instanceof EconomyObjective economy) {
            // Each economy event has its own key, built from its enum name in lower case. The
            // thing named is the item if there is one, else the tag as "#tag", else a generic
            // "anything" label.
            return Component.translatable(O + "economy." + economy.event().name().toLowerCase(Locale.ROOT),
                    economy.count(), economy.item().map(QuestBookText::itemName)
                            .or(() -> economy.tag().map(tag -> Component.literal("#" + tag)))
                            .orElse(Component.translatable(O + "economy.anything")));
        } else if (objective instanceof ManualObjective manual) {
            // Labels of built-in quests are translation keys. A custom quest's label is shown as
            // written.
            return source == QuestSource.CUSTOM ? Component.literal(manual.label())
                    : Component.translatable(manual.label());
        }
        // Reached by any objective type not matched above. The type id is passed so the line still
        // says what it is.
        return Component.translatable(O + "unknown", objective.typeId().toString());
    }

    /** The stack an item reward hands over, with its count; empty for other rewards. */
    static ItemStack rewardStack(RewardSpec reward) {
        // Unlike icon, an unknown or air item gives an empty stack rather than a book.
        return reward instanceof ItemReward item ? item(item.item()).map(found -> new ItemStack(found, item.count()))
                .orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    static Component reward(RewardSpec reward) {
        if (reward instanceof ItemReward item) {
            return Component.translatable(R + "item", item.count(), itemName(item.item()));
        } else if (reward instanceof XpReward xp) {
            return Component.translatable(R + "xp", xp.amount());
        } else if (reward instanceof CurrencyReward currency) {
            // The currency name is translated from "currency.<namespace>.<path>".
            return Component.translatable(R + "currency", currency.amount(), Component.translatable(
                    "currency." + currency.currency().getNamespace() + "." + currency.currency().getPath()));
        } else if (reward instanceof LootTableReward loot) {
            return Component.translatable(R + "loot_table", loot.table().toString());
        } else if (reward instanceof ModHookReward hook) {
            return Component.translatable(R + "mod_hook", hook.gate().toString());
        }
        return Component.translatable(R + "unknown", reward.typeId().toString());
    }

    /** A quest's title, or a placeholder for one this player cannot see. */
    static Component questName(Identifier id) {
        // An id with no definition on the client gets the hidden placeholder.
        return ClientQuestDefinitions.quest(id).map(QuestText::title)
                .orElseGet(() -> Component.translatable("gui.neroquests.quest.hidden"));
    }
}
