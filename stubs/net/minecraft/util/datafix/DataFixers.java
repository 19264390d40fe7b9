// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixers: the game's data fixer (here one item-stack fix).
package net.minecraft.util.datafix;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import net.minecraft.util.datafix.fixes.References;

/**
 * The fixer. It knows one fix: item stacks from before data version 3837 (1.20.5) move from
 * {@code {id, Count, tag: {...}}} to {@code {id, count, components: {...}}}: each entry of
 * {@code tag} becomes the component {@code minecraft:<name in snake_case>}, except that
 * {@code display} is split into {@code minecraft:custom_name} ({@code Name}), {@code minecraft:lore}
 * ({@code Lore}) and {@code minecraft:dyed_color} ({@code color}). Values are kept as they are.
 * Everything else passes through unchanged.
 */
public final class DataFixers {
    private static final int ITEM_STACK_COMPONENTS = 3837;
    private static final DataFixer FIXER = new Fixer();

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return FIXER;
    }

    private static final class Fixer implements DataFixer {
        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            if (type != References.ITEM_STACK || version >= ITEM_STACK_COMPONENTS || newVersion < ITEM_STACK_COMPONENTS) {
                return input;
            }
            DynamicOps<T> ops = input.getOps();
            return ops.getMap(input.getValue())
                    .map(stack -> new Dynamic<>(ops, fixItemStack(ops, stack)))
                    .result()
                    .orElse(input);
        }

        private static <T> T fixItemStack(DynamicOps<T> ops, Map<String, T> stack) {
            Map<String, T> out = new LinkedHashMap<>();
            Map<String, T> components = new LinkedHashMap<>();
            for (Map.Entry<String, T> entry : stack.entrySet()) {
                switch (entry.getKey()) {
                    case "Count" -> out.put("count", ops.getNumberValue(entry.getValue())
                            .map(count -> ops.createInt(count.intValue())).result().orElse(entry.getValue()));
                    case "tag" -> ops.getMap(entry.getValue()).result()
                            .ifPresent(tag -> tag.forEach((name, value) -> addComponent(ops, components, name, value)));
                    default -> out.put(entry.getKey(), entry.getValue());
                }
            }
            if (!components.isEmpty()) {
                out.put("components", ops.createMap(components));
            }
            return ops.createMap(out);
        }

        private static <T> void addComponent(DynamicOps<T> ops, Map<String, T> components, String name, T value) {
            if (name.equals("display")) {
                ops.getMap(value).result().ifPresentOrElse(display -> display.forEach((part, partValue) -> {
                    String component = switch (part) {
                        case "Name" -> "custom_name";
                        case "Lore" -> "lore";
                        case "color" -> "dyed_color";
                        default -> snakeCase(part);
                    };
                    components.put("minecraft:" + component, partValue);
                }), () -> components.put("minecraft:display", value));
            } else {
                components.put("minecraft:" + snakeCase(name), value);
            }
        }

        /** {@code RepairCost} → {@code repair_cost}; characters not allowed in an id become {@code _}. */
        private static String snakeCase(String name) {
            String snake = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
            return snake.replaceAll("[^a-z0-9_.-]", "_");
        }
    }
}
