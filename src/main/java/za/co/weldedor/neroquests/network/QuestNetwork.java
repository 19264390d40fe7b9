/*
 * Wires every payload type to its handler through the installed Services.NETWORK channel. Eleven
 * editor requests go client to server and are handled by EditorRequests. Five payloads go server
 * to client and fill the client caches (editor results, unlock notices, definitions and progress).
 * clearClientCaches empties those caches again.
 */
package za.co.weldedor.neroquests.network;

import za.co.weldedor.neroquests.client.ClientEditor;
import za.co.weldedor.neroquests.client.ClientQuestDefinitions;
import za.co.weldedor.neroquests.client.ClientQuestProgress;
import za.co.weldedor.neroquests.client.ClientQuestUnlocks;
import za.co.weldedor.neroquests.platform.Services;

/** Registers every payload of the mod with its handler, on the loader's channel. */
public final class QuestNetwork {
    /**
     * No instances; every member is static.
     */
    private QuestNetwork() {
    }

    /**
     * Reads Services.NETWORK once, so Services.install must have run first; on NeoForge these
     * calls only queue registrations until the mod bus posts the registration event.
     */
    public static void init() {
        Services.NetworkHelper network = Services.NETWORK;
        // Server-bound editor requests: each handler gets the decoded payload and the sending
        // ServerPlayer.
        network.registerToServer(EditorPayloads.CreateChapter.TYPE, EditorPayloads.CreateChapter.STREAM_CODEC,
                EditorRequests::createChapter);
        network.registerToServer(EditorPayloads.UpdateChapter.TYPE, EditorPayloads.UpdateChapter.STREAM_CODEC,
                EditorRequests::updateChapter);
        network.registerToServer(EditorPayloads.DeleteChapter.TYPE, EditorPayloads.DeleteChapter.STREAM_CODEC,
                EditorRequests::deleteChapter);
        network.registerToServer(EditorPayloads.CreateQuest.TYPE, EditorPayloads.CreateQuest.STREAM_CODEC,
                EditorRequests::createQuest);
        network.registerToServer(EditorPayloads.UpdateQuest.TYPE, EditorPayloads.UpdateQuest.STREAM_CODEC,
                EditorRequests::updateQuest);
        network.registerToServer(EditorPayloads.DeleteQuest.TYPE, EditorPayloads.DeleteQuest.STREAM_CODEC,
                EditorRequests::deleteQuest);
        network.registerToServer(EditorPayloads.MoveNode.TYPE, EditorPayloads.MoveNode.STREAM_CODEC,
                EditorRequests::moveNode);
        network.registerToServer(EditorPayloads.SetPrerequisites.TYPE, EditorPayloads.SetPrerequisites.STREAM_CODEC,
                EditorRequests::setPrerequisites);
        network.registerToServer(EditorPayloads.SetObjectives.TYPE, EditorPayloads.SetObjectives.STREAM_CODEC,
                EditorRequests::setObjectives);
        network.registerToServer(EditorPayloads.SetRewards.TYPE, EditorPayloads.SetRewards.STREAM_CODEC,
                EditorRequests::setRewards);
        network.registerToServer(EditorPayloads.SetRepeatable.TYPE, EditorPayloads.SetRepeatable.STREAM_CODEC,
                EditorRequests::setRepeatable);
        // Client-bound payloads: each handler gets only the payload, and on NeoForge it runs on
        // the client thread.
        network.registerToClient(EditorPayloads.Result.TYPE, EditorPayloads.Result.STREAM_CODEC, ClientEditor::accept);
        network.registerToClient(QuestUnlockedPayload.TYPE, QuestUnlockedPayload.STREAM_CODEC,
                ClientQuestUnlocks::accept);
        network.registerToClient(SyncPayloads.EditorState.TYPE, SyncPayloads.EditorState.STREAM_CODEC,
                ClientQuestDefinitions::acceptEditorState);
        network.registerToClient(SyncPayloads.DefinitionsPage.TYPE, SyncPayloads.DefinitionsPage.STREAM_CODEC,
                ClientQuestDefinitions::acceptPage);
        network.registerToClient(SyncPayloads.Progress.TYPE, SyncPayloads.Progress.STREAM_CODEC,
                ClientQuestProgress::accept);
    }

    /** Forgets everything the client was sent, on logout. */
    public static void clearClientCaches() {
        // Empties each cache the client-bound handlers fill, so a later server starts from
        // nothing.
        ClientQuestDefinitions.clear();
        ClientQuestProgress.clear();
        ClientEditor.clear();
        ClientQuestUnlocks.clear();
    }
}
