/*
 * Keeps one process-wide cache of daily contracts parsed from the server's resource manager,
 * together with the problems met while parsing them. The cache reloads only when the server or its
 * resource manager is a different object than last time, so calls between reloads return the same
 * immutable list. Stopping the server clears both lists, so the next call loads afresh. Every
 * access to the shared static fields goes through synchronized methods, so a reload and a read
 * cannot interleave.
 */
package za.co.weldedor.neroquests.contract;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import za.co.weldedor.neroquests.NeroQuestsCommon;
import za.co.weldedor.neroquests.quest.QuestDefinitions;

/**
 * The loaded {@link DailyContract} pool, read from the
 * {@code data/<namespace>/neroquests/contracts/*.json} files of the server
 * data pack and reloaded whenever the server's resource manager changes.
 */
public final class ContractDefinitions {
    /**
     * Resource-relative folder searched in every namespace; its length plus one for the slash is
     * stripped from each file path to form the contract id.
     */
    private static final String DIRECTORY = "neroquests/contracts";
    private static final String EXTENSION = ".json";

    /**
     * Identity of the server and resource manager the current lists came from; compared with != so
     * any new resource manager instance, such as after a data-pack reload, forces a reload.
     */
    private static MinecraftServer loadedFor;
    private static ResourceManager loadedFrom;
    private static List<DailyContract> contracts = List.of();
    private static List<QuestDefinitions.ValidationIssue> issues = List.of();

    private ContractDefinitions() {}

    /** The contracts for {@code server}, reloading when its resource manager changed. */
    public static synchronized List<DailyContract> forServer(MinecraftServer server) {
        if (server != loadedFor || server.getResourceManager() != loadedFrom) {
            loadedFor = server;
            loadedFrom = server.getResourceManager();
            List<QuestDefinitions.ValidationIssue> collected = new ArrayList<>();
            contracts = load(loadedFrom, collected);
            // Issues are frozen once per load, so callers of validationIssues never see a list
            // that is still being filled.
            issues = List.copyOf(collected);
        }
        return contracts;
    }

    /** Drops the cache (and the loader-error copy) when the server stops. */
    public static synchronized void serverStopped() {
        loadedFor = null;
        loadedFrom = null;
        contracts = List.of();
        issues = List.of();
    }

    /**
     * The loader-error copy from the last contract load, in the same
     * {@link QuestDefinitions.ValidationIssue} shape quests use (empty until
     * the first {@link #forServer(MinecraftServer)}).
     */
    public static synchronized List<QuestDefinitions.ValidationIssue> validationIssues() {
        return issues;
    }

    private static List<DailyContract> load(ResourceManager resources,
            List<QuestDefinitions.ValidationIssue> collected) {
        // Keyed by the id string so the returned pool is in sorted id order, whatever order the
        // resource manager lists files in; DailyContracts.drawn walks the pool in this order, so
        // the daily draw depends on it.
        Map<String, DailyContract> loaded = new TreeMap<>(); // sorted → deterministic
        Map<Identifier, Resource> files = resources.listResources(DIRECTORY,
                id -> id.getPath().endsWith(EXTENSION));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            String path = file.getKey().getPath();
            // Strips the folder prefix and the extension: namespace foo with path
            // neroquests/contracts/mining/iron.json gives the id foo:mining/iron.
            Identifier id = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - EXTENSION.length()));
            try (BufferedReader reader = file.getValue().openAsReader()) {
                QuestDefinitions.decodeStrict(DailyContract.Data.CODEC.parse(JsonOps.INSTANCE,
                                JsonParser.parseReader(reader)),
                        error -> {
                            NeroQuestsCommon.LOGGER.warn("[NeroQuests] Bad contract definition {}: {}", id, error);
                            collected.add(new QuestDefinitions.ValidationIssue(
                                    QuestDefinitions.ValidationIssue.Severity.DROPPED, id,
                                    "bad contract definition: " + error));
                        })
                        .ifPresent(data -> loaded.put(id.toString(), new DailyContract(id, data)));
            } catch (Exception e) {
                // A failure to open or parse the file drops only that file; the log line and the
                // issue record just the exception's simple class name.
                NeroQuestsCommon.LOGGER.warn("[NeroQuests] Could not read contract {} ({})", id,
                        e.getClass().getSimpleName());
                collected.add(new QuestDefinitions.ValidationIssue(
                        QuestDefinitions.ValidationIssue.Severity.DROPPED, id,
                        "could not be read (" + e.getClass().getSimpleName() + ")"));
            }
        }
        return List.copyOf(loaded.values());
    }
}
