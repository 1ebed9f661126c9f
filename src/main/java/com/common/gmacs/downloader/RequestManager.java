package com.common.gmacs.downloader;

import com.common.gmacs.utils.GmacsEnvi;

import java.io.File;

/**
 * Holds the image loaders of the logged-in user; init gives each user an own cache folder.
 */
public class RequestManager {

    /**
     * Largest and smallest side, in pixels, of a thumbnail: 200 and 80.
     */
    public static final int ImgResize = 200;
    public static final int MinResize = 80;

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile RequestManager instance = null;

    public static RequestManager getInstance() {
        if (null == instance) {
            synchronized (RequestManager.class) {
                if (null == instance) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    private RequestManager() {
    }

    private ImageLoader mImageLoader;
    private ImageLoader mNoL1CacheImageLoader;

    /**
     * Needs GmacsEnvi.appContext, so Gmacs.initialize must run first. Each call replaces both
     * loaders. For user "me" they use cache/gmacs_image/me/thumbnail and
     * cache/gmacs_image/me/source.
     */
    public synchronized void init(String userIdentifier) {
        File userDir = new File(GmacsEnvi.appContext.getCacheDir(), "gmacs_image/" + userIdentifier);
        mImageLoader = new ImageLoader(new File(userDir, "thumbnail"));
        mNoL1CacheImageLoader = new ImageLoader(new File(userDir, "source"));
    }

    /**
     * Null until init has run.
     */
    public synchronized ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public synchronized ImageLoader getNoL1CacheImageLoader() {
        return mNoL1CacheImageLoader;
    }
}
