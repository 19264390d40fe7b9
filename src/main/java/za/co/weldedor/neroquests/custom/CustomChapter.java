package za.co.weldedor.neroquests.custom;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroquests.quest.Chapter;

/**
 * A player-authored chapter row.
 *
 * <p>Identity is the {@code slug}; {@link #id()} namespaces it under
 * {@code custom} so a custom chapter cannot collide with an official chapter id.
 */
public record CustomChapter(String slug, String title, Identifier icon, int order, long createdAt) {
    /**
     * Slug and title are required. The icon defaults to the chapter default icon, and order and
     * created_at default to 0.
     */
    public static final Codec<CustomChapter> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("slug").forGetter(CustomChapter::slug),
            Codec.STRING.fieldOf("title").forGetter(CustomChapter::title),
            Identifier.CODEC.optionalFieldOf("icon", Chapter.DEFAULT_ICON).forGetter(CustomChapter::icon),
            Codec.INT.optionalFieldOf("order", 0).forGetter(CustomChapter::order),
            Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(CustomChapter::createdAt)
    ).apply(i, CustomChapter::of));

    /**
     * Unboxes the codec's boxed field types.
     */
    private static CustomChapter of(String slug, String title, Identifier icon, Integer order, Long createdAt) {
        return new CustomChapter(slug, title, icon, order, createdAt);
    }

    /** The store key — {@code custom:<slug>}. */
    public Identifier id() {
        return idOf(slug);
    }

    /**
     * The slug is used as the identifier path, so a slug with characters invalid in a path throws
     * here.
     */
    public static Identifier idOf(String slug) {
        return Identifier.fromNamespaceAndPath("custom", slug);
    }

    /**
     * Keeps the slug and createdAt, so an edit changes neither the chapter's identity nor its
     * creation time.
     */
    public CustomChapter withTitle(String newTitle, Identifier newIcon, int newOrder) {
        return new CustomChapter(slug, newTitle, newIcon, newOrder, createdAt);
    }
}
