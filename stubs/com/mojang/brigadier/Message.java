// Stand-in for Mojang's brigadier com.mojang.brigadier.Message: the text of a command message or error.
package com.mojang.brigadier;

/** A message that can be shown to whoever ran a command. */
public interface Message {
    /** The plain text. */
    String getString();
}
