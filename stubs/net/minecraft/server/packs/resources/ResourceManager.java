// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the server data of all enabled packs, merged.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/**
 * Files under the packs' {@code data/} folders, by id: {@code data/<ns>/<path>} is {@code <ns>:<path>}.
 * Where packs share an id, the last pack wins.
 */
public interface ResourceManager {
    /**
     * Every file under {@code directory} (in any namespace) whose id {@code filter} accepts, sorted
     * by id. The ids keep the directory: {@code <ns>:<directory>/<rest>}.
     */
    Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter);

    Optional<Resource> getResource(Identifier id);
}
