// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: world data kept in a file, written when marked dirty.
package net.minecraft.world.level.saveddata;

/** Data saved with the world. A change must be marked with {@link #setDirty()} to be written. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return this.dirty;
    }
}
