// Stand-in for the ByteDance ad SDK's com.bytedance.sdk.openadsdk.TTFullScreenVideoAd (a loaded
// full-screen video ad). The stand-in never loads one; this only gives FullScreen's code its types.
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
