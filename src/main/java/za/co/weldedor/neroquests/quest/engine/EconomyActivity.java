package za.co.weldedor.neroquests.quest.engine;

/** One recorded economic activity: a sale, a purchase, or money earned. */
public record EconomyActivity(Kind kind, String itemId, long amount) {
    public enum Kind {
        /** Items sold for currency. */
        SOLD,
        /** Items bought with currency. */
        BOUGHT,
        /** Money gained without items. */
        EARNED
    }
}
