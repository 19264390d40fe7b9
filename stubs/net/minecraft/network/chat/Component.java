// Stand-in for Minecraft's net.minecraft.network.chat.Component: chat text (literal or translated) with a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

import com.mojang.brigadier.Message;

import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: its own content and style, followed by its siblings; usable as a command message. */
public interface Component extends Message {
    /** Fixed text. */
    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    /**
     * Text looked up by {@code key} in the {@link net.minecraft.locale.Language} table when read, with
     * {@code %s} / {@code %1$s} replaced by {@code args} (components by their text).
     */
    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    /** No text. */
    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text: the content (translated and filled in), then every sibling's text. */
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** A mutable copy with the same content, style and siblings. */
    MutableComponent copy();

    /** The whole text, each part in its effective style (a part's own style over its parent's). */
    FormattedCharSequence getVisualOrderText();
}
