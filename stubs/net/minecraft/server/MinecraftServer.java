// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a server over one world folder, ticked by the host.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A server over a world folder: the overworld, the nether and the end, the players, the data
 * packs of {@code <world>/datapacks/} and the classpath, and saved data under {@code <world>/data/}.
 * Nothing runs by itself: the host calls {@link #tickServer()}.
 */
public class MinecraftServer {
    /** Number directives in language files ({@code %d}, {@code %2$d}, {@code %.1f}) become {@code %s}. */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");

    private final Path worldDir;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ResourceManager resourceManager;
    private volatile ReloadableServerRegistries.Holder reloadableRegistries;
    private volatile Thread tickingThread;
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.registryAccess = new RegistryAccess(List.of(BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.CREATIVE_MODE_TAB, vanillaStructures()));
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, this.worldDir.resolve("data")));
        this.levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, this.worldDir.resolve("DIM-1").resolve("data")));
        this.levels.put(Level.END, new ServerLevel(this, Level.END, this.worldDir.resolve("DIM1").resolve("data")));
        this.playerList = new PlayerList(this);
        this.commands = new Commands();
        reloadResources();
    }

    /** The vanilla structures of this stand-in, with the tag {@code minecraft:village}. */
    private static Registry<Structure> vanillaStructures() {
        Registry<Structure> registry = new Registry<>(Registries.STRUCTURE);
        Map<String, Structure> byName = new HashMap<>();
        for (String name : List.of("village_plains", "village_desert", "mineshaft", "stronghold", "desert_pyramid",
                "ancient_city", "fortress", "end_city", "monument")) {
            Identifier id = Identifier.withDefaultNamespace(name);
            byName.put(name, Registry.register(registry, id, new Structure(id)));
        }
        registry.bindTag(TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("village")),
                List.of(byName.get("village_plains"), byName.get("village_desert")));
        return registry;
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    /** This server's commands. */
    public Commands getCommands() {
        return this.commands;
    }

    /** A command source for the server console (operator level 4, no player). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    /** The level of {@code dimension}, or null when this server has none. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return this.levels.get(dimension);
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(this.levels.values());
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    /** The loot tables of the last reload. */
    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return this.reloadableRegistries;
    }

    /** The data of the last reload; a new instance after each reload. */
    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    /**
     * Stand-in only: reads the data packs again: a new resource manager, the loot tables, and each
     * folder pack's {@code assets/<ns>/lang/en_us.json} added to the language table.
     */
    public void reloadResources() {
        Path datapacks = getWorldPath(LevelResource.DATAPACK_DIR);
        ResourceManager resources = new MultiPackResourceManager(MinecraftServer.class.getClassLoader(), datapacks);
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(resources);
        this.resourceManager = resources;
        injectPackLanguages(datapacks);
    }

    private static void injectPackLanguages(Path datapacks) {
        if (!Files.isDirectory(datapacks)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(datapacks, 5)) {
            files = walk.filter(file -> datapacks.relativize(file).toString().replace('\\', '/')
                    .matches("[^/]+/assets/[^/]+/lang/en_us\\.json")).sorted().toList();
        } catch (IOException e) {
            System.err.println("[MinecraftServer] could not list the data packs' language files: " + e);
            return;
        }
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Map<String, String> entries = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        entries.put(entry.getKey(), NUMBER_FORMAT.matcher(entry.getValue().getAsString()).replaceAll("%$1s"));
                    }
                }
                Language.inject(entries);
            } catch (IOException | JsonParseException | IllegalStateException e) {
                System.err.println("[MinecraftServer] skipping language file " + file + ": " + e);
            }
        }
    }

    /** A place in the world folder. */
    public Path getWorldPath(LevelResource resource) {
        return this.worldDir.resolve(resource.id()).normalize();
    }

    /**
     * Runs {@code task} on the server: at once when called from inside {@link #tickServer()},
     * else on the next tick. Tasks given after {@link #stop()} are dropped.
     */
    public void execute(Runnable task) {
        if (Thread.currentThread() == this.tickingThread) {
            task.run();
        } else if (this.running) {
            this.tasks.add(task);
        }
    }

    /** Stand-in only: one game tick: runs the queued tasks. */
    public void tickServer() {
        Thread previous = this.tickingThread;
        this.tickingThread = Thread.currentThread();
        try {
            for (Runnable task = this.tasks.poll(); task != null; task = this.tasks.poll()) {
                task.run();
            }
        } finally {
            this.tickingThread = previous;
        }
    }

    /** Writes the dirty saved data of every level. */
    public void saveAll() {
        for (ServerLevel level : this.levels.values()) {
            level.getDataStorage().saveAll();
        }
    }

    /** Disconnects every player, saves and stops; {@link #isRunning()} is false afterwards. */
    public void stop() {
        for (ServerPlayer player : List.copyOf(this.playerList.getPlayers())) {
            this.playerList.leave(player);
        }
        saveAll();
        this.running = false;
        this.tasks.clear();
    }

    public boolean isRunning() {
        return this.running;
    }
}
