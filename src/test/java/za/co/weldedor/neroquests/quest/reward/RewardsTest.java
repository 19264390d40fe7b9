/*
 * Runs quest grants end to end in a test world and checks how each reward reaches the player.
 * Items, experience, credits, loot tables and gate hooks are paid at once. What cannot be paid is
 * kept in QuestProgressState's owed list and handed over later. That happens on rejoining with
 * room or on respawn, or the items are dropped when the config asks for it. A second test writes a
 * payout journal as an unclean stop leaves it and checks that the next start settles each entry
 * once.
 */
package za.co.weldedor.neroquests.quest.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.economy.CurrencyApi;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroeconomy.api.NeroEconomy;
import za.co.weldedor.neroquests.SamplePack;
import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.data.OwedReward;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.link.QuestLinkAccess;
import za.co.weldedor.neroquests.link.QuestLinkAlerts;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;

class RewardsTest {
    /**
     * Slots 0 to 35 are the main inventory and hotbar, so after this no reward item can be
     * inserted.
     */
    private static void fill(ServerPlayer player) {
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
    }

    @Test
    void rewardsArePaidAndWhatCannotBeHandedOverIsKeptUntilItCan(@TempDir Path dir) throws Exception {
        // rich pays 200000 credits plus a reward of an unregistered type. bakery gives 100 bread,
        // which is more than one stack of 64.
        TestWorld world = SamplePack.write(new TestWorld(dir))
                .pack("town", "town/neroquests/quests/square/rich.json", "{\"title\":\"Rich\",\"objectives\":"
                        + "[{\"type\":\"neroquests:manual\",\"label\":\"x\"}],\"rewards\":[{\"type\":\"neroquests:currency\","
                        + "\"amount\":200000},{\"type\":\"othermod:cake\"}]}")
                .pack("town", "town/neroquests/quests/square/bakery.json", "{\"title\":\"Bakery\",\"objectives\":"
                        + "[{\"type\":\"neroquests:manual\",\"label\":\"x\"}],\"rewards\":[{\"type\":\"neroquests:item\","
                        + "\"item\":\"minecraft:bread\",\"count\":100}]}");
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        QuestProgressState state = QuestProgressState.get(world.server);

        // Items, XP and credits through NeroEconomy.
        assertTrue(QuestEngine.grant(world.server, alex.getUUID(), Identifier.parse("neroquests:start/logs")));
        // start/logs from the sample pack gives two bread and 7 experience; later steps reuse it
        // as the item reward that cannot fit.
        assertEquals(2, alex.getInventory().countItem(Items.BREAD));
        assertEquals(7, alex.totalExperience);
        long balance = NeroEconomy.balance(alex.getUUID());
        QuestEngine.grant(world.server, alex.getUUID(), Identifier.parse("neroquests:start/table"));
        // start/table pays exactly 30 credits. The journal file must be back to an empty array
        // afterwards, so a finished payout leaves no entry behind.
        assertEquals(balance + 30, NeroEconomy.balance(alex.getUUID()));
        assertEquals("[]", Files.readString(dir.resolve("data/neroquests_payout_journal.json")),
                "the journal holds nothing once the payout is settled");
        // A loot table rolls into the inventory; a mod hook opens its gate.
        QuestEngine.grant(world.server, alex.getUUID(), Identifier.parse("neroquests:start/travel"));
        // The four drops come from the loot table; at least three items in total must arrive.
        assertTrue(Stream.of(Items.BONE, Items.GUNPOWDER, Items.ROTTEN_FLESH, Items.STRING)
                .mapToInt(alex.getInventory()::countItem).sum() >= 3, "the table's second pool rolls three times");
        QuestEngine.grant(world.server, alex.getUUID(), Identifier.parse("neroquests:start/bridge"));
        assertTrue(ProgressionGates.isOpen(world.server, alex.getUUID(), Identifier.parse("neroquests:hook/builder")));
        // A payout the economy refuses for good is kept, marked permanent; an unknown reward does nothing.
        QuestEngine.grant(world.server, alex.getUUID(), Identifier.parse("town:square/rich"));
        // Alex owed nothing before this grant, so the first owed entry is the refused 200000
        // credits, kept with permanent set.
        OwedReward refused = state.owed(alex.getUUID()).get(0);
        assertTrue(refused.isCurrency() && refused.permanent() && refused.amount() == 200000);

        // A full inventory keeps the items, NeroLink is told; they arrive once the player is back with room.
        ServerPlayer bea = world.join("Bea");
        fill(bea);
        QuestEngine.grant(world.server, bea.getUUID(), Identifier.parse("neroquests:start/logs"));
        // Only one ITEM entry is kept for the full inventory; the assertion shows no other kind of
        // reward from start/logs is owed.
        assertEquals(List.of(OwedReward.Kind.ITEM), state.owed(bea.getUUID()).stream().map(OwedReward::kind).toList());
        assertEquals(List.of(QuestLinkAlerts.REWARD_ALERT_ID),
                LinkAlerts.get(world.server).list(bea.getUUID()).stream().map(LinkAlert::id).toList());
        // The snapshot sent to NeroLink reports the same single owed entry.
        assertEquals(1, QuestLinkAccess.snapshot(bea).getAsJsonObject("owed").get("count").getAsInt());
        bea.getInventory().clearContent();
        world.leave(bea);
        // Rejoining with an emptied inventory delivers the kept bread and clears Bea's owed list.
        bea = world.join("Bea");
        assertEquals(2, bea.getInventory().countItem(Items.BREAD));
        assertFalse(state.hasOwed(bea.getUUID()));

        // Dead players keep their rewards until they respawn.
        bea.die(DamageSource.generic());
        QuestEngine.grant(world.server, bea.getUUID(), Identifier.parse("neroquests:start/hunt"));
        QuestEngine.grant(world.server, bea.getUUID(), Identifier.parse("town:square/well"));
        // Experience from both grants is held while Bea is dead; 0 shows none was paid to the dead
        // player.
        assertEquals(0, bea.totalExperience);
        world.server.getPlayerList().respawn(bea);
        // After the respawn and its event, the two quests' experience, 5 in total, is paid.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(bea));
        assertEquals(5, bea.totalExperience);

        // With the config set so, what does not fit is dropped at the player's feet instead.
        Files.createDirectories(dir.resolve("cfg"));
        Files.writeString(dir.resolve("cfg/neroquests.json"), "{\"owedItemsDropWhenFull\": true}");
        // The config is reloaded from the written file before Cy joins, so owedItemsDropWhenFull
        // is already on for Cy's grants.
        NeroQuestsConfig.load(dir.resolve("cfg"));
        ServerPlayer cy = world.join("Cy");
        fill(cy);
        QuestEngine.grant(world.server, cy.getUUID(), Identifier.parse("neroquests:start/logs"));
        assertFalse(state.hasOwed(cy.getUUID()));
        assertTrue(cy.level().droppedItems().stream().anyMatch(stack -> stack.is(Items.BREAD)));
        // The number of drops so far is recorded so that only the bakery's drops are counted
        // below.
        int dropped = cy.level().droppedItems().size();
        QuestEngine.grant(world.server, cy.getUUID(), Identifier.parse("town:square/bakery"));
        List<ItemStack> bread = cy.level().droppedItems().subList(dropped, cy.level().droppedItems().size());
        // The 100 bread fall as stacks of at most 64, for example 64 and 36, and none of it is
        // kept as owed.
        assertEquals(100, bread.stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(bread.stream().allMatch(stack -> stack.getCount() <= 64), "dropped in whole stacks");
        world.stop();
    }

    @Test
    void aPayoutLeftInFlightByACrashIsSettledOnceAtTheNextStart(@TempDir Path dir) throws Exception {
        TestWorld world = SamplePack.write(new TestWorld(dir));
        world.open();
        ServerPlayer alex = world.join("Alex");
        // The world is stopped so the journal can be rewritten on disk before the next start reads
        // it.
        world.stop();
        // The journal as an unclean stop leaves it: a keyed payout begun, never ended.
        Files.createDirectories(dir.resolve("data"));
        // Before it, a payout in another currency whose provider fails: it stays owed.
        Files.writeString(dir.resolve("data/neroquests_payout_journal.json"), "[{\"player\":\"" + alex.getUUID()
                + "\",\"reward\":{\"key\":\"nq:town:gems#6\",\"currency\":\"town:gems\",\"amount\":3,"
                + "\"source\":\"neroquests:start/table\"}},{\"player\":\"" + alex.getUUID()
                + "\",\"reward\":{\"key\":\"nq:neroquests:start/table#7\",\"currency\":\"nerolandcore:credits\","
                + "\"amount\":30,\"source\":\"neroquests:start/table\"}}]");
        long before = NeroEconomy.balance(alex.getUUID());
        // Every call to the installed provider throws. The test expects the credits entry to
        // settle anyway and only the gems entry to stay owed.
        CurrencyApi.setProvider((player, currency, amount) -> {
            throw new IllegalStateException("provider down");
        });
        try {
            world.open();
            world.tick(1);
        } finally {
            // NeroEconomy is reinstalled in finally, so the throwing provider is gone even if the
            // start fails.
            NeroEconomy.install();
        }
        // The balance rises by exactly 30, so the journalled credits are paid once and not twice.
        assertEquals(before + 30, NeroEconomy.balance(alex.getUUID()));
        assertEquals("[]", Files.readString(dir.resolve("data/neroquests_payout_journal.json")));
        assertEquals(List.of("town:gems"), QuestProgressState.get(world.server).owed(alex.getUUID()).stream()
                .map(owed -> owed.currency().toString()).toList());
        world.stop();
    }
}
