package com.common.gmacs.parse.gif;

/**
 * Installed by the app through GifManager; gives the display name of a gif.
 */
public interface IGifParser {
    /**
     * Looks up a gif by its id and returns its name for display.
     */
    String getGifNameById(String gifId);
}
