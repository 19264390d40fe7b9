package za.co.weldedor.neroquests.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/**
 * English resource files, read from the classpath of every installed mod.
 *
 * <p>Each mod bundles its {@code lang/en_us.json}, so an English text is available whatever the
 * in-game language is. The files are cached per namespace.
 */
final class EnglishText {

    private static final Map<String, JsonObject> BY_NAMESPACE = new HashMap<>();

    private EnglishText() {
    }

    /**
     * The English text of {@code key}, looked up first in the owner's namespace and then in the
     * namespace the key itself names. Null for an empty key or when no English text is found.
     */
    static synchronized String resolve(String ownerNamespace, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        String found = ownerNamespace == null ? null
                : lookup(BY_NAMESPACE.computeIfAbsent(ownerNamespace, EnglishText::load), key);
        if (found != null) {
            return found;
        }
        // A translation key quotes whichever mod's content it names, and that mod ships the string —
        // follow the key itself ("item.minecraft.arrow"), not only the owning quest's namespace.
        String named = namespaceOf(key);
        return named == null || named.equals(ownerNamespace) ? null
                : lookup(BY_NAMESPACE.computeIfAbsent(named, EnglishText::load), key);
    }

    /**
     * The mod a translation key belongs to — the segment after {@code item.} / {@code block.} /
     * {@code entity.} / ... in {@code category.mod.thing.path}. Null for a key without one.
     */
    static String namespaceOf(String key) {
        String[] parts = key.split("\\.", 3);
        return parts.length >= 3 && !parts[1].isEmpty() ? parts[1] : null;
    }

    /** A translated value from one already-loaded English map, or null when it carries no usable text. */
    static String lookup(JsonObject lang, String key) {
        if (lang == null || !lang.has(key)) {
            return null;
        }
        JsonElement value = lang.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Drops the cached namespaces so the next lookup re-reads them. */
    static synchronized void clear() {
        BY_NAMESPACE.clear();
    }

    /**
     * Merges the entries of every {@code assets/<ns>/lang/en_us.json} on the classpath.
     * Never null: a missing or unreadable file yields what was read so far.
     */
    private static JsonObject load(String namespace) {
        JsonObject merged = new JsonObject();
        // A namespace id is a path segment: refusing anything else keeps the probe inside assets/.
        if (!namespace.matches("[a-z0-9_.-]+")) {
            return merged;
        }
        try {
            ClassLoader loader = EnglishText.class.getClassLoader();
            Enumeration<URL> files =
                    loader.getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                try (InputStream in = url.openStream();
                     Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    if (parsed.isJsonObject()) {
                        parsed.getAsJsonObject().entrySet()
                                .forEach(entry -> merged.add(entry.getKey(), entry.getValue()));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            NeroQuestsCommon.LOGGER.debug(
                    "[NeroQuests] No English language file for namespace '{}'.", namespace);
        }
        return merged;
    }
}
