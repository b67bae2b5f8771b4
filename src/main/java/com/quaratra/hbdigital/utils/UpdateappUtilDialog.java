/*
 * Shows the version-update dialog for a VersionUpgradeBean. initDialog must run first: it builds
 * the dialog and keeps tv_ok, which buttonClickEvent and dismiss rely on. The caller supplies the
 * action of the update button. The cancel button only closes the dialog.
 */
package com.quaratra.hbdigital.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.quaratra.hbdigital.R;
import com.quaratra.hbdigital.javabean.VersionUpgradeBean;

/**
 * 版本更新提示框
 */
public class UpdateappUtilDialog {
    private AlertDialog dialog;
    private TextView tv_ok;

    public void initDialog(Activity activity, VersionUpgradeBean bean) {
        dialog = new AlertDialog.Builder(activity).create();
        // show() comes before setContentView so that the AlertDialog has installed its own window
        // content, which the custom view then replaces.
        dialog.show();
        // Back and outside taps cannot close it, so the buttons are the only way out.
        dialog.setCancelable(false);
        View v = View.inflate(activity, R.layout.fragment_update_app, null);
        // A transparent window background lets the layout's own background and corners show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(v);

        TextView textvs = (TextView) v.findViewById(R.id.textvs);
        textvs.setText("V" + bean.version_name);
        TextView tv_desc = (TextView) v.findViewById(R.id.tv_desc);
        tv_desc.setText(bean.content);
        tv_ok = (TextView) v.findViewById(R.id.tv_ok);

        TextView tv_cancel = (TextView) v.findViewById(R.id.tv_cancel);
        // Comparing as text handles Boolean, boolean or String values alike. Only "true" hides
        // cancel, and null gives "null", which keeps cancel visible.
        if (("" + bean.is_must_update).equals("true")) {
            tv_cancel.setVisibility(View.GONE);//必须更新，不让取消
        } else {
            tv_cancel.setVisibility(View.VISIBLE);
        }
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //立即更新按钮
    public void buttonClickEvent(View.OnClickListener listener) {
        tv_ok.setOnClickListener(listener);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
