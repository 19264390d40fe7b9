package za.co.weldedor.neroquests.client;

/**
 * Lets client code outside the screen package open the Quest Book without depending on it.
 */
public final class QuestBookOpener {
    private static volatile Runnable opener;

    private QuestBookOpener() {
    }

    /**
     * Registers (or clears) the function that opens the Quest Book.
     */
    public static void setOpener(Runnable screenOpener) {
        opener = screenOpener;
    }

    /**
     * Opens the Quest Book; a no-op until an opener is registered.
     */
    public static void open() {
        Runnable current = opener;
        if (current != null) {
            current.run();
        }
    }
}
