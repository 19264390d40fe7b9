// Stand-in for Minecraft's net.minecraft.locale.Language: the en_us translation table from the classpath plus injected entries.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The translation table. On first use it reads {@code assets/<namespace>/lang/en_us.json} for every
 * namespace on the classpath (directories and jars); {@link #inject} adds entries later, e.g. from a
 * world's data packs, replacing existing ones.
 */
public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    /** Number directives ({@code %d}, {@code %.1f}, {@code %2$d}) become {@code %s}: only strings are substituted. */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");

    private static volatile Language instance;

    private final Map<String, String> table = new ConcurrentHashMap<>();

    private Language() {
    }

    /** The table, loaded from the classpath on the first call. */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                current = instance;
                if (current == null) {
                    current = new Language();
                    current.loadClasspath();
                    instance = current;
                }
            }
        }
        return current;
    }

    /** Adds or replaces entries (e.g. a data pack's language file). */
    public static void inject(Map<String, String> entries) {
        getInstance().table.putAll(entries);
    }

    /** The text for {@code key}, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return this.table.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return this.table.containsKey(key);
    }

    private void loadClasspath() {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                switch (root.getProtocol()) {
                    case "file" -> loadDirectory(Path.of(root.toURI()));
                    case "jar" -> loadJar(root);
                    default -> System.err.println("[Language] skipping assets at " + root);
                }
            }
        } catch (IOException | URISyntaxException e) {
            System.err.println("[Language] could not list the classpath's assets: " + e);
        }
    }

    private void loadDirectory(Path assets) throws IOException {
        List<Path> namespaces;
        try (Stream<Path> children = Files.list(assets)) {
            namespaces = children.filter(Files::isDirectory).sorted().toList();
        }
        for (Path namespace : namespaces) {
            Path file = namespace.resolve("lang").resolve("en_us.json");
            if (Files.isRegularFile(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    load(in, file.toString());
                }
            }
        }
    }

    private void loadJar(URL assets) throws IOException {
        URLConnection connection = assets.openConnection();
        if (!(connection instanceof JarURLConnection jarConnection)) {
            return;
        }
        jarConnection.setUseCaches(false);
        try (JarFile jar = jarConnection.getJarFile()) {
            List<JarEntry> files = jar.stream().filter(entry -> LANG_FILE.matcher(entry.getName()).matches()).toList();
            for (JarEntry entry : files) {
                try (InputStream in = jar.getInputStream(entry)) {
                    load(in, jar.getName() + "!/" + entry.getName());
                }
            }
        }
    }

    /** Reads one flat JSON object of key to text; a broken file is reported and skipped. */
    private void load(InputStream in, String source) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    String text = entry.getValue().getAsString();
                    this.table.put(entry.getKey(), NUMBER_FORMAT.matcher(text).replaceAll("%$1s"));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[Language] skipping " + source + ": " + e);
        }
    }
}
