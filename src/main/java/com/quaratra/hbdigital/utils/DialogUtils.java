/*
 * Keeps at most one loading dialog in a static field: showing a new one first dismisses the old
 * one.
 */
package com.quaratra.hbdigital.utils;

import android.app.Activity;

/**
 * 加载框，同一时间只有一个
 */
public class DialogUtils {
    private static AnimDrawableAlertDialog dialog;

    public static void showLoadingDialog(Activity activity) {
        // No dialog is shown over a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        hideLoadingDialog();
        dialog = new AnimDrawableAlertDialog(activity);
        dialog.show();
    }

    public static void hideLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialog = null;
    }
}
