/*
 * Stand-in for the native IM client's image upload (see ImServer). It reads the file and answers a
 * remote URL made from its content, on the caller's thread; nothing is sent over a network.
 */
package com.xxganji.gmacs;

import com.xxganji.gmacs.proto.CommonPB;

public class ImageTool {

    public interface UploadCb {
        void done(int progress);

        void done(CommonPB.NativeError error, String url);
    }

    private static final ImageTool INSTANCE = new ImageTool();

    public static ImageTool getInstance() {
        return INSTANCE;
    }

    private ImageTool() {
    }

    public void UploadAsync(String path, UploadCb cb) {
        String url = ImServer.upload(path, ".jpg");
        if (url == null) {
            cb.done(ImServer.error(ImServer.NO_SUCH_FILE, "can't read " + path, ImServer.CLIENT), "");
            return;
        }
        cb.done(100);
        cb.done(ImServer.ok(), url);
    }
}
