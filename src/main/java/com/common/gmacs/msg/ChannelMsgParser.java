/*
 * Keeps one shared holder for a pluggable factory, supplied by init, that builds an IMMessage from
 * a type string.
 */
package com.common.gmacs.msg;

public class ChannelMsgParser {
    private static ChannelMsgParser instance;
    private IMMessageParser imMessageParser;

    private ChannelMsgParser() {

    }

    public static ChannelMsgParser getInstance() {
        if (instance == null)
            instance = new ChannelMsgParser();
        return instance;
    }

    public void init(IMMessageParser imMessageParser) {
        this.imMessageParser = imMessageParser;
    }

    /**
     * Returns null until init has been called; a later init replaces the earlier parser.
     */
    public IMMessageParser getImMessageParser() {
        return imMessageParser;
    }

    public interface IMMessageParser {
        public IMMessage parseImMessage(String type);
    }
}
