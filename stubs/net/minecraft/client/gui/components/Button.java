// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a push button.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A button that runs its {@link OnPress} when clicked, or on Enter or space while focused, if active. */
public class Button extends AbstractWidget {
    public static final CreateNarration DEFAULT_NARRATION = new CreateNarration() { };

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
                     CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void onPress() {
        this.onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isActive() && (event.isConfirmation() || event.key() == KeyEvent.SPACE)) {
            onPress();
            return true;
        }
        return false;
    }

    /** A framed grey box with the message centred in it. */
    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        boolean hot = this.active && isHoveredOrFocused();
        graphics.fill(x, y, x + this.width, y + this.height, hot ? 0xFFFFFFFF : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + this.width - 1, y + this.height - 1,
                !this.active ? 0xFF3A3A3A : hot ? 0xFF7A7AA8 : 0xFF6B6B6B);
        var font = Minecraft.getInstance().font;
        graphics.enableScissor(x + 2, y + 1, x + this.width - 2, y + this.height - 1);
        graphics.centeredText(font, getMessage(), x + this.width / 2, y + (this.height - 8) / 2,
                this.active ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.disableScissor();
    }

    /** What a press does. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds the narration from the default one; the stand-in narrates nothing. */
    public interface CreateNarration {
    }
}
