/*
 * Copies text to and reads text from the system clipboard. It uses
 * android.content.ClipboardManager from API level 11 (HONEYCOMB) on, and the older
 * android.text.ClipboardManager below it. @TargetApi lets the newer class compile while the
 * runtime SDK check picks the branch.
 */
package com.common.gmacs.utils;

import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class CopyPasteContent {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void copy(String str, Context context){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Only this branch trims; the older branch stores the text exactly as given.
            clipboard.setText(str.trim());
        }else{
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(str);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static String paste(Context context){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Gives "" when the clipboard holds no text.
            CharSequence text = clipboard.getText();
            return  text == null ? "" : text.toString().trim();
        }else{
            // Mirrors the newer branch, so older devices also get trimmed text and never a null
            // result.
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text = clipboard.getText();
            return  text == null ? "" : text.toString().trim();
        }
    }
}
