/*
 * Stand-in for the native IM client's audio upload (see ImServer). It reads the file and answers a
 * remote URL made from its content, on the caller's thread; nothing is sent over a network.
 */
package com.xxganji.gmacs;

import com.xxganji.gmacs.proto.CommonPB;

import java.io.File;

public class MediaTools {

    public interface UploadListener {
        void onProgress(int curr, int total);

        void onDone(CommonPB.NativeError error, String url);
    }

    private static final MediaTools INSTANCE = new MediaTools();

    public static MediaTools getInstance() {
        return INSTANCE;
    }

    private MediaTools() {
    }

    public void uploadAudioFileAsync(String path, UploadListener listener) {
        String url = ImServer.upload(path, ".amr");
        if (url == null) {
            listener.onDone(ImServer.error(ImServer.NO_SUCH_FILE, "can't read " + path, ImServer.CLIENT), "");
            return;
        }
        int size = (int) new File(path).length();
        listener.onProgress(size, size);
        listener.onDone(ImServer.ok(), url);
    }
}
