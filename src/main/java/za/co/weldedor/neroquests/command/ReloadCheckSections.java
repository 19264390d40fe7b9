package za.co.weldedor.neroquests.command;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroquests.NeroQuestsCommon;

/**
 * Registry hook for contributing a section of lines to the pre-reload check.
 *
 * <p>A section is a function over the server; a section that throws is logged
 * and skipped.
 */
public final class ReloadCheckSections {

    private static final List<Function<MinecraftServer, List<Component>>> SECTIONS = new CopyOnWriteArrayList<>();

    private ReloadCheckSections() {
    }

    public static void register(Function<MinecraftServer, List<Component>> section) {
        SECTIONS.add(section);
    }

    /** Gathers every registered section's lines, in registration order. */
    static List<Component> lines(MinecraftServer server) {
        List<Component> out = new ArrayList<>();
        for (Function<MinecraftServer, List<Component>> section : SECTIONS) {
            try {
                List<Component> lines = section.apply(server);
                if (lines != null) {
                    out.addAll(lines);
                }
            } catch (RuntimeException e) {
                NeroQuestsCommon.LOGGER.warn("[NeroQuests] A reload-check section ({}) failed.",
                        section.getClass().getName(), e);
            }
        }
        return out;
    }
}
