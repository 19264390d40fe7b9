package za.co.weldedor.neroquests.quest.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/** Who is told of each quest completion, after it has been stored. */
public final class QuestCompletionListeners {
    private static final List<Consumer<QuestCompletion>> LISTENERS = new CopyOnWriteArrayList<>();

    private QuestCompletionListeners() {
    }

    public static void onCompletion(Consumer<QuestCompletion> listener) {
        LISTENERS.add(listener);
    }

    /** Tells every listener; one that fails does not keep the others from hearing it. */
    static void fire(QuestCompletion completion) {
        for (Consumer<QuestCompletion> listener : LISTENERS) {
            try {
                listener.accept(completion);
            } catch (RuntimeException e) {
                NeroQuestsCommon.LOGGER.error("[NeroQuests] A completion listener failed for {}.",
                        completion.quest().id(), e);
            }
        }
    }
}
