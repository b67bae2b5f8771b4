// Stand-in for the ByteDance ad SDK's com.bytedance.sdk.openadsdk.CSJAdError: the error a splash
// load reports (the stand-in's loader always reports one).
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
