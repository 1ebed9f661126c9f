/*
 * Shares one lazily created holder for a GIF parser, which stays null until setGifParser is
 * called.
 */
package com.common.gmacs.msg;

import com.common.gmacs.parse.gif.IGifParser;

public class GifManager {

    private static volatile GifManager INSTANCE = null;

    public static GifManager getInstance() {

        if (null == INSTANCE) {

            synchronized (GifManager.class) {

                // Rechecked under the lock so that two threads which both saw null create only one
                // instance.
                if (null == INSTANCE) {

                    INSTANCE = new GifManager();
                }
            }
        }

        return INSTANCE;
    }

    private GifManager(){
    }
    public IGifParser getGifParser() {
        return mGifParser;
    }
    public void setGifParser(IGifParser gifParser) {
        this.mGifParser = gifParser;
    }
    private IGifParser mGifParser;

}
