package za.co.weldedor.neroquests.quest.engine;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.config.NeroQuestsConfig;
import za.co.weldedor.neroquests.data.QuestProgressState;
import za.co.weldedor.neroquests.network.QuestSync;
import za.co.weldedor.neroquests.quest.QuestDefinitions;

/**
 * Reconciliation of stored quest progress against the live quest definitions, using the
 * per-quest fingerprints from {@link QuestDefinitions#fingerprintsForServer}. Runs once per
 * server and definition generation, and only once the content checks are done and definitions
 * are loaded.
 */
public final class ProgressReconciler {

    // The server the progress was last reconciled for; compared by identity.
    private static MinecraftServer reconciledFor;
    // The QuestDefinitions generation the progress was last reconciled against.
    private static int reconciledGeneration;

    private ProgressReconciler() {}

    /** Clears the reconciled state so a re-opened server re-reconciles. */
    public static void serverStopped() {
        reconciledFor = null;
        reconciledGeneration = 0;
    }

    /**
     * Reconciles this world's progress once per server and definition generation. Inert before
     * the content checks are done, for a world with no quest fingerprints, or once already
     * reconciled.
     */
    public static void ensure(MinecraftServer server) {
        if (server == reconciledFor && QuestDefinitions.generation() == reconciledGeneration) return;
        Map<Identifier, Integer> fingerprints = QuestDefinitions.fingerprintsForServer(server);
        if (QuestDefinitions.contentChecksPending() || fingerprints.isEmpty()) return;
        reconciledFor = server;
        reconciledGeneration = QuestDefinitions.generation();
        QuestProgressState.ReconcileResult result = QuestProgressState.get(server).reconcile(
                fingerprints, NeroQuestsConfig.RETENTION_DAYS.get(), System.currentTimeMillis());
        if (!result.changed()) return;
        NeroQuestsCommon.LOGGER.info("[NeroQuests] Progress reconciled with the quest definitions: "
                + "{} row(s) reset (objectives changed), {} stamped, {} newly orphaned, {} orphan row(s) pruned.",
                result.reset(), result.stamped(), result.orphaned(), result.pruned());
        // Reset or pruned rows change what clients show, so resync progress.
        if (result.reset() > 0 || result.pruned() > 0) {
            QuestSync.markAllProgressDirty();
        }
    }
}
