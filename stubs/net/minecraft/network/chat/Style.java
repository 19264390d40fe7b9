// Stand-in for Minecraft's net.minecraft.network.chat.Style: an immutable colour and text formats.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

/**
 * A text style: an optional colour and optional bold/italic/underlined/strikethrough/obfuscated
 * flags. An unset value (null) inherits from the enclosing component's style.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined,
                  Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** The colour, or null when unset. */
    public TextColor getColor() {
        return this.color;
    }

    public boolean isBold() {
        return this.bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return this.italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return this.underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return this.strikethrough == Boolean.TRUE;
    }

    /** This style with an RGB colour (an alpha byte is ignored). */
    public Style withColor(int rgb) {
        return new Style(new TextColor(rgb), this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    /** This style with a chat colour; a non-colour format clears the colour. */
    public Style withColor(ChatFormatting format) {
        TextColor next = format != null && format.isColor() ? new TextColor(format.getColor()) : null;
        return new Style(next, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withBold(Boolean value) {
        return new Style(this.color, value, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withItalic(Boolean value) {
        return new Style(this.color, this.bold, value, this.underlined, this.strikethrough, this.obfuscated);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(this.color, this.bold, this.italic, value, this.strikethrough, this.obfuscated);
    }

    /** This style with one format applied: a colour sets the colour, a format sets its flag, RESET clears all. */
    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(this.color, this.bold, this.italic, this.underlined, true, this.obfuscated);
            case OBFUSCATED -> new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    /** This style's set values over {@code parent}'s: what a child part shows inside its parent. */
    Style applyTo(Style parent) {
        if (this == EMPTY) {
            return parent;
        }
        if (parent == EMPTY) {
            return this;
        }
        return new Style(
                this.color != null ? this.color : parent.color,
                this.bold != null ? this.bold : parent.bold,
                this.italic != null ? this.italic : parent.italic,
                this.underlined != null ? this.underlined : parent.underlined,
                this.strikethrough != null ? this.strikethrough : parent.strikethrough,
                this.obfuscated != null ? this.obfuscated : parent.obfuscated);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style s && Objects.equals(this.color, s.color) && Objects.equals(this.bold, s.bold)
                && Objects.equals(this.italic, s.italic) && Objects.equals(this.underlined, s.underlined)
                && Objects.equals(this.strikethrough, s.strikethrough) && Objects.equals(this.obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }
}
