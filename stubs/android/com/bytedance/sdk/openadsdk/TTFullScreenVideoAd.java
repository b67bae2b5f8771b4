// Stand-in for the ByteDance ad SDK's com.bytedance.sdk.openadsdk.TTFullScreenVideoAd (a loaded
// full-screen video ad). The stand-in's loader (TTAdSdk) gives a plain one that completes when shown.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

public interface TTFullScreenVideoAd {

    MediationManager getMediationManager();

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    void showFullScreenVideoAd(Activity activity);

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
