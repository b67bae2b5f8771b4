/*
 * Contract for a screen that names its layout, sets up its views, handles clicks, and shows toasts
 * and a loading indicator with or without a message.
 */
package com.quaratra.hbdigital.ui.fragment.base;

import android.os.Bundle;
import android.view.View;

public interface IBaseView extends View.OnClickListener {
    int getContentViewId();

    void initView(Bundle savedInstanceState);

    void showToast(String message);

    void showLoading();

    void showLoading(String message);

    void hideLoading();
}
