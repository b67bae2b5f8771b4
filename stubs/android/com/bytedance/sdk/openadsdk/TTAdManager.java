// Stand-in for the ByteDance ad SDK's com.bytedance.sdk.openadsdk.TTAdManager (see TTAdSdk).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
