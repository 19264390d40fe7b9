/*
 * Connects the quest mod's client side to NeoForge: game-bus listeners clear quest caches on
 * logout and poll the quest book key after each client tick, while mod-bus listeners register that
 * key mapping and an unlock HUD layer.
 */
package za.co.weldedor.neroquests.neoforge;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import za.co.weldedor.neroquests.client.QuestBookKeys;
import za.co.weldedor.neroquests.client.QuestBookOpener;
import za.co.weldedor.neroquests.client.screen.QuestBookScreen;
import za.co.weldedor.neroquests.client.screen.QuestUnlockHud;
import za.co.weldedor.neroquests.network.QuestNetwork;

/** NeoForge client-side event registration. */
public final class NeoForgeQuestClientEvents {
    private NeoForgeQuestClientEvents() {
    }

    /**
     * Must receive the mod's own bus before its registration events fire, or the key mapping and
     * HUD layer never get registered.
     */
    public static void register(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> QuestNetwork.clearClientCaches());
        // Callers of QuestBookOpener open the book through this method reference instead of naming
        // the screen.
        QuestBookOpener.setOpener(QuestBookScreen::open);
        modEventBus.addListener((RegisterKeyMappingsEvent event) -> event.register(QuestBookKeys.OPEN_QUEST_BOOK));
        // Drawn above every other layer; the delta tracker is ignored.
        modEventBus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(
                Identifier.fromNamespaceAndPath("neroquests", "quest_unlocked"),
                (GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) -> QuestUnlockHud.render(graphics)));
        // Checks the key once per tick, after the tick runs.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> QuestBookKeys.tick());
    }
}
