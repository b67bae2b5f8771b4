// Stand-in for the ByteDance ad SDK's com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot: the
// mediation options of an ad request, built as FullScreen does.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {
    private boolean muted;

    private MediationAdSlot() {
    }

    public static class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setMuted(boolean muted) {
            slot.muted = muted;
            return this;
        }

        public MediationAdSlot build() {
            return slot;
        }
    }
}
