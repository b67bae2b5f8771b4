/*
 * TextView that shows the centred fixed label "下拉刷新", built in code from a Context only.
 */
package com.quaratra.hbdigital.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 下拉刷新头
 */
public class ClassicsHeader extends TextView {

    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("下拉刷新");
    }
}
