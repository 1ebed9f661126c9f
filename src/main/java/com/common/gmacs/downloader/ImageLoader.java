package com.common.gmacs.downloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images into its cache folder; a remote URL mapped to a local file is served from that file
 * and never downloaded.
 */
public class ImageLoader {
    private final Map<String, String> mLocalPaths = new HashMap<>();

    ImageLoader(File cacheDir) {
        // Creates the folder and any missing parents; a folder that already exists is left as it
        // is.
        cacheDir.mkdirs();
    }

    public synchronized void mapURLToLocalPath(String url, String localPath) {
        // Mapping the same URL again replaces the earlier local path.
        mLocalPaths.put(url, localPath);
    }
}
