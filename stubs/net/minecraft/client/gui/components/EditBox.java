// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field with a cursor. While focused and editable, typed characters insert at the cursor,
 * Backspace/Delete remove, Left/Right/Home/End move it; every change goes to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayPos;
    private boolean editable = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** The longest value allowed; a longer current value is cut. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            setValue(this.value);
        }
    }

    /** Replaces the value (cut to the maximum length), puts the cursor at its end, and tells the responder. */
    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        this.cursor = this.value.length();
        changed();
    }

    public String getValue() {
        return this.value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Grey text shown while the value is empty. */
    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Whether typing goes into this field: it is visible, focused and editable. */
    public boolean canConsumeInput() {
        return this.visible && isFocused() && this.editable;
    }

    /** Inserts {@code text} at the cursor, as much as fits. */
    public void insertText(String text) {
        String fits = text.substring(0, Math.min(text.length(), Math.max(0, this.maxLength - this.value.length())));
        if (!fits.isEmpty()) {
            this.value = this.value.substring(0, this.cursor) + fits + this.value.substring(this.cursor);
            this.cursor += fits.length();
            changed();
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        if (event.isAllowedChatCharacter()) {
            insertText(event.codepointAsString());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        // Only these six keys are handled, and any other key returns false; the game's EditBox
        // also keeps a selection and handles select-all, copy, cut and paste shortcuts, which this
        // stub does not.
        switch (event.key()) {
            case KeyEvent.BACKSPACE -> delete(this.cursor - 1);
            case KeyEvent.DELETE -> delete(this.cursor);
            case KeyEvent.LEFT -> this.cursor = Math.max(0, this.cursor - 1);
            case KeyEvent.RIGHT -> this.cursor = Math.min(this.value.length(), this.cursor + 1);
            case KeyEvent.HOME -> this.cursor = 0;
            case KeyEvent.END -> this.cursor = this.value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the character under the pointer. */
    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        int column = (int) ((event.x() - getX() - 4) / Font.GLYPH_WIDTH + 0.5);
        this.cursor = Math.max(0, Math.min(this.value.length(), this.displayPos + column));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + this.width, y + this.height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + this.width - 1, y + this.height - 1, 0xFF000000);
        int room = Math.max(1, (this.width - 8) / Font.GLYPH_WIDTH);
        this.displayPos = Math.min(Math.max(0, Math.min(this.displayPos, this.cursor)), this.value.length());
        if (this.cursor - this.displayPos > room) {
            this.displayPos = this.cursor - room;
        }
        String shown = this.value.substring(this.displayPos, Math.min(this.value.length(), this.displayPos + room));
        int textY = y + (this.height - 8) / 2;
        graphics.enableScissor(x + 1, y + 1, x + this.width - 1, y + this.height - 1);
        if (this.value.isEmpty() && this.hint != null) {
            graphics.text(this.font, this.hint, x + 4, textY, 0xFF707070, false);
        } else {
            graphics.text(this.font, Component.literal(shown), x + 4, textY, this.editable ? 0xFFE0E0E0 : 0xFF707070, true);
        }
        if (isFocused() && this.editable) {
            int cx = x + 4 + (this.cursor - this.displayPos) * Font.GLYPH_WIDTH - 1;
            graphics.fill(cx, textY - 1, cx + 1, textY + 9, 0xFFD0D0D0);
        }
        graphics.disableScissor();
    }

    private void delete(int at) {
        if (at >= 0 && at < this.value.length()) {
            this.value = this.value.substring(0, at) + this.value.substring(at + 1);
            this.cursor = at;
            changed();
        }
    }

    private void changed() {
        if (this.responder != null) {
            this.responder.accept(this.value);
        }
    }
}
