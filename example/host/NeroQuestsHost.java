// The host example: plays the game's part for NeroQuests on one of its two loaders.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.NeroEconomy;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;
import za.co.weldedor.nerolandcore.platform.Services;
import za.co.weldedor.nerolandcore.progression.ClientGates;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;
import za.co.weldedor.neroquests.contract.DailyContracts;
import za.co.weldedor.neroquests.link.QuestLinkAccess;
import za.co.weldedor.neroquests.quest.engine.QuestTriggers;

/**
 * Boots a loader stand-in with NeroQuests, starts a server over a world folder, joins one player with
 * a client, and then turns each line of standard input into the game doing something: a command,
 * a game event, or input to the client's screen. Usage: {@code NeroQuestsHost <neoforge|forge>
 * <world folder> [player name]}. Type {@code help} for the actions.
 */
public final class NeroQuestsHost {
    /**
     * Ticks run after every action line, so each action gets 5 × 50 ms, a quarter second of game
     * time, before the next line is read.
     */
    private static final int TICKS_PER_LINE = 5;
    private static final long MILLIS_PER_TICK = 50L;
    /**
     * Named keys for the key and hold actions; single letters and digits are computed in key()
     * instead, so only multi-character names live here.
     */
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("enter", 40), Map.entry("esc", 41),
            Map.entry("backspace", 42), Map.entry("tab", 43), Map.entry("space", 44), Map.entry("minus", 45),
            Map.entry("equals", 46), Map.entry("home", 74), Map.entry("pageup", 75), Map.entry("pagedown", 78),
            Map.entry("right", 79), Map.entry("left", 80), Map.entry("down", 81), Map.entry("up", 82),
            Map.entry("plus", 87));

    private final Loader loader;
    private final Path world;
    private final String name;
    /**
     * Fixed in the constructor from the name, while server and player below are replaced on every
     * startServer and join, restart included.
     */
    private final UUID id;
    private MinecraftServer server;
    private ServerPlayer player;

    private NeroQuestsHost(Loader loader, Path world, String name) {
        this.loader = loader;
        this.world = world;
        this.name = name;
        // nameUUIDFromBytes hashes the prefixed name, so the same player name yields the same id
        // on every run and every restart.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        // Points the simple logger at standard output so log lines interleave with the host's own
        // prints.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // The loader and world folder are required; the player name is optional and defaults to
        // "Dev".
        if (args.length < 2) {
            System.out.println("usage: NeroQuestsHost <neoforge|forge> <world folder> [player name]");
            return;
        }
        Loader loader = switch (args[0]) {
            case "neoforge" -> new NeoForgeLoader();
            case "forge" -> new ForgeLoader();
            // An unknown loader name throws here, before anything boots.
            default -> throw new IllegalArgumentException("unknown loader " + args[0]);
        };
        NeroQuestsHost host = new NeroQuestsHost(loader, Path.of(args[1]), args.length > 2 ? args[2] : "Dev");
        host.boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input; a "quit" line also ends the loop, and either way shutdown
        // follows.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.strip();
            // Blank lines and lines starting with # are skipped without ticking, so comments in a
            // script take no game time.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            System.out.println("> " + line);
            // A runtime failure, such as "give" with no item throwing
            // ArrayIndexOutOfBoundsException on words[1], is printed with "!" and the loop goes
            // on; checked exceptions from run, such as InterruptedException from ticks, escape
            // main instead.
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            // Runs after failed and unknown actions too, so game time advances for every line
            // whatever happened.
            host.ticks(TICKS_PER_LINE);
        }
        host.shutdown();
    }

    /** The game's start: the mods, the loader, the mod itself, then the server and the player. */
    private void boot() {
        Set<String> mods = Set.of("minecraft", "neroquests", "nerolandcore", "neroeconomy");
        // The predicate is the set's contains, so exactly these four ids count as loaded.
        Services.setModList(mods::contains);
        // Installed before the loader builds the mod, so it is in place before any mod code runs
        // through constructMod.
        NeroEconomy.install();
        // Ids mapped to display names; prepare comes before constructMod, which in turn comes
        // before the keys and layers are read below.
        loader.prepare(world, Map.of("minecraft", "Minecraft", "neroquests", "NeroQuests",
                "nerolandcore", "NeroLandCore", "neroeconomy", "NeroEconomy"));
        loader.constructMod();
        loader.keyMappings().forEach(mapping -> System.out.println("[host] key " + mapping.getName()
                + " in " + mapping.getCategory().label().getString()));
        // Layers are added to the client in the map's order, which each loader keeps as the order
        // its event listed them.
        loader.hudLayers().forEach(Minecraft.getInstance()::addHudLayer);
        ProgressionGates.onChange((player, gates) -> {
            // Only changes for this host's own player id reach ClientGates; changes for any other
            // id are dropped.
            if (player.equals(id)) ClientGates.set(gates);
        });
        startServer();
        join();
    }

    private void startServer() {
        server = new MinecraftServer(world);
        // Commands go on the new server's dispatcher before its first tick, so they exist before
        // any player joins.
        loader.registerCommands(server.getCommands().getDispatcher());
        // The game's server ticks before any player can connect; the client's part has not started yet.
        server.tickServer();
        // Same order as ticks(): the game's tick first, then the loader's server tick event.
        loader.serverTick(server);
        System.out.println("[host] server started over " + world.toAbsolutePath());
    }

    private void join() {
        player = server.getPlayerList().join(name, id);
        // Set before the client starts and before the login event, so it is in place when that
        // event is posted.
        loader.setLocalClient(player);
        // The supplier reads the player field on each call, so the held item follows the current
        // server player, also after a rejoin replaces the field.
        Minecraft.getInstance().start(new LocalPlayer(name, id, () -> player.getInventory().getSelectedItem()),
                new ClientPacketListener(() -> {
                    // Built afresh on each call from the server field, in the server's level
                    // order, so the client's dimension keys follow the current server, also after
                    // a restart.
                    java.util.Set<ResourceKey<net.minecraft.world.level.Level>> levels = new java.util.LinkedHashSet<>();
                    server.getAllLevels().forEach(level -> levels.add(level.dimension()));
                    return levels;
                }));
        // Seeds the client gates from the server's state at join; later changes arrive through the
        // onChange listener set in boot.
        ClientGates.set(ProgressionGates.openGates(server, id));
        // The login event is posted last, once the server player, local client and client are all
        // in place.
        loader.loggedIn(player);
        System.out.println("[host] " + name + " joined");
    }

    private void leave() {
        // The reverse of join: logging out is posted while the client and server player are still
        // up, and the local client is cleared last.
        loader.loggingOut();
        Minecraft.getInstance().logout();
        server.getPlayerList().leave(player);
        loader.setLocalClient(null);
        System.out.println("[host] " + name + " left");
    }

    private void shutdown() {
        // The player leaves first, then the server stops, then the stopped event is posted with
        // the stopped server.
        leave();
        server.stop();
        loader.serverStopped(server);
        System.out.println("[host] server stopped");
    }

    /** Runs game ticks at the game's pace of twenty a second, so what is timed on the clock shows as in play. */
    private void ticks(int count) throws InterruptedException {
        // Each tick sleeps first, then runs the server, the loader's server tick, the loader's
        // client tick, the client tick and a frame, in that order.
        for (int i = 0; i < count; i++) {
            Thread.sleep(MILLIS_PER_TICK);
            server.tickServer();
            loader.serverTick(server);
            loader.clientTick();
            Minecraft.getInstance().tick();
            // The client draws a frame every tick, as the game does between ticks.
            Minecraft.getInstance().renderFrame();
        }
    }

    private void run(String line) throws Exception {
        if (line.startsWith("/")) {
            // The whole line, slash included, goes to performPrefixedCommand with the player's own
            // command source.
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        // Splits on runs of whitespace; only the action word is lower-cased, with Locale.ROOT so
        // matching does not depend on the default locale. A missing argument throws
        // ArrayIndexOutOfBoundsException, caught in main.
        String[] words = line.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "help" -> System.out.println(HELP);
            case "give" -> player.getInventory().add(stack(words[1], count(words, 2)));
            case "craft" -> {
                // Listeners get a copy and the inventory the original: "craft minecraft:stick 4"
                // posts four sticks to the crafted event, then adds four sticks.
                ItemStack crafted = stack(words[1], count(words, 2));
                loader.crafted(player, crafted.copy());
                player.getInventory().add(crafted);
            }
            case "kill" -> {
                // Unchecked cast, assuming the registry value is a living entity type; an unknown
                // id gives null, reported below.
                @SuppressWarnings("unchecked")
                EntityType<? extends LivingEntity> type = (EntityType<? extends LivingEntity>)
                        BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(words[1]));
                if (type == null) throw new IllegalArgumentException("unknown entity " + words[1]);
                // A new entity of that type in the player's level is killed with a player-attack
                // source, then the death event is posted with that same source.
                LivingEntity victim = new LivingEntity(type, player.level());
                DamageSource source = DamageSource.playerAttack(player);
                victim.die(source);
                loader.death(victim, source);
            }
            case "go" -> {
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(words[1])));
                if (level == null) throw new IllegalArgumentException("no dimension " + words[1]);
                // Always lands at x 0, y 64, z 0 of that dimension.
                player.teleportTo(level, 0, 64, 0);
            }
            case "visit" -> {
                BlockPos at = player.blockPosition();
                // Placed in a 33-block cube centred on the player, from 16 below to 16 above on
                // each axis; at (0, 64, 0) that is (-16, 48, -16) to (16, 80, 16).
                player.level().placeStructure(Identifier.parse(words[1]), new BlockPos(at.getX() - 16, at.getY() - 16,
                        at.getZ() - 16), new BlockPos(at.getX() + 16, at.getY() + 16, at.getZ() + 16));
            }
            case "gate" -> System.out.println("[host] gate " + words[1] + " opened: "
                    + ProgressionGates.open(server, id, Identifier.parse(words[1])));
            // sell and buy take an item, a quantity as int and credits as long; a non-number
            // throws NumberFormatException, caught in main.
            case "sell" -> EconomyEvents.postSold(new EconomyEvents.Sold(id, words[1], Integer.parseInt(words[2]),
                    Long.parseLong(words[3])));
            case "buy" -> EconomyEvents.postBought(new EconomyEvents.Bought(id, words[1], Integer.parseInt(words[2]),
                    Long.parseLong(words[3])));
            // The reference appends System.nanoTime to the mod name, so two earns in a row carry
            // different references.
            case "earn" -> System.out.println("[host] " + words[1] + " pays: " + SiblingEconomy.claim(words[1], Set.of("work"))
                    .pay(server, id, Long.parseLong(words[2]), "work", words[1] + ":" + System.nanoTime()));
            // The scope is optional and null when absent; the event always counts one.
            case "event" -> QuestTriggers.customEvent(player, Identifier.parse(words[1]), words.length > 2 ? words[2] : null, 1);
            case "die" -> player.die(DamageSource.generic());
            case "respawn" -> {
                server.getPlayerList().respawn(player);
                // Posted only after the player list has respawned the player.
                loader.respawned(player);
            }
            case "leave" -> leave();
            case "join" -> join();
            case "op" -> server.getPlayerList().setPermissionLevel(id, Integer.parseInt(words[1]));
            case "reload" -> server.reloadResources();
            case "restart" -> {
                // The same world folder is reused: the new server replaces the field and the
                // player joins it again under the same id.
                shutdown();
                startServer();
                join();
            }
            case "inventory" -> {
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    // Empty slots are skipped; every other slot prints its count and item id.
                    if (!stack.isEmpty()) System.out.println("[host] slot " + slot + ": " + stack.getCount() + " "
                            + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                }
                System.out.println("[host] xp " + player.totalExperience + ", credits " + NeroEconomy.balance(id));
            }
            case "contracts" -> DailyContracts.offerFor(player).forEach(offer -> System.out.println("[host] contract "
                    + offer.contract().id() + ": " + offer.contract().count() + " x " + offer.contract().target().label()
                    + " for " + offer.contract().reward() + (offer.done() ? " (done)" : "")
                    + (offer.payable() ? "" : " (not payable)")));
            case "submit" -> System.out.println("[host] contract " + words[1] + ": "
                    + DailyContracts.submit(player, Identifier.parse(words[1])));
            case "link" -> System.out.println(QuestLinkAccess.snapshot(player));
            case "key" -> Minecraft.getInstance().pressKey(key(words[1]));
            case "hold" -> {
                Minecraft.getInstance().keyDown(key(words[1]), 0);
                // These ticks run with the key down, on top of the five ticks main runs after this
                // line.
                ticks(Integer.parseInt(words[2]));
                Minecraft.getInstance().keyUp(key(words[1]), 0);
            }
            case "click" -> Minecraft.getInstance().click(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "drag" -> Minecraft.getInstance().drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), words.length > 5 ? Integer.parseInt(words[5]) : 1);
            case "scroll" -> Minecraft.getInstance().scroll(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]));
            // The text is everything after the first space, so inner spaces are kept; with no
            // space, indexOf gives -1 and substring(0) types the whole line, the word "type"
            // itself.
            case "type" -> Minecraft.getInstance().typeText(line.substring(line.indexOf(' ') + 1));
            case "frame" -> {
                // One tick first, so a frame is drawn after the last action before the image is
                // saved.
                ticks(1);
                Minecraft.getInstance().saveFrame(Path.of(words[1]));
                System.out.println("[host] frame saved to " + words[1]);
            }
            case "wait" -> ticks(Integer.parseInt(words[1]));
            // An unknown action only prints; main still runs its ticks for the line.
            default -> System.out.println("! unknown action " + words[0] + "; type help");
        }
    }

    private static int count(String[] words, int index) {
        // Defaults to 1 when the count is absent; a non-number throws NumberFormatException.
        return words.length > index ? Integer.parseInt(words[index]) : 1;
    }

    private static ItemStack stack(String item, int count) {
        Registry<net.minecraft.world.item.Item> items = BuiltInRegistries.ITEM;
        Identifier id = Identifier.parse(item);
        // Checked first so an unknown id fails with its name instead of reaching getValue.
        if (!items.containsKey(id)) throw new IllegalArgumentException("unknown item " + item);
        return new ItemStack(items.getValue(id), count);
    }

    /** A key by name (a letter, a digit, or one of the names in {@link #KEYS}) or by number. */
    private static int key(String text) {
        // Lower-cased for the name lookups only; the final parse uses the text as given.
        String lower = text.toLowerCase(Locale.ROOT);
        if (KEYS.containsKey(lower)) return KEYS.get(lower);
        // Letters count up from 4: "a" gives 4, "c" gives 6, "z" gives 29.
        if (lower.length() == 1 && lower.charAt(0) >= 'a' && lower.charAt(0) <= 'z') return 4 + lower.charAt(0) - 'a';
        // Digits 1 to 9 give 30 to 38, and "0" below gives 39, so 0 comes after 9.
        if (lower.length() == 1 && lower.charAt(0) >= '1' && lower.charAt(0) <= '9') return 30 + lower.charAt(0) - '1';
        if (lower.equals("0")) return 39;
        // Anything else is read as a number, e.g. "57" gives 57; a name not in KEYS throws
        // NumberFormatException.
        return Integer.parseInt(text);
    }

    private static final String HELP = """
            /<command>                 run a command as the player
            give|craft <item> [count]  get items (craft also fires the crafting event)
            kill <entity>              the player kills an entity of that type
            go <dimension>             travel to a dimension
            visit <structure>          stand inside that structure
            gate <gate>                open a NeroLandCore gate for the player
            sell|buy <item> <qty> <credits>, earn <mod> <credits>   economy activity
            event <channel> [scope]    fire a custom event
            die, respawn, leave, join, op <level>, reload (the data packs), restart
            inventory, contracts, submit <contract>, link
            key <name|code>, hold <name|code> <ticks> (down that many ticks), click <x> <y> [button],
            drag <x1> <y1> <x2> <y2>, scroll <x> <y> <amount>, type <text>, frame <file.png>, wait <ticks>, quit""";

    /** What differs between the two loaders: how the mod is built and how events reach it. */
    interface Loader {
        /**
         * Called once in boot, before constructMod.
         */
        void prepare(Path world, Map<String, String> mods);

        void constructMod();

        /**
         * Read after constructMod; both loaders return an empty list before that.
         */
        List<KeyMapping> keyMappings();

        Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> hudLayers();

        void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

        /**
         * Takes null when the player leaves.
         */
        void setLocalClient(ServerPlayer player);

        void serverTick(MinecraftServer server);

        void clientTick();

        void serverStopped(MinecraftServer server);

        void loggedIn(ServerPlayer player);

        void respawned(ServerPlayer player);

        void loggingOut();

        void death(LivingEntity entity, DamageSource source);

        void crafted(ServerPlayer player, ItemStack stack);
    }
}
