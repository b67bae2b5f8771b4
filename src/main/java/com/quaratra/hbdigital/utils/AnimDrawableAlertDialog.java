/*
 * Loading dialog in the MyDialog style that shows anim_drawable_dialog_layout, and whose jztext
 * label text() sets; DialogUtils creates and shows it.
 */
package com.quaratra.hbdigital.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.quaratra.hbdigital.R;

/**
 * 加载框
 */
public class AnimDrawableAlertDialog extends Dialog {
    private TextView jztext;

    public AnimDrawableAlertDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.anim_drawable_dialog_layout);
        // A tap outside does not close it, but the Dialog default still lets back cancel it.
        setCanceledOnTouchOutside(false);
        jztext = (TextView) findViewById(R.id.jztext);
    }

    //设置提示文字
    public void text(String message) {
        jztext.setText(message);
    }
}
