// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox: a multi-line text area.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A wrapping text area edited at its end: while focused, typed characters append, Enter adds a newline and
 * Backspace removes the last character, up to the character limit; every change goes to the value listener.
 * When the text is taller than the box, its last lines are shown.
 */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = value -> { };

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The longest value allowed; a longer current value is cut. */
    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
        if (this.value.length() > limit) {
            setValue(this.value);
        }
    }

    /** Replaces the value (cut to the limit) and tells the listener. */
    public void setValue(String value) {
        this.value = value.length() > this.characterLimit ? value.substring(0, this.characterLimit) : value;
        this.valueListener.accept(this.value);
    }

    public String getValue() {
        return this.value;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.visible || !isFocused()) {
            return false;
        }
        if (event.isAllowedChatCharacter()) {
            append(event.codepointAsString());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.visible || !isFocused()) {
            return false;
        }
        // Only Enter and Backspace are handled here, and both work at the end of the text; the
        // game's MultiLineEditBox also moves a cursor with the arrow keys, keeps a selection and
        // edits wherever that cursor is, which this stub does not.
        if (event.isConfirmation()) {
            append("\n");
            return true;
        }
        if (event.key() == KeyEvent.BACKSPACE) {
            if (!this.value.isEmpty()) {
                setValue(this.value.substring(0, this.value.length() - 1));
            }
            return true;
        }
        return false;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + this.width, y + this.height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + this.width - 1, y + this.height - 1, 0xFF000000);
        graphics.enableScissor(x + 1, y + 1, x + this.width - 1, y + this.height - 1);
        if (this.value.isEmpty()) {
            for (FormattedCharSequence line : this.font.split(this.placeholder, this.width - 8)) {
                graphics.text(this.font, line, x + 4, y + 4, 0xFF707070, false);
                y += this.font.lineHeight;
            }
        } else {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (String paragraph : this.value.split("\n", -1)) {
                lines.addAll(this.font.split(Component.literal(paragraph), this.width - 8));
            }
            int rows = Math.max(1, (this.height - 8) / this.font.lineHeight);
            int first = Math.max(0, lines.size() - rows);
            for (int i = first; i < lines.size(); i++) {
                graphics.text(this.font, lines.get(i), x + 4, y + 4 + (i - first) * this.font.lineHeight, 0xFFE0E0E0, true);
            }
            if (isFocused()) {
                int cx = x + 4 + this.font.width(lines.get(lines.size() - 1));
                int cy = y + 4 + (lines.size() - 1 - first) * this.font.lineHeight;
                graphics.fill(cx, cy - 1, cx + 1, cy + 9, 0xFFD0D0D0);
            }
        }
        graphics.disableScissor();
    }

    private void append(String text) {
        if (this.value.length() + text.length() <= this.characterLimit) {
            setValue(this.value + text);
        }
    }

    /** Builds a text area at a position, with a placeholder. */
    public static class Builder {
        private int x;
        private int y;
        private Component placeholder = Component.empty();

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, this.x, this.y, width, height, this.placeholder, message);
        }
    }
}
