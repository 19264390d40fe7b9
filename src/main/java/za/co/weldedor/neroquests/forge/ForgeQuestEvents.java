/*
 * Forwards server-side Forge events to the loader-neutral quest triggers and hands the command
 * dispatcher to the quest commands. Each listener only extracts the server, entity, damage source
 * or crafted stack from its event and passes it on. Player events reach the triggers only for
 * server players.
 */
package za.co.weldedor.neroquests.forge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import za.co.weldedor.neroquests.command.QuestCommands;
import za.co.weldedor.neroquests.quest.engine.QuestTriggers;

/** Routes NeroQuests trigger hooks from Forge's event bus to the loader-neutral {@link QuestTriggers}. */
public final class ForgeQuestEvents {

    private ForgeQuestEvents() {}

    /**
     * Each call adds a fresh set of listeners, so calling it twice makes every trigger fire twice
     * per event.
     */
    public static void register() {
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> QuestTriggers.serverTick(event.server()));
        ServerStoppedEvent.BUS.addListener(event -> QuestTriggers.serverStopped());
        LivingDeathEvent.BUS.addListener(event ->
                QuestTriggers.entityKilled(event.getEntity(), event.getSource()));
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            // The pattern check skips any player entity that is not a ServerPlayer, so the
            // triggers receive only server players.
            if (event.getEntity() instanceof ServerPlayer sp) QuestTriggers.playerJoined(sp);
        });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer sp) QuestTriggers.playerRespawned(sp);
        });
        PlayerEvent.ItemCraftedEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer sp) QuestTriggers.itemCrafted(sp, event.getCrafting());
        });
        // Commands are registered on whichever dispatcher the event supplies.
        RegisterCommandsEvent.BUS.addListener(event -> QuestCommands.register(event.getDispatcher()));
    }
}
