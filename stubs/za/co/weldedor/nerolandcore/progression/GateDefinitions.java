// Stand-in for NeroLandCore's za.co.weldedor.nerolandcore.progression.GateDefinitions: the gates declared in data packs
package za.co.weldedor.nerolandcore.progression;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Gate declarations read from {@code data/<ns>/nerolandcore/gates/<path>.json}
 * ({@code {"scope": "player"|"server", "requires": [ids]}}, scope defaulting to player), giving gate
 * {@code <ns>:<path>}. Read once per resource manager; a malformed file is logged and skipped.
 */
public final class GateDefinitions {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore");
    private static final String DIRECTORY = "nerolandcore/gates";
    private static final String SUFFIX = ".json";
    private static final Map<ResourceManager, Map<Identifier, Gate>> CACHE = new WeakHashMap<>();

    private GateDefinitions() {
    }

    /** The gates declared in the server's data packs, by id. */
    public static Map<Identifier, Gate> forServer(MinecraftServer server) {
        ResourceManager resources = server.getResourceManager();
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(resources, GateDefinitions::read);
        }
    }

    private static Map<Identifier, Gate> read(ResourceManager resources) {
        Map<Identifier, Gate> gates = new LinkedHashMap<>();
        resources.listResources(DIRECTORY, file -> file.getPath().endsWith(SUFFIX)).forEach((file, resource) -> {
            String path = file.getPath().substring(DIRECTORY.length() + 1, file.getPath().length() - SUFFIX.length());
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
            try {
                gates.put(id, parse(id, resource));
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Skipping gate definition {} ({}): {}", id, resource, e.getMessage());
            }
        });
        return Collections.unmodifiableMap(gates);
    }

    private static Gate parse(Identifier id, Resource resource) throws IOException {
        JsonObject json;
        try (Reader reader = resource.openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String scope = json.has("scope") ? json.get("scope").getAsString() : "player";
        List<Identifier> requires = new ArrayList<>();
        if (json.has("requires")) {
            for (JsonElement required : json.getAsJsonArray("requires")) {
                requires.add(Identifier.parse(required.getAsString()));
            }
        }
        return switch (scope) {
            case "player" -> new Gate(id, GateScope.PLAYER, requires);
            case "server" -> new Gate(id, GateScope.SERVER, requires);
            default -> throw new IllegalArgumentException("unknown scope '" + scope + "'");
        };
    }
}
