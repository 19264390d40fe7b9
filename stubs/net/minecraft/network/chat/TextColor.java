// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: an RGB text colour.
package net.minecraft.network.chat;

/** An RGB colour (the top byte of the input is dropped). */
public record TextColor(int value) {
    public TextColor {
        value &= 0xFFFFFF;
    }

    public int getValue() {
        return this.value;
    }
}
