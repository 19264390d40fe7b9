package za.co.weldedor.neroquests.forge;

import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;

import za.co.weldedor.neroquests.client.screen.QuestUnlockHud;

/**
 * Registers the "Quest Unlocked" HUD as a GUI overlay layer.
 *
 * <p>Kept in its own class so that {@link ForgeQuestClientEvents} only loads it once
 * {@code AddGuiOverlayLayersEvent} has been confirmed present.
 */
final class ForgeQuestHud {

    static final String EVENT_CLASS = "net.minecraftforge.client.event.AddGuiOverlayLayersEvent";

    private ForgeQuestHud() {}

    private static Identifier id() {
        return Identifier.fromNamespaceAndPath("neroquests", "quest_unlocked");
    }

    static void register() {
        AddGuiOverlayLayersEvent.BUS.addListener(event -> event.getLayeredDraw().add(id(),
                (graphics, delta) -> QuestUnlockHud.render(graphics)));
    }
}
