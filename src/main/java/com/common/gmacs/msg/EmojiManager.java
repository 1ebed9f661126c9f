/*
 * Process-wide holder for the emoji parser that the app installs. The instance is created lazily
 * with double-checked locking, while the parser field is read and written without locking.
 */
package com.common.gmacs.msg;

import com.common.gmacs.parse.emoji.IEmojiParser;

public class EmojiManager {

    /**
     * The field is volatile so the unlocked first check sees a fully constructed instance.
     */
    private static volatile EmojiManager INSTANCE = null;

    public static EmojiManager getInstance() {
        if (null == INSTANCE) {
            synchronized (EmojiManager.class) {
                if (null == INSTANCE) {
                    INSTANCE = new EmojiManager();
                }
            }
        }
        return INSTANCE;
    }

    private EmojiManager() {
    }

    /**
     * Returns null until setEmojiParser has been called.
     */
    public IEmojiParser getEmojiParser() {
        return mEmojiParser;
    }

    public void setEmojiParser(IEmojiParser emojiParser) {
        this.mEmojiParser = emojiParser;
    }

    private IEmojiParser mEmojiParser;
}
