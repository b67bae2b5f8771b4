// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (in-app payment). Billing stays in force:
// no payment is made, and payV2 answers "not paid" (resultStatus "6001", never "9000").
// Only a test may set another answer, through setNextResultForTest; nothing in the app calls it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile Map<String, String> nextResultForTest;

    public PayTask(Activity activity) {
    }

    /** Answers at once (the caller runs it on its own thread) with an unpaid result. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> forTest = nextResultForTest;
        if (forTest != null) {
            nextResultForTest = null;
            return new HashMap<>(forTest);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "支付服务不可用，未付款");
        result.put("result", "");
        return result;
    }

    /** For tests only: the answer of the next payV2 call (one call), then back to unpaid. */
    public static void setNextResultForTest(Map<String, String> result) {
        nextResultForTest = result;
    }
}
