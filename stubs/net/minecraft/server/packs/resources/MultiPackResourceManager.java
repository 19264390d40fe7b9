// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: a ResourceManager over the classpath's and a world's data packs.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/**
 * The packs, in order: every {@code data} root on the classpath (folders and jars, as the class
 * loader lists them), then every folder pack {@code <datapacks>/<name>/data/}, by name. The files
 * are listed once, when the manager is made; file names that are not valid ids are skipped.
 */
public final class MultiPackResourceManager implements ResourceManager {
    private final Map<Identifier, Resource> files = new TreeMap<>();

    /**
     * Here the constructor finds its packs itself, from a class loader's data roots and the pack
     * folders under datapacks; Minecraft's manager is given a pack type and a list of already
     * opened packs. A later pack's file replaces an earlier one with the same id, so the last pack
     * listed wins.
     */
    public MultiPackResourceManager(ClassLoader classpath, Path datapacks) {
        try {
            Enumeration<URL> roots = classpath.getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                switch (root.getProtocol()) {
                    case "file" -> addFolder("classpath/" + Path.of(root.toURI()).getParent().getFileName(), Path.of(root.toURI()));
                    case "jar" -> addJar(root);
                    default -> System.err.println("[ResourceManager] skipping data at " + root);
                }
            }
            if (Files.isDirectory(datapacks)) {
                List<Path> packs;
                try (Stream<Path> children = Files.list(datapacks)) {
                    packs = children.filter(pack -> Files.isDirectory(pack.resolve("data"))).sorted().toList();
                }
                for (Path pack : packs) {
                    addFolder("file/" + pack.getFileName(), pack.resolve("data"));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not list the data packs: " + e, e);
        }
    }

    private void addFolder(String packId, Path data) throws IOException {
        List<Path> found;
        try (Stream<Path> walk = Files.walk(data)) {
            found = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : found) {
            Identifier id = idOf(data.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"));
            if (id != null) {
                this.files.put(id, new Resource(packId, file.toUri().toURL()));
            }
        }
    }

    private void addJar(URL root) throws IOException, URISyntaxException {
        URLConnection connection = root.openConnection();
        if (!(connection instanceof JarURLConnection jarConnection)) {
            return;
        }
        jarConnection.setUseCaches(false);
        String jarUrl = root.toString().substring(0, root.toString().indexOf("!/"));
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        try (JarFile jar = jarConnection.getJarFile()) {
            String packId = "classpath/" + Path.of(jar.getName()).getFileName();
            for (JarEntry entry : jar.stream().filter(entry -> !entry.isDirectory()).toList()) {
                if (entry.getName().startsWith("data/")) {
                    Identifier id = idOf(entry.getName().substring("data/".length()));
                    if (id != null) {
                        found.put(id, new Resource(packId, new URI(jarUrl + "!/" + entry.getName()).toURL()));
                    }
                }
            }
        }
        this.files.putAll(found);
    }

    /** {@code <ns>/<path>} as an id, or null when it is not a valid one. */
    private static Identifier idOf(String relative) {
        int slash = relative.indexOf('/');
        return slash <= 0 ? null : Identifier.tryBuild(relative.substring(0, slash), relative.substring(slash + 1));
    }

    @Override
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        String prefix = directory.endsWith("/") ? directory : directory + "/";
        Map<Identifier, Resource> out = new TreeMap<>();
        this.files.forEach((id, resource) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) {
                out.put(id, resource);
            }
        });
        return out;
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        return Optional.ofNullable(this.files.get(id));
    }
}
