package za.co.weldedor.neroquests.quest.engine;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroquests.command.AdminActions;
import za.co.weldedor.neroquests.contract.ContractDefinitions;
import za.co.weldedor.neroquests.custom.CustomQuests;
import za.co.weldedor.neroquests.custom.EditorSync;
import za.co.weldedor.neroquests.link.QuestLinkAccess;
import za.co.weldedor.neroquests.link.QuestLinkAlerts;
import za.co.weldedor.neroquests.network.QuestSync;
import za.co.weldedor.neroquests.quest.QuestDefinitions;
import za.co.weldedor.neroquests.quest.objective.CraftItemObjective;
import za.co.weldedor.neroquests.quest.objective.CustomEventObjective;
import za.co.weldedor.neroquests.quest.objective.KillEntityObjective;
import za.co.weldedor.neroquests.quest.reward.CurrencyPayouts;
import za.co.weldedor.neroquests.quest.reward.OwedDelivery;

/**
 * Where the game's events enter the quest engine, from either loader: server ticks, kills,
 * crafting, joins and respawns, economy activity, custom events fired by other mods, and the
 * server stopping.
 */
public final class QuestTriggers {
    /** Ticks between polls of the world-state objectives and the housekeeping. */
    private static final int POLL_TICKS = 20;

    private static volatile MinecraftServer current;
    private static int ticks;

    private QuestTriggers() {
    }

    /** The running server, or null. */
    public static MinecraftServer server() {
        return current;
    }

    public static void serverTick(MinecraftServer server) {
        current = server;
        if (ticks++ % POLL_TICKS == 0) {
            CurrencyPayouts.recoverJournal(server);
            ProgressReconciler.ensure(server);
            EditorSync.sweep(server);
            Set<UUID> online = server.getPlayerList().getPlayers().stream().map(ServerPlayer::getUUID)
                    .collect(Collectors.toSet());
            QuestLinkAlerts.retainOnline(online);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                CustomQuests.rearmDue(server, player);
                QuestEngine.poll(player);
            }
        }
        QuestSync.tick(server);
    }

    public static void serverStopped() {
        current = null;
        ticks = 0;
        ProgressReconciler.serverStopped();
        CurrencyPayouts.serverStopped();
        ContractDefinitions.serverStopped();
        QuestLinkAlerts.serverStopped();
        QuestLinkAccess.serverStopped();
        SeenChannels.reset();
        CustomQuests.serverStopped();
        QuestDefinitions.serverStopped();
        QuestSync.serverStopped();
        AdminActions.serverStopped();
    }

    /** A kill by a player credits the kill objectives its entity type matches. */
    public static void entityKilled(LivingEntity entity, DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer killer) {
            QuestEngine.credit(killer, (objective, context) -> objective instanceof KillEntityObjective kill
                    && kill.selector().matches(entity.getType()) ? 1 : 0);
        }
    }

    public static void itemCrafted(ServerPlayer player, ItemStack crafted) {
        int count = crafted.getCount();
        QuestEngine.credit(player, (objective, context) -> objective instanceof CraftItemObjective craft
                && craft.selector().matches(crafted) ? count : 0);
    }

    /**
     * A custom event fired on {@code channel} by or for a player, from another mod or a command;
     * {@code scope} narrows which objectives count it and may be null.
     */
    public static void customEvent(ServerPlayer player, Identifier channel, String scope, int amount) {
        SeenChannels.record(channel);
        QuestEngine.credit(player, (objective, context) -> objective instanceof CustomEventObjective event
                && event.accepts(channel, scope) ? amount : 0);
    }

    /** Settles what is owed, then syncs the player. */
    public static void playerJoined(ServerPlayer player) {
        CurrencyPayouts.retryOwed(player, true);
        OwedDelivery.deliver(player, null, true);
        QuestSync.playerJoined(player);
        QuestEngine.poll(player);
    }

    /** Items kept while the player was dead are handed over. */
    public static void playerRespawned(ServerPlayer player) {
        OwedDelivery.deliver(player, null, true);
    }

    /** A sale, purchase or earning, possibly reported off the server thread. */
    public static void economyActivity(UUID player, EconomyActivity activity) {
        MinecraftServer server = current;
        if (server == null) {
            return;
        }
        server.execute(() -> {
            ServerPlayer online = server.getPlayerList().getPlayer(player);
            if (online != null) {
                QuestEngine.credit(online, (objective, context) -> objective.creditEconomy(activity, context));
            }
        });
    }
}
