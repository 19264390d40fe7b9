/*
 * Drives the quest book and the HUD through the client. A key press opens QuestBookScreen, whose
 * chapter list, node states and drawer are then checked. The unlock card on the HUD is found by
 * comparing pixels of a rendered frame, before and after the config turns it off. Both tests start
 * a sample world, join one player and tick once before anything is asserted.
 */
package za.co.weldedor.neroquests.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroquests.SamplePack;
import za.co.weldedor.neroquests.TestWorld;
import za.co.weldedor.neroquests.client.ClientQuestUnlocks;
import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.quest.Chapter;
import za.co.weldedor.neroquests.quest.engine.QuestEngine;

class QuestBookScreenTest {
    /**
     * Key codes passed to Minecraft.pressKey, named for the keys they press.
     */
    private static final int KEY_K = 14;
    private static final int PAGE_DOWN = 78;
    private static final int ESCAPE = 41;

    @Test
    void theBookOpensWithItsKeyAndShowsChaptersStatesAndDetails(@TempDir Path dir) {
        TestWorld world = SamplePack.write(new TestWorld(dir));
        world.open();
        ServerPlayer alex = world.join("Alex");
        world.tick(1);
        // Granting logs completes it, and one zombie killed by Alex counts toward hunt's two
        // undead kills, which sets up the states asserted below.
        QuestEngine.grant(world.server, alex.getUUID(), Identifier.parse("neroquests:start/logs"));
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(new LivingEntity(EntityType.ZOMBIE, alex.level()),
                DamageSource.playerAttack(alex)));
        world.tick(1);

        Minecraft mc = Minecraft.getInstance();
        mc.pressKey(KEY_K);
        world.tick(1);
        QuestBookScreen book = assertInstanceOf(QuestBookScreen.class, mc.screen);
        mc.renderFrame();
        assertEquals(List.of(Identifier.parse("neroquests:start"), Identifier.parse("town:square")),
                book.chapters().stream().map(Chapter::id).toList(), "spine chapters come before pack chapters");
        ChapterGraph graph = ChapterGraph.build(book.currentChapter(), Map.of());
        // The states follow the chapter's quest order: logs granted, table open because its only
        // prerequisite is done, hunt one kill in, travel and bridge open. The one edge is table's
        // prerequisite on logs.
        assertEquals(List.of(QuestBookScreen.NodeState.COMPLETED, QuestBookScreen.NodeState.AVAILABLE,
                QuestBookScreen.NodeState.IN_PROGRESS, QuestBookScreen.NodeState.AVAILABLE,
                QuestBookScreen.NodeState.AVAILABLE), Arrays.asList(graph.states));
        assertEquals(1, graph.edgeCount());

        // Page Down moves to the next chapter in the list, here town:square.
        mc.pressKey(PAGE_DOWN);
        assertEquals(Identifier.parse("town:square"), book.currentChapter().id());
        book.selectQuest(Identifier.parse("town:square/well"));
        mc.renderFrame();
        // With a quest selected, Esc first clears the selection and leaves the book open; only the
        // book key then closes it.
        mc.pressKey(ESCAPE);
        assertNull(book.selectedQuest, "Esc closes the drawer first");
        assertTrue(mc.screen == book);
        mc.pressKey(KEY_K);
        assertNull(mc.screen, "the key closes the book again");
        world.stop();
    }

    @Test
    void theUnlockedCardShowsOnTheHudUnlessTheConfigTurnsItOff(@TempDir Path dir) throws Exception {
        TestWorld world = SamplePack.write(new TestWorld(dir));
        world.open();
        world.join("Alex");
        world.tick(1);
        assertTrue(ClientQuestUnlocks.size() > 0);
        Minecraft mc = Minecraft.getInstance();
        mc.renderFrame();
        Thread.sleep(300);
        BufferedImage frame = mc.renderFrame();
        // The card is found by colour: the top-left pixel must differ from a pixel well away from
        // any card.
        int corner = frame.getRGB(10, 10);
        assertTrue(corner != frame.getRGB(300, 200), "the card is drawn in the top left corner");

        // Turning questUnlockToasts off and reloading the config hides the card, so the corner
        // matches the background, and it also empties the unlock queue.
        Files.createDirectories(dir.resolve("cfg"));
        Files.writeString(dir.resolve("cfg/neroquests.json"), "{\"questUnlockToasts\": false}");
        NeroQuestsConfig.load(dir.resolve("cfg"));
        frame = mc.renderFrame();
        assertEquals(frame.getRGB(300, 200), frame.getRGB(10, 10));
        assertEquals(0, ClientQuestUnlocks.size());
        world.stop();
    }
}
