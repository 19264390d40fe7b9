// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent: one typed character.
package net.minecraft.client.input;

/** A typed code point. */
public record CharacterEvent(int codepoint, int modifiers) {
    /** Whether the character may go into a text field: no control characters and no section sign. */
    public boolean isAllowedChatCharacter() {
        return this.codepoint >= 32 && this.codepoint != 127 && this.codepoint != '\u00a7';
    }

    public String codepointAsString() {
        return Character.toString(this.codepoint);
    }
}
