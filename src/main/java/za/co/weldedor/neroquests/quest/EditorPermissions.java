package za.co.weldedor.neroquests.quest;

import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.custom.CustomQuestState;
import za.co.weldedor.neroquests.custom.EditGate;

/**
 * Who may use the quest editor: operators and allow-listed players, except while the operator
 * lock holds, which only the highest operators pass. Checked live on every call.
 */
public final class EditorPermissions {
    /** The operator level that counts as an operator here, and as privileged for currency rewards. */
    public static final int OPERATOR = 2;

    private EditorPermissions() {
    }

    public static boolean canAuthor(ServerPlayer player) {
        CustomQuestState state = CustomQuestState.get(player.level().getServer());
        int level = player.getPermissionLevel();
        return (level >= OPERATOR || state.isAllowed(player.getUUID()))
                && !EditGate.lockRefuses(state.isLocked(), true, level);
    }

    /** Whether the player may author quests that pay currency. */
    public static boolean isPrivileged(ServerPlayer player) {
        return player != null && player.hasPermissions(OPERATOR);
    }
}
