// Stand-in for Forge's net.minecraftforge.fml.ModContainer: a loaded mod.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** A loaded mod: its id and its metadata. */
public class ModContainer {
    private final String modId;
    private final IModInfo info;

    /** Stand-in only: made by {@code StandInLoader.addMod}. */
    public ModContainer(String modId, String displayName) {
        this.modId = modId;
        this.info = () -> displayName;
    }

    public String getModId() {
        return this.modId;
    }

    public IModInfo getModInfo() {
        return this.info;
    }
}
