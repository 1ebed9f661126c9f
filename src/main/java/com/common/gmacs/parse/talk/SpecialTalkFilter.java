package com.common.gmacs.parse.talk;

/**
 * 特殊talk接口
 *
 */
public interface SpecialTalkFilter {

    /**
     * 初始化特殊talk
     */
    void initSpecialTalk();

    /**
     * 设置特殊talk的已读数
     */
    void setSpecialTalksRead(String talkId, int readCount);

    /**
     * 过滤talk
     */
    boolean filterTalk(Talk talk);
}
