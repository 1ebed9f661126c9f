/*
 * Sets up the chat SDK on a single shared ChannelManager: init derives a per-app cache directory
 * and a display name, hands the credentials to the ClientManager singleton, then resets the
 * special-talk list. The list returned by getSpecialTalks is the same live list that
 * initSpecialTalk clears.
 */
package com.common.gmacs.core;

import android.text.TextUtils;

import com.common.gmacs.parse.talk.SpecialTalkFilter;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.GmacsEnvi;

import java.util.ArrayList;
import java.util.List;

import static com.common.gmacs.BuildConfig.VERSION_CODE;
import static com.common.gmacs.BuildConfig.VERSION_NAME;

public class ChannelManager implements SpecialTalkFilter {

    protected String TAG = getClass().getSimpleName();

    protected List<Talk> specialTalks = new ArrayList<>();

    public static String appName;

    public List<Talk> getSpecialTalks() {
        return specialTalks;
    }

    private static volatile ChannelManager instance = null;

    /**
     * Double-checked locking on the volatile instance field, so only the first caller constructs
     * the manager.
     */
    public static ChannelManager getInstance() {
        if (null == instance) {
            synchronized (ChannelManager.class) {
                if (null == instance) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    private ChannelManager() {
    }

    /**
     * 初始化管理器
     */
    public void init(String appName, String appId, String appKey, String appSecret) {
        String cacheDir = GmacsEnvi.appContext.getCacheDir().getAbsolutePath() + "/gmacs/" + appId + "/";
        ChannelManager.appName = TextUtils.isEmpty(appName) ? "GMACS" : appName;
        ClientManager.getInstance().init(cacheDir, appId, appKey, appSecret);
        initSpecialTalk();
        GLog.d("GMACS", "VERSION_NAME:" + VERSION_NAME + ";" + "VERSION_CODE:" + VERSION_CODE);
    }

    @Override
    public void initSpecialTalk() {
        specialTalks.clear();
    }

    @Override
    public boolean filterTalk(Talk inputTalk) {
        return false;
    }

    @Override
    public void setSpecialTalksRead(String saverId, int clientType) {

    }
}
