// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink: receives styled code points one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives one code point with its style; returns false to stop the walk. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
