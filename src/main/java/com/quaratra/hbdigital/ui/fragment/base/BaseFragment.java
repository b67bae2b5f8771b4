/*
 * Base for fragments built from one layout. Subclasses give the layout id and an initView.
 * onCreateView inflates the layout into rootView first and then calls initView, so subclass setup
 * can find views through rootView or getRootView.
 */
package com.quaratra.hbdigital.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    protected View rootView;

    public abstract int getContentViewId();

    public abstract void initView(Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; container
        // only supplies layout params.
        rootView = inflater.inflate(getContentViewId(), container, false);
        initView(savedInstanceState);
        return rootView;
    }

    public View getRootView() {
        return rootView;
    }
}
