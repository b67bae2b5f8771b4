// Stand-in for the ByteDance (Pangle/CSJ) ad SDK entry point, com.bytedance.sdk.openadsdk.TTAdSdk.
// The ad service is not part of this build. A splash request fails through its error callback. A
// full-screen request loads a plain ad that is ready at once; shown, it reports onAdShow and then
// onVideoComplete (watched to the end). Callbacks come on the main thread (callers touch views and
// start activities).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

public final class TTAdSdk {

    /** Error code reported by the stand-in for every splash request. */
    static final int NO_AD_CODE = -1;
    static final String NO_AD_MSG = "ad service not available in this build (stand-in): no ad loaded";

    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new StandInAdNative();
        }
    };

    private TTAdSdk() {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    /** Fails each splash request and loads a {@link PlainFullScreenAd} for each full-screen one. */
    private static final class StandInAdNative implements TTAdNative {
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
                    TTFullScreenVideoAd ad = new PlainFullScreenAd(main);
                    listener.onFullScreenVideoAdLoad(ad);
                    listener.onFullScreenVideoCached(ad);
                }
            });
        }
    }

    /** A full-screen ad with nothing to play: shown, it starts and completes. */
    private static final class PlainFullScreenAd implements TTFullScreenVideoAd, MediationManager {
        private final Handler main;
        private FullScreenVideoAdInteractionListener listener;

        PlainFullScreenAd(Handler main) {
            this.main = main;
        }

        @Override
        public MediationManager getMediationManager() {
            return this;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public MediationEcpmInfo getShowEcpm() {
            return null;
        }

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void showFullScreenVideoAd(Activity activity) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdShow();
                    listener.onVideoComplete();
                }
            });
        }
    }
}
