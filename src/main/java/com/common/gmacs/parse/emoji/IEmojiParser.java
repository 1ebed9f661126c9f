package com.common.gmacs.parse.emoji;

/**
 * Installed by the app through EmojiManager; turns the expression codes in a text into images.
 */
public interface IEmojiParser {
    /**
     * Returns the text to display, with its codes drawn at the given size.
     */
    CharSequence getExpressionString(String text, int size);
}
