package za.co.weldedor.neroquests.link;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroquests.quest.engine.QuestTriggers;

/** The mod's side of NeroLink: the running server, and the hooks other packages raise alerts through. */
public final class QuestLinkAccess {
    private QuestLinkAccess() {
    }

    /** The running server, or null. */
    static MinecraftServer server() {
        return QuestTriggers.server();
    }

    /** A reward was added to the player's owed set. */
    public static void rewardWaiting(UUID player) {
        QuestLinkAlerts.rewardWaiting(player);
    }
}
