/*
 * Exercises the mod's outward calls against the sample world: daily contracts and their payout,
 * the economy bridge and economy objectives, the JSON snapshot read through QuestLinkAccess, and
 * the creative tab that holds the quest book. Each of the first three tests adds its own pack
 * files after SamplePack.write, opens the world, joins one player and ticks once before checking.
 * The last test only constructs TestWorld, which starts the mod if it has not been started, and
 * opens no server.
 */
package za.co.weldedor.neroquests.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.NeroEconomy;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.neroquests.SamplePack;
import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.compat.neroeconomy.EconomyCompat;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.link.QuestLinkAccess;
import za.co.weldedor.neroquests.progression.QuestMilestones;
import za.co.weldedor.neroquests.registry.ModCreativeTab;
import za.co.weldedor.neroquests.registry.ModItems;

class PublicCallsTest {

    @Test
    void dailyContractsAreOfferedTurnedInAndPaid(@TempDir Path dir) {
        // Two extra contracts: bones passes with a reward of 5 and bad is refused, so the town
        // pack offers wheat and bones.
        TestWorld world = SamplePack.write(new TestWorld(dir))
                .pack("town", "town/neroquests/contracts/bones.json", "{\"item\":\"minecraft:bone\",\"reward\":5}")
                .pack("town", "town/neroquests/contracts/bad.json", "{\"item\":\"minecraft:bone\",\"reward\":5000}");
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        assertTrue(DailyContracts.available());
        // Asking twice on the same day must give the same draw.
        assertEquals(List.of(DailyContracts.drawn(world.server)), List.of(DailyContracts.drawn(world.server)),
                "the day's draw is the same each time it is asked");
        assertEquals(2, ContractDefinitions.forServer(world.server).size());
        assertEquals(1, ContractDefinitions.validationIssues().size(), "a reward over 1000 is refused");
        Identifier wheat = Identifier.parse("town:wheat");
        // Wheat asks for 3 and pays 40; with none held, the submit is refused.
        assertEquals(DailyContracts.Result.NOT_ENOUGH_ITEMS, DailyContracts.submit(alex, wheat));
        alex.getInventory().add(new ItemStack(Items.WHEAT, 5));
        long before = NeroEconomy.balance(alex.getUUID());
        // With 5 wheat, submitting takes 3, leaving 2, and pays 40. A second submit that day is
        // refused as done, and the paid contract opens the FIRST_CONTRACT milestone gate.
        assertEquals(DailyContracts.Result.PAID, DailyContracts.submit(alex, wheat));
        assertEquals(2, alex.getInventory().countItem(Items.WHEAT));
        assertEquals(before + 40, NeroEconomy.balance(alex.getUUID()));
        assertEquals(DailyContracts.Result.ALREADY_DONE, DailyContracts.submit(alex, wheat));
        assertTrue(DailyContracts.offerFor(alex).stream().anyMatch(offer -> offer.done()));
        assertTrue(ProgressionGates.isOpen(world.server, alex.getUUID(), QuestMilestones.FIRST_CONTRACT));
        world.stop();
    }

    @Test
    void theEconomyBridgePaysAndFeedsEconomyObjectives(@TempDir Path dir) {
        TestWorld world = SamplePack.write(new TestWorld(dir))
                .pack("town", "town/neroquests/quests/square/earner.json", "{\"title\":\"Earn\",\"objectives\":"
                        + "[{\"type\":\"neroquests:economy\",\"event\":\"earned\",\"count\":50}]}");
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        assertTrue(EconomyCompat.active());
        // Two payments of 20 under request key k1 lower the day's remaining budget by 20, not 40,
        // while a payment with the reason "bribe" fails as permanent.
        long left = EconomyCompat.remainingToday(world.server);
        assertTrue(EconomyCompat.pay(world.server, alex.getUUID(), 20, EconomyCompat.REASON_QUEST, "k1").ok());
        assertTrue(EconomyCompat.pay(world.server, alex.getUUID(), 20, EconomyCompat.REASON_QUEST, "k1").ok());
        assertEquals(left - 20, EconomyCompat.remainingToday(world.server), "a request key pays once");
        assertTrue(EconomyCompat.canPay(world.server, alex.getUUID(), 10));
        assertTrue(EconomyCompat.pay(world.server, alex.getUUID(), 20, "bribe", "k2").permanent());

        // Money from another mod counts as earned; the mod's own payouts do not.
        SiblingEconomy.claim("othermod", Set.of("work")).pay(world.server, alex.getUUID(), 30, "work", "w1");
        // The earner objective needs 50, and its counter of 30 shows that only the other mod's
        // payment counted and the bread purchase added nothing.
        EconomyEvents.postBought(new EconomyEvents.Bought(alex.getUUID(), "minecraft:bread", 1, 1));
        world.tick(1);
        QuestProgressState state = QuestProgressState.get(world.server);
        assertEquals(30, state.progress(alex.getUUID(), Identifier.parse("town:square/earner")).orElseThrow()
                .counter(0));
        world.stop();
    }

    @Test
    void neroLinkReadsTheSnapshotAndIsAlerted(@TempDir Path dir) {
        TestWorld world = SamplePack.write(new TestWorld(dir))
                .pack("town", "town/neroquests/chapters/vault.json",
                        "{\"title\":\"Vault\",\"quests\":[{\"quest\":\"town:vault/gold\"}]}")
                .pack("town", "town/neroquests/quests/vault/gold.json",
                        "{\"title\":\"Gold\",\"visible_gate\":\"town:bridge\","
                        + "\"objectives\":[{\"type\":\"neroquests:manual\",\"label\":\"x\"}]}");
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        JsonObject snapshot = QuestLinkAccess.snapshot(alex);
        // The sample packs hold ten quests and the vault adds an eleventh; secret and gold both
        // sit behind the closed town:bridge gate, which leaves nine.
        assertEquals(9, snapshot.getAsJsonArray("quests").size());
        assertFalse(snapshot.getAsJsonArray("chapters").toString().contains("town:vault"), "all behind a gate");
        // Once the gate is open for Alex, a fresh snapshot lists the vault chapter with its quest.
        ProgressionGates.open(world.server, alex.getUUID(), Identifier.parse("town:bridge"));
        assertTrue(QuestLinkAccess.snapshot(alex).getAsJsonArray("chapters").toString().contains("town:vault/gold"));
        JsonObject hunt = snapshot.getAsJsonArray("quests").asList().stream().map(row -> row.getAsJsonObject())
                .filter(row -> row.get("id").getAsString().equals("neroquests:start/hunt")).findFirst().orElseThrow();
        // Objectives are listed as display text built from the count and the tag.
        assertEquals("Defeat 2 × #minecraft:undead", hunt.getAsJsonArray("objectives").get(0).getAsString());
        assertEquals("spine", hunt.get("source").getAsString());
        world.stop();
    }

    @Test
    void theCreativeTabHoldsTheQuestBook(@TempDir Path dir) {
        // Constructing TestWorld is enough to register the item and the creative tab.
        new TestWorld(dir);
        List<ItemStack> items = ModCreativeTab.NEROQUESTS.get().getDisplayItems();
        assertEquals(List.of(ModItems.QUEST_BOOK.get()), items.stream().map(ItemStack::getItem).toList());
        assertEquals(Identifier.parse("neroquests:quest_book"), BuiltInRegistries.ITEM.getKey(ModItems.QUEST_BOOK.get()));
        assertFalse(ModCreativeTab.NEROQUESTS.get().getDisplayName().getString().startsWith("itemGroup"));
    }
}
