// Stand-in for Minecraft's identifier exception: thrown when a namespace or path is not a valid resource id.
package net.minecraft.resources;

/** A resource id that breaks the namespace or path character rules. */
public class IdentifierException extends RuntimeException {
    public IdentifierException(String message) {
        super(message);
    }
}
