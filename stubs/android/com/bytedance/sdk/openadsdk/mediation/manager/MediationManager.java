// Stand-in for the ByteDance ad SDK's mediation manager of a loaded ad (what
// CSJSplashAd/TTFullScreenVideoAd.getMediationManager() return), with the members the callers read.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationManager {

    boolean isReady();

    MediationEcpmInfo getShowEcpm();
}
