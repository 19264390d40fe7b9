/*
 * Drives the quest engine in a live test world with the sample pack. Kills and crafts are posted
 * as NeoForge events, and custom and economy events go through their own entry points. Inventory,
 * dimension and structure objectives are measured as the world ticks. The second test records
 * threshold crossings through ThresholdEvents.listen and reads Alex's completed set inside the
 * listener, which shows a completion is stored before listeners hear of it.
 */
package za.co.weldedor.neroquests.quest.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroquests.SamplePack;
import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.progression.QuestMilestones;

class QuestEngineTest {
    private static Identifier id(String text) {
        return Identifier.parse(text);
    }

    /**
     * Creates an entity of the given type in the player's level without adding it to the world,
     * then posts its death as if the player's attack killed it.
     */
    private static void kill(ServerPlayer player, EntityType<? extends LivingEntity> type) {
        LivingEntity victim = new LivingEntity(type, player.level());
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, DamageSource.playerAttack(player)));
    }

    @Test
    void gameEventsCreditTheObjectivesTheyMatch(@TempDir Path dir) {
        TestWorld world = SamplePack.write(new TestWorld(dir));
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        QuestProgressState state = QuestProgressState.get(world.server);
        // The zombie credits hunt and the cow does not, so counter 0 reads 1. The skeleton's kill
        // then completes hunt.
        kill(alex, EntityType.ZOMBIE);
        kill(alex, EntityType.COW);
        assertEquals(1, state.progress(alex.getUUID(), id("neroquests:start/hunt")).orElseThrow().counter(0));
        kill(alex, EntityType.SKELETON);
        assertTrue(state.completedQuests(alex.getUUID()).contains(id("neroquests:start/hunt")));

        QuestTriggers.customEvent(alex, id("town:bell"), "south", 1);
        QuestTriggers.customEvent(alex, id("town:bell"), "north", 1);
        assertEquals(1, state.progress(alex.getUUID(), id("town:square/bell")).orElseThrow().counter(0),
                "only events with the objective's scope count");
        // The channel is recorded as seen after these events.
        assertTrue(SeenChannels.seen(id("town:bell")));

        // The wheat sale credits market with its count of 6 and the carrot sale matches nothing.
        // The counter is read only after a tick.
        EconomyEvents.postSold(new EconomyEvents.Sold(alex.getUUID(), "minecraft:wheat", 6, 12));
        EconomyEvents.postSold(new EconomyEvents.Sold(alex.getUUID(), "minecraft:carrot", 6, 12));
        world.tick(1);
        assertEquals(6, state.progress(alex.getUUID(), id("town:square/market")).orElseThrow().counter(0));

        // Crafting counts only once the quest is available: here after its prerequisite.
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(alex, new ItemStack(Items.CRAFTING_TABLE)));
        // No progress record exists at all for table, not even one at zero, because the craft came
        // before table was available.
        assertTrue(state.progress(alex.getUUID(), id("neroquests:start/table")).isEmpty());
        world.stop();
    }

    @Test
    void worldStateIsMeasuredAndCompletionsAreStoredBeforeListenersHear(@TempDir Path dir) {
        // Adds a supper quest to the town pack next to the sample files: three bread held plus a
        // cow kill.
        TestWorld world = SamplePack.write(new TestWorld(dir)).pack("town", "town/neroquests/quests/square/supper.json",
                "{\"title\":\"Supper\",\"objectives\":[{\"type\":\"neroquests:collect_item\",\"item\":"
                        + "\"minecraft:bread\",\"count\":3},{\"type\":\"neroquests:kill_entity\",\"entity\":\"minecraft:cow\"}]}");
        world.open();
        ServerPlayer alex = world.join("Alex");
        ServerPlayer bea = world.join("Bea");
        QuestProgressState state = QuestProgressState.get(world.server);
        List<String> heard = new ArrayList<>();
        // Each line reads event path, step, world count, then Alex's completed count at the moment
        // the listener fires.
        ThresholdEvents.listen((namespace, crossing) -> heard.add(crossing.event().getPath() + " " + crossing.step()
                + " " + crossing.worldCount() + " " + state.completedQuests(alex.getUUID()).size()));

        alex.getInventory().add(new ItemStack(Items.OAK_LOG, 3));
        // Inventory is measured on ticks rather than when items are added, so the test waits
        // before reading the counter.
        world.tick(21);
        assertEquals(3, state.progress(alex.getUUID(), id("neroquests:start/logs")).orElseThrow().counter(0));
        // Birch logs count too, so 3 oak plus 2 birch passes the target of 4. Consuming four then
        // leaves one birch.
        alex.getInventory().add(new ItemStack(Items.BIRCH_LOG, 2));
        world.tick(20);
        assertTrue(state.completedQuests(alex.getUUID()).contains(id("neroquests:start/logs")));
        assertEquals(1, alex.getInventory().countItem(Items.BIRCH_LOG), "four logs were consumed");
        // The step is the quest id, the world count is 1, and Alex's completed count is already 1
        // when the listener runs.
        assertEquals("quest_completed neroquests:start/logs 1 1", heard.get(0));

        alex.teleportTo(world.server.getLevel(Level.NETHER), 0, 64, 0);
        world.tick(20);
        // The desert village is placed around the origin in the Nether, so teleporting to 0, 64, 0
        // puts Alex inside it.
        alex.level().placeStructure(id("minecraft:village_desert"), new BlockPos(-8, 0, -8), new BlockPos(8, 128, 8));
        alex.teleportTo(alex.level(), 0, 64, 0);
        world.tick(20);
        assertTrue(state.completedQuests(alex.getUUID()).contains(id("neroquests:start/travel")),
                "being in the dimension stays reached while the structure is visited");

        // A gate and another quest's completion; the chapter is then complete and its milestone latched.
        ProgressionGates.open(world.server, alex.getUUID(), id("town:bridge"));
        // Once the gate is open, bridge is still incomplete. It completes only after the two
        // further zombie kills.
        world.tick(20);
        assertFalse(state.completedQuests(alex.getUUID()).contains(id("neroquests:start/bridge")));
        kill(alex, EntityType.ZOMBIE);
        kill(alex, EntityType.ZOMBIE);
        world.tick(20);
        assertTrue(state.completedQuests(alex.getUUID()).contains(id("neroquests:start/bridge")));
        // Four more logs and a craft of two tables finish the chapter. Its crossing then reports a
        // world count of 1 and 5 quests completed by Alex.
        alex.getInventory().add(new ItemStack(Items.OAK_LOG, 4));
        world.tick(20);
        alex.getInventory().add(new ItemStack(Items.CRAFTING_TABLE, 2));
        NeroEvents.craft(alex, 2);
        world.tick(20);
        assertTrue(heard.contains("chapter_completed neroquests:start 1 5"), heard.toString());
        assertTrue(ProgressionGates.isOpen(world.server, alex.getUUID(),
                QuestMilestones.chapterMilestone(id("neroquests:start"))));

        // Held items count as they are when an event finishes the other objectives.
        bea.getInventory().add(new ItemStack(Items.BREAD, 3));
        // Bea holds three bread for a tick, but the bread is gone when the cow dies, so supper
        // stays incomplete.
        world.tick(20);
        bea.getInventory().clearContent();
        kill(bea, EntityType.COW);
        assertFalse(state.completedQuests(bea.getUUID()).contains(id("town:square/supper")));

        // A server-scope quest completes once, for everyone.
        bea.getInventory().add(new ItemStack(Items.DIAMOND, 2));
        // After a tick with two diamonds held, well, a server-scope quest, goes into the server's
        // completed set and not into Bea's own set.
        world.tick(20);
        assertEquals(Set.of(id("town:square/well")), state.completedServerQuests());
        assertFalse(state.completedQuests(bea.getUUID()).contains(id("town:square/well")));
        world.stop();
    }

    /** The crafting event, as the loader posts it. */
    private static final class NeroEvents {
        /**
         * Posts one crafting event for a stack of crafting tables of the given size.
         */
        static void craft(ServerPlayer player, int count) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, new ItemStack(Items.CRAFTING_TABLE, count)));
        }
    }
}
