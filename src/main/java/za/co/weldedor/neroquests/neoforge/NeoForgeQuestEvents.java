/*
 * Connects NeoForge's global event bus to the quest engine and command setup: each listener takes
 * the server, entity, damage source or crafted stack from its event and passes it to a static
 * QuestTriggers method, or hands the command dispatcher to QuestCommands. Calling register more
 * than once adds duplicate listeners, so each trigger would fire repeatedly.
 */
package za.co.weldedor.neroquests.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import za.co.weldedor.neroquests.command.QuestCommands;
import za.co.weldedor.neroquests.quest.engine.QuestTriggers;

/** NeoForge server-side event registration. */
public final class NeoForgeQuestEvents {
    private NeoForgeQuestEvents() {
    }

    public static void register() {
        // The Post phase runs once at the end of every server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> QuestTriggers.serverTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> QuestTriggers.serverStopped());
        // Fires for every living entity's death, not just players, so the victim and damage source
        // are passed on unfiltered.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> QuestTriggers.entityKilled(
                event.getEntity(), event.getSource()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                QuestTriggers.playerJoined(serverPlayer);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                QuestTriggers.playerRespawned(serverPlayer);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.ItemCraftedEvent event) -> {
            // Crafting events can also fire on the client; this check keeps quest progress to
            // server-side players.
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                QuestTriggers.itemCrafted(serverPlayer, event.getCrafting());
            }
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> QuestCommands.register(event.getDispatcher()));
    }
}
