package za.co.weldedor.neroquests.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** The key that opens the Quest Book: K by default, in the game's controls under NeroQuests. */
public final class QuestBookKeys {
    /** K, in the key numbering the book's screens compare against. */
    private static final int DEFAULT_KEY = 14;

    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("neroquests", "neroquests"));

    public static final KeyMapping OPEN_QUEST_BOOK =
            new KeyMapping("key.neroquests.open_quest_book", DEFAULT_KEY, CATEGORY);

    private QuestBookKeys() {
    }

    /** Opens the book for each press of the key while no other screen is open. */
    public static void tick() {
        while (OPEN_QUEST_BOOK.consumeClick()) {
            if (Minecraft.getInstance().screen == null) {
                QuestBookOpener.open();
            }
        }
    }
}
