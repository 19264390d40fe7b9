// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo: a mod's metadata.
package net.neoforged.neoforgespi.language;

/** A mod's metadata. */
public interface IModInfo {
    /** The mod's human-readable name. */
    String getDisplayName();
}
