/*
 * Accepts quest-editor requests from players and applies them to the custom quest data on the
 * server thread, replying to each with a result tagged by its request id. Each public handler
 * wraps one CustomQuests call in a lambda and passes it to run, which applies a per-player intake
 * check, moves to the server thread, checks admission and a global slot, then invokes the action
 * and sends the outcome. Handlers that carry JSON lists first decode them through decode and
 * parseArray. Throttling state lives in one shared EditorIntake, which serverStopped clears.
 */
package za.co.weldedor.neroquests.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.custom.CustomLimits;
import za.co.weldedor.neroquests.custom.CustomQuests;
import za.co.weldedor.neroquests.custom.EditResult;
import za.co.weldedor.neroquests.platform.Services;
import za.co.weldedor.neroquests.quest.ObjectiveSpec;
import za.co.weldedor.neroquests.quest.RewardSpec;

public final class EditorRequests {
    /**
     * Shared by every handler and every player; it holds the per-player intake, global slot and
     * refusal-reply throttling state used by run.
     */
    private static final EditorIntake INTAKE = new EditorIntake();

    private EditorRequests() {
    }

    public static void createChapter(EditorPayloads.CreateChapter p, ServerPlayer player) {
        run(player, p.requestId(), actor -> CustomQuests.createChapter(actor, p.title(), p.icon().orElse(null)));
    }

    public static void updateChapter(EditorPayloads.UpdateChapter p, ServerPlayer player) {
        run(player, p.requestId(), actor ->
                CustomQuests.updateChapter(actor, p.chapter(), p.title(), p.icon().orElse(null), p.order()));
    }

    public static void deleteChapter(EditorPayloads.DeleteChapter p, ServerPlayer player) {
        run(player, p.requestId(), actor -> CustomQuests.deleteChapter(actor, p.chapter()));
    }

    public static void createQuest(EditorPayloads.CreateQuest p, ServerPlayer player) {
        // A decode failure short-circuits to a bad_request error, so CustomQuests.createQuest is
        // only called with a successfully parsed objective list.
        run(player, p.requestId(), actor -> decode(player, p.objectivesJson(), ObjectiveSpec.CODEC, CustomLimits.MAX_OBJECTIVES)
                .map(objectives -> CustomQuests.createQuest(actor, p.chapter(), p.title(), objectives, p.x(), p.y()))
                .orElseGet(() -> EditResult.error("message.neroquests.editor.bad_request")));
    }

    public static void updateQuest(EditorPayloads.UpdateQuest p, ServerPlayer player) {
        run(player, p.requestId(), actor ->
                CustomQuests.updateQuest(actor, p.quest(), p.title(), p.description(), p.icon().orElse(null)));
    }

    public static void deleteQuest(EditorPayloads.DeleteQuest p, ServerPlayer player) {
        run(player, p.requestId(), actor -> CustomQuests.deleteQuest(actor, p.quest()));
    }

    public static void moveNode(EditorPayloads.MoveNode p, ServerPlayer player) {
        run(player, p.requestId(), actor -> CustomQuests.moveNode(actor, p.quest(), p.x(), p.y()));
    }

    public static void setPrerequisites(EditorPayloads.SetPrerequisites p, ServerPlayer player) {
        run(player, p.requestId(), actor -> CustomQuests.setPrerequisites(actor, p.quest(), p.prerequisites()));
    }

    public static void setObjectives(EditorPayloads.SetObjectives p, ServerPlayer player) {
        run(player, p.requestId(), actor -> decode(player, p.objectivesJson(), ObjectiveSpec.CODEC, CustomLimits.MAX_OBJECTIVES)
                .map(objectives -> CustomQuests.setObjectives(actor, p.quest(), objectives))
                .orElseGet(() -> EditResult.error("message.neroquests.editor.bad_request")));
    }

    public static void setRewards(EditorPayloads.SetRewards p, ServerPlayer player) {
        // Rewards use their own codec and limit; escrowCopies is passed through unchanged to
        // CustomQuests.
        run(player, p.requestId(), actor -> decode(player, p.rewardsJson(), RewardSpec.CODEC, CustomLimits.MAX_REWARDS)
                .map(rewards -> CustomQuests.setRewards(actor, p.quest(), rewards, p.escrowCopies()))
                .orElseGet(() -> EditResult.error("message.neroquests.editor.bad_request")));
    }

    public static void setRepeatable(EditorPayloads.SetRepeatable p, ServerPlayer player) {
        run(player, p.requestId(), actor ->
                CustomQuests.setRepeatable(actor, p.quest(), p.repeatable(), p.cooldownSeconds()));
    }

    /**
     * Drops all throttling state so nothing carries over into the next server start.
     */
    public static void serverStopped() {
        INTAKE.clear();
    }

    /**
     * Replies are sent only when a request is refused with a reply allowed, or when the action
     * runs; early returns send nothing back to the client.
     */
    private static void run(ServerPlayer player, int requestId, Function<CustomQuests.Actor, EditResult> action) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        UUID key = player.getUUID();
        // Checked on the calling thread before scheduling, keyed by player UUID; a request
        // rejected here is dropped with no reply.
        if (!INTAKE.inbound(key, System.currentTimeMillis())) {
            return;
        }
        // The player may disconnect or change state before the task runs, so all remaining checks
        // happen inside it.
        server.execute(() -> {
            if (player.hasDisconnected()) {
                return;
            }
            long now = System.currentTimeMillis();
            // Dead players and spectators are denied without consulting CustomQuests.admit;
            // otherwise admit yields a refusal message key or empty.
            Optional<String> refusal = player.isAlive() && !player.isSpectator()
                    ? CustomQuests.admit(player)
                    : Optional.of("message.neroquests.editor.denied");
            // A global slot is taken only after admission passes, so refused requests do not
            // consume the global budget.
            if (refusal.isEmpty() && !INTAKE.globalSlot(now)) {
                refusal = Optional.of("message.neroquests.editor.rate_limited");
            }
            if (refusal.isPresent()) {
                // Refusal replies are themselves throttled per player, so a burst of refused
                // requests may get only some replies.
                if (INTAKE.replyToRefusal(key, now)) {
                    Services.NETWORK.sendToPlayer(player,
                            EditorPayloads.Result.of(requestId, EditResult.error(refusal.get())));
                }
                return;
            }
            EditResult result;
            try {
                result = action.apply(CustomQuests.Actor.admitted(player));
            } catch (RuntimeException e) {
                NeroQuestsCommon.LOGGER.warn("[NeroQuests] An editor request failed ({}).",
                        e.getClass().getSimpleName());
                result = EditResult.error("message.neroquests.editor.bad_request");
            }
            Services.NETWORK.sendToPlayer(player, EditorPayloads.Result.of(requestId, result));
        });
    }

    /**
     * Returns empty if the text is not a JSON array or if any element fails the codec; RegistryOps
     * lets the codec resolve registry-backed values from the player's level.
     */
    static <T> Optional<List<T>> decode(ServerPlayer player, String json, Codec<T> codec, int max) {
        JsonArray array = parseArray(json);
        if (array == null) {
            return Optional.empty();
        }
        DynamicOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, player.level().registryAccess());
        List<T> out = new ArrayList<>(Math.min(array.size(), max + 1));
        for (JsonElement element : array) {
            // The loop stops once max + 1 elements are collected, so an oversized list is returned
            // with max + 1 entries; with max 8 and 20 elements, 9 are parsed and returned, and the
            // rest are never examined.
            if (out.size() > max) {
                break;
            }
            Optional<T> value = codec.parse(ops, element).result();
            if (value.isEmpty()) {
                return Optional.empty();
            }
            out.add(value.get());
        }
        return Optional.of(List.copyOf(out));
    }

    /**
     * Yields null for null, empty, over-MAX_JSON or malformed text, and for valid JSON whose top
     * level is not an array.
     */
    static JsonArray parseArray(String json) {
        if (json == null || json.isEmpty() || json.length() > EditorPayloads.MAX_JSON) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonArray() ? parsed.getAsJsonArray() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
