// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: a well-known place inside a world folder.
package net.minecraft.world.level.storage;

/** A path relative to the world folder. */
public final class LevelResource {
    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");
    /** The world's data pack folder. */
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** The relative path. */
    public String id() {
        return this.id;
    }

    @Override
    public String toString() {
        return "/" + this.id;
    }
}
