// Stand-in for the ByteDance (Pangle/CSJ) ad SDK entry point, com.bytedance.sdk.openadsdk.TTAdSdk.
// The ad service is not part of this build: every load request fails, and the failure is reported
// through the listener's error callback on the main thread (callers touch views and start activities).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {

    /** Error code reported by the stand-in for every load request. */
    static final int NO_AD_CODE = -1;
    static final String NO_AD_MSG = "ad service not available in this build (stand-in): no ad loaded";

    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new NoAdNative();
        }
    };

    private TTAdSdk() {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    /** Loads nothing; answers each request with its error callback, posted to the main looper. */
    private static final class NoAdNative implements TTAdNative {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void loadSplashAd(AdSlot adSlot, final CSJSplashAdListener listener, int timeout) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSplashLoadFail(new CSJAdError(NO_AD_CODE, NO_AD_MSG));
                }
            });
        }

        @Override
        public void loadFullScreenVideoAd(AdSlot adSlot, final FullScreenVideoAdListener listener) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NO_AD_CODE, NO_AD_MSG);
                }
            });
        }
    }
}
