// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: one key press or release.
package net.minecraft.client.input;

/**
 * A key event. {@code key} is a USB-HID scan code (the numbering the screens compare against):
 * letters a-z are 4..29, digits 1-9 are 30..38 and 0 is 39, Enter 40, Esc 41, Backspace 42, Tab 43,
 * space 44, minus 45, equals 46, Home 74, PageUp 75, Delete 76, End 77, PageDown 78, Right 79, Left 80,
 * Down 81, Up 82, keypad plus 87, keypad Enter 88. In {@code modifiers}, bit 1 is Shift.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
    /** Stand-in only: named scan codes for the host and the widgets. */
    public static final int ENTER = 40, ESCAPE = 41, BACKSPACE = 42, TAB = 43, SPACE = 44,
            HOME = 74, DELETE = 76, END = 77, RIGHT = 79, LEFT = 80, DOWN = 81, UP = 82, KEYPAD_ENTER = 88;

    public boolean isEscape() {
        return this.key == ESCAPE;
    }

    /** Enter or keypad Enter. */
    public boolean isConfirmation() {
        return this.key == ENTER || this.key == KEYPAD_ENTER;
    }

    public boolean isLeft() {
        return this.key == LEFT;
    }

    public boolean isRight() {
        return this.key == RIGHT;
    }

    public boolean isUp() {
        return this.key == UP;
    }

    public boolean isDown() {
        return this.key == DOWN;
    }
}
