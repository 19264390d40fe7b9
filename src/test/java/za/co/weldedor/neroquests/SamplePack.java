/*
 * Writes a two-pack sample world through TestWorld.pack: a "core" pack with the neroquests:start
 * chapter and its five quests, and a "town" pack with the town:square chapter, its five quests and
 * one daily contract. The chapter and quest helpers build the JSON text by splicing strings. write
 * chains every file onto the same world and returns it, so tests can add more files after it. Two
 * gate files are written as empty objects so that the gates the quests name exist.
 */
package za.co.weldedor.neroquests;

/** A small data pack the job tests share: one spine chapter and one pack chapter. */
public final class SamplePack {
    private SamplePack() {
    }

    /**
     * Each path is relative to the pack's data folder, so
     * "neroquests/neroquests/chapters/start.json" lands under datapacks/core/data and is read as
     * chapter neroquests:start. Only table has a prerequisite (logs), which gives the start
     * chapter a single edge. Secret is the one quest here hidden behind the town:bridge gate, and
     * well is the one with server scope.
     */
    public static TestWorld write(TestWorld world) {
        return world
                .pack("core", "neroquests/neroquests/chapters/start.json", chapter("Start", "neroquests:start/",
                        "logs", "table", "hunt", "travel", "bridge"))
                .pack("core", "neroquests/neroquests/quests/start/logs.json", quest("Logs", "",
                        "{\"type\":\"neroquests:collect_item\",\"tag\":\"minecraft:logs\",\"count\":4,\"consume\":true}",
                        "{\"type\":\"neroquests:xp\",\"amount\":7},{\"type\":\"neroquests:item\","
                                + "\"item\":\"minecraft:bread\",\"count\":2}"))
                .pack("core", "neroquests/neroquests/quests/start/table.json", quest("Table",
                        "\"neroquests:start/logs\"",
                        "{\"type\":\"neroquests:craft_item\",\"item\":\"minecraft:crafting_table\",\"count\":2}",
                        "{\"type\":\"neroquests:currency\",\"amount\":30}"))
                .pack("core", "neroquests/neroquests/quests/start/hunt.json", quest("Hunt", "",
                        "{\"type\":\"neroquests:kill_entity\",\"tag\":\"minecraft:undead\",\"count\":2}", ""))
                .pack("core", "neroquests/neroquests/quests/start/travel.json", quest("Travel", "",
                        "{\"type\":\"neroquests:reach_dimension\",\"dimension\":\"minecraft:the_nether\"},"
                                + "{\"type\":\"neroquests:visit_structure\",\"tag\":\"minecraft:village\"}",
                        "{\"type\":\"neroquests:loot_table\",\"table\":\"minecraft:chests/simple_dungeon\"}"))
                .pack("core", "neroquests/neroquests/quests/start/bridge.json", quest("Bridge", "",
                        "{\"type\":\"neroquests:gate_open\",\"gate\":\"town:bridge\"},"
                                + "{\"type\":\"neroquests:quest_complete\",\"quest\":\"neroquests:start/hunt\"}",
                        "{\"type\":\"neroquests:mod_hook\",\"gate\":\"neroquests:hook/builder\"}"))
                .pack("core", "neroquests/nerolandcore/gates/hook/builder.json", "{}")
                .pack("town", "town/nerolandcore/gates/bridge.json", "{}")
                .pack("town", "town/neroquests/chapters/square.json", chapter("Square", "town:square/",
                        "bell", "market", "mayor", "well", "secret"))
                .pack("town", "town/neroquests/quests/square/bell.json", quest("Bell", "",
                        "{\"type\":\"neroquests:custom_event\",\"channel\":\"town:bell\",\"count\":2,"
                                + "\"event_scope\":\"north\"}", ""))
                .pack("town", "town/neroquests/quests/square/market.json", quest("Market", "",
                        "{\"type\":\"neroquests:economy\",\"event\":\"sold\",\"item\":\"minecraft:wheat\",\"count\":10}",
                        ""))
                .pack("town", "town/neroquests/quests/square/mayor.json", quest("Mayor", "",
                        "{\"type\":\"neroquests:manual\",\"label\":\"Meet the mayor\"}", ""))
                .pack("town", "town/neroquests/quests/square/well.json", "{\"title\":\"Well\",\"scope\":\"server\","
                        + "\"objectives\":[{\"type\":\"neroquests:collect_item\",\"item\":\"minecraft:diamond\","
                        + "\"count\":2}],\"rewards\":[{\"type\":\"neroquests:xp\",\"amount\":5}]}")
                .pack("town", "town/neroquests/quests/square/secret.json", "{\"title\":\"Secret\","
                        + "\"visible_gate\":\"town:bridge\",\"objectives\":[{\"type\":\"neroquests:manual\","
                        + "\"label\":\"x\"}]}")
                .pack("town", "town/neroquests/contracts/wheat.json",
                        "{\"item\":\"minecraft:wheat\",\"count\":3,\"reward\":40}");
    }

    /**
     * Lists the quests in the given order, each id made from prefix plus name and each placed at x
     * = index × 2, with a comma before every entry but the first; for example chapter("Start",
     * "neroquests:start/", "logs", "table") yields
     * {"title":"Start","quests":[{"quest":"neroquests:start/logs","x":0},{"quest":"neroquests:start/table","x":2}]}.
     * Title and ids are written without escaping, so callers pass plain text.
     */
    private static String chapter(String title, String prefix, String... quests) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < quests.length; i++) {
            entries.append(i == 0 ? "" : ",").append("{\"quest\":\"").append(prefix).append(quests[i])
                    .append("\",\"x\":").append(i * 2).append('}');
        }
        return "{\"title\":\"" + title + "\",\"quests\":[" + entries + "]}";
    }

    /**
     * The three list arguments are raw JSON fragments placed inside brackets, so several entries
     * are passed already joined by commas, and an empty string gives an empty array, as with
     * hunt's rewards.
     */
    private static String quest(String title, String prerequisites, String objectives, String rewards) {
        return "{\"title\":\"" + title + "\",\"prerequisites\":[" + prerequisites + "],\"objectives\":[" + objectives
                + "],\"rewards\":[" + rewards + "]}";
    }
}
