/*
 * Shows a short toast from any thread by posting to the UI thread through GmacsUtils, using
 * GmacsEnvi.appContext.
 */
package com.common.gmacs.utils;

import android.widget.Toast;

public class ToastUtil {

    /**
     * Shows a short toast on the UI thread.
     */
    public static void showToast(final CharSequence text) {
        GmacsUtils.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GmacsEnvi.appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
