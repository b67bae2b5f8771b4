/*
 * Static helpers that put text on the system clipboard, or hand it to the system share sheet as
 * plain text.
 */
package com.quaratra.hbdigital.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

/**
 * 复制、分享文字
 */
public class CopyUtils {

    //复制到剪贴板
    public static void copyts(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is always "text"; the success toast goes through ToastUtils, which uses
        // the application context, so it appears even if the given context is gone.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        ToastUtils.showToast("复制成功");
    }

    //系统分享
    public static void shareText(Context context, String text, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lists every app that takes ACTION_SEND with text/plain, under the given
        // title.
        context.startActivity(Intent.createChooser(intent, title));
    }
}
