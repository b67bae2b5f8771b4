/*
 * Shows a short toast through the application context, so any caller, with or without an activity,
 * can use it.
 */
package com.quaratra.hbdigital.utils;

import android.widget.Toast;

import com.quaratra.hbdigital.app.MyApplication;

/**
 * 提示
 */
public class ToastUtils {
    public static void showToast(String message) {
        Toast.makeText(MyApplication.context, message, Toast.LENGTH_SHORT).show();
    }
}
