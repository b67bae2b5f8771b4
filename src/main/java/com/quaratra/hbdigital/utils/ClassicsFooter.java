/*
 * TextView that shows the centred fixed label "加载更多", built in code from a Context only.
 */
package com.quaratra.hbdigital.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 上拉加载更多
 */
public class ClassicsFooter extends TextView {

    public ClassicsFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setText("加载更多");
    }
}
