// Stand-in for the ByteDance ad SDK's eCPM info of a shown ad (MediationManager.getShowEcpm()),
// with the members the callers read.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationEcpmInfo {

    String getEcpm();

    String getSdkName();

    String getSlotId();
}
