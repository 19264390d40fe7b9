// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A key binding in a category, bound to its default key. Every mapping made is known to the client: a key pressed while no screen
 * is open counts as a click of each mapping on that key, and holds it down until released.
 */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final Category category;
    private final int key;
    private boolean down;
    private int clickCount;

    /** A mapping named by its translation key, bound to a USB-HID scan code (see {@link KeyEvent}). */
    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public String getName() {
        return this.name;
    }

    public Category getCategory() {
        return this.category;
    }

    /** Uses up one click; false when there is none left. */
    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    public boolean isDown() {
        return this.down;
    }

    /** Whether the event is this mapping's key. */
    public boolean matches(KeyEvent event) {
        return event.key() == this.key;
    }

    /** A press of {@code key}: one more click for each mapping bound to it. */
    static void click(int key) {
        forKey(key).forEach(mapping -> mapping.clickCount++);
    }

    /** Holds or lets go each mapping bound to {@code key}. */
    static void set(int key, boolean down) {
        forKey(key).forEach(mapping -> mapping.down = down);
    }

    /** Lets go every mapping, as when a screen opens. */
    static void releaseAll() {
        synchronized (ALL) {
            ALL.forEach(mapping -> mapping.down = false);
        }
    }

    private static List<KeyMapping> forKey(int key) {
        synchronized (ALL) {
            return ALL.stream().filter(mapping -> mapping.key == key).toList();
        }
    }

    /** A group of mappings in the controls list. */
    public record Category(Identifier id) {
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));

        public static Category register(Identifier id) {
            return new Category(id);
        }

        /** The label shown in the controls list, from {@code key.category.<namespace>.<path>}. */
        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}
