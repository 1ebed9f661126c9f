/*
 * Resolves app storage locations, preferring external storage while it is mounted and falling back
 * to the app's internal cache directory. The cache helpers pick the external or internal cache
 * root. The SD-card helpers place paths under <external storage root>/<ChannelManager.appName>/
 * and fall back to the cache helpers. Directories, or the parents of returned files, are created
 * as needed, but no file itself is created.
 */
package com.common.gmacs.utils;

import android.os.Environment;

import com.common.gmacs.core.ChannelManager;

import java.io.File;

public final class FileUtil {

    public static File getCacheDir(String prefix) {
        File dir;
        if (sdcardAvailable()) {
            dir = new File(GmacsEnvi.appContext.getExternalCacheDir(), prefix);
        } else {
            dir = new File(GmacsEnvi.appContext.getCacheDir(), prefix);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCacheFile(String prefix, String fileName) {
        File dir;
        if (sdcardAvailable()) {
            dir = new File(GmacsEnvi.appContext.getExternalCacheDir(), prefix + "/" + fileName);
        } else {
            dir = new File(GmacsEnvi.appContext.getCacheDir(), prefix + "/" + fileName);
        }
        // Only the parent is created: prefix "a/b" with file "c.jpg" leaves a/b existing and c.jpg
        // for the caller to create.
        if (!dir.getParentFile().exists()) {
            dir.getParentFile().mkdirs();
        }
        return dir;
    }

    /**
     * SD卡中创建该类型文件的目录。默认地址："sdcard/appName/prefix/"
     *
     * @param prefix
     * @return
     */
    public static File getSDCardDir(String prefix) {
        if (sdcardAvailable()) {
            File result = new File(Environment.getExternalStorageDirectory(), ChannelManager.appName + "/" + prefix);
            // If the directory can't be created, the cache directory from getCacheDir is used
            // instead.
            if (result.exists() || result.mkdirs()) {
                return result;
            }
        }
        return getCacheDir(prefix);
    }

    /**
     * SD卡中创建的文件目录。默认地址："sdcard/appName/fileName"
     *
     * @param fileName
     * @return
     */
    public static File getSDCardFile(String fileName) {
        if (sdcardAvailable()) {
            File result = new File(Environment.getExternalStorageDirectory(), ChannelManager.appName + "/" + fileName);
            result.getParentFile().mkdirs();
            return result;
        }
        // With an empty prefix the child path is "/" + fileName, which File still resolves as a
        // child of the cache root.
        return getCacheFile("", fileName);
    }

    /**
     * 检测SD卡是否可以使用
     *
     * @return
     */
    public static boolean sdcardAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
