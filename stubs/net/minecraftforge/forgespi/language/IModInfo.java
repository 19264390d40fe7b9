// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: a mod's metadata.
package net.minecraftforge.forgespi.language;

/** A mod's metadata. */
public interface IModInfo {
    /** The mod's human-readable name. */
    String getDisplayName();
}
