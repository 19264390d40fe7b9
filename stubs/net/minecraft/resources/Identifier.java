// Stand-in for Minecraft's net.minecraft.resources.Identifier: a validated "namespace:path" resource id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * A resource id: a namespace of {@code [a-z0-9_.-]} and a path of {@code [a-z0-9_.-/]}, both
 * non-empty. Written as {@code namespace:path}; text without a colon is in the {@code minecraft}
 * namespace.
 */
public final class Identifier implements Comparable<Identifier> {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    /** An id as its {@code namespace:path} string. */
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::read, Identifier::toString);

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Builds an id from its two parts; throws {@link IdentifierException} when either is invalid. */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new IdentifierException("Invalid namespace in identifier: " + namespace + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new IdentifierException("Invalid path in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** An id in the {@code minecraft} namespace. */
    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Parses {@code namespace:path} (or a bare path); throws {@link IdentifierException} when invalid. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0
                ? fromNamespaceAndPath(DEFAULT_NAMESPACE, text)
                : fromNamespaceAndPath(text.substring(0, colon), text.substring(colon + 1));
    }

    /** Parses an id for a codec, reporting invalid text as an error. */
    public static DataResult<Identifier> read(String text) {
        try {
            return DataResult.success(parse(text));
        } catch (IdentifierException e) {
            return DataResult.error(() -> "Not a valid resource location: " + text + " " + e.getMessage());
        }
    }

    /** Like {@link #parse}, but gives null for null or invalid text. */
    public static Identifier tryParse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return parse(text);
        } catch (IdentifierException e) {
            return null;
        }
    }

    /** Like {@link #fromNamespaceAndPath}, but gives null when either part is invalid. */
    public static Identifier tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new Identifier(namespace, path) : null;
    }

    private static boolean isValidNamespace(String namespace) {
        return namespace != null && !namespace.isEmpty() && namespace.chars().allMatch(c -> isIdChar(c) && c != '/');
    }

    private static boolean isValidPath(String path) {
        return path != null && !path.isEmpty() && path.chars().allMatch(Identifier::isIdChar);
    }

    private static boolean isIdChar(int c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/';
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && this.namespace.equals(id.namespace) && this.path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    /** Orders by namespace, then path. */
    @Override
    public int compareTo(Identifier other) {
        int byNamespace = this.namespace.compareTo(other.namespace);
        return byNamespace != 0 ? byNamespace : this.path.compareTo(other.path);
    }
}
