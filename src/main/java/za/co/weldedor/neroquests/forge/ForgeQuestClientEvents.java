/*
 * Wires the mod's client-side hooks on Forge: it clears network caches at logout, installs the
 * quest book screen as the opener, registers a key mapping that is polled after each client tick,
 * and adds the HUD notification only when the running Forge build has the overlay event it needs.
 */
package za.co.weldedor.neroquests.forge;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.client.QuestBookKeys;
import za.co.weldedor.neroquests.client.QuestBookOpener;
import za.co.weldedor.neroquests.client.screen.QuestBookScreen;
import za.co.weldedor.neroquests.network.QuestNetwork;

public final class ForgeQuestClientEvents {

    private ForgeQuestClientEvents() {}

    public static void register() {
        // Dropping cached data on logout keeps one connection's quest data from showing after the
        // next login.
        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(
                event -> QuestNetwork.clearClientCaches());
        QuestBookOpener.setOpener(QuestBookScreen::open);
        // Wrapping the call in a lambda keeps ForgeQuestHud.register from running until the probe
        // has passed.
        registerHud(() -> ForgeQuestHud.register());
        RegisterKeyMappingsEvent.BUS.addListener(
                event -> event.register(QuestBookKeys.OPEN_QUEST_BOOK));
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> QuestBookKeys.tick());
    }

    /** Probes for the layered-overlay event before referencing the HUD class. */
    private static void registerHud(Runnable register) {
        try {
            // Passing false loads the class without running its static initialiser, so the check
            // itself has no side effects.
            Class.forName(ForgeQuestHud.EVENT_CLASS, false,
                    ForgeQuestClientEvents.class.getClassLoader());
            register.run();
        } catch (ClassNotFoundException | LinkageError e) {
            NeroQuestsCommon.LOGGER.warn("[NeroQuests] This Forge build has no GUI overlay layer event; "
                    + "the 'Quest Unlocked' notification is off. Update Forge to the latest build for your version.");
        }
    }
}
