// Stand-in for the ByteDance ad SDK's com.bytedance.sdk.openadsdk.AdSlot: the description of an ad
// request, built with AdSlot.Builder as OpenAdvertisement and FullScreen do.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

/**
 * Values are stored in private fields with no getters, unlike the SDK's AdSlot, which offers
 * getters such as getCodeId().
 */
public class AdSlot {
    private String codeId;
    private int imageWidth;
    private int imageHeight;
    private int orientation;
    private MediationAdSlot mediationAdSlot;

    private AdSlot() {
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.imageWidth = width;
            slot.imageHeight = height;
            return this;
        }

        public Builder setOrientation(int orientation) {
            slot.orientation = orientation;
            return this;
        }

        public Builder setMediationAdSlot(MediationAdSlot mediationAdSlot) {
            slot.mediationAdSlot = mediationAdSlot;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
