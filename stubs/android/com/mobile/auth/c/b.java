// Stand-in for part of the mobile sign-in (gateway auth) SDK, com.mobile.auth.c.b: one report record
// that e.java fills in. It holds what it is given, and toString() gives it as JSON.
package com.mobile.auth.c;

import org.json.JSONException;
import org.json.JSONObject;

public class b {

    private final JSONObject data = new JSONObject();

    public b(String traceId) {
        put("traceId", traceId);
    }

    /** The result code. */
    public b a(int result) {
        put("result", result);
        return this;
    }

    /** The result message. */
    public b f(String msg) {
        put("msg", msg);
        return this;
    }

    /** The report (a JSON string) sent with a failed result. */
    public b e(String report) {
        put("report", report);
        return this;
    }

    private void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException ignored) {
            // JSONObject.put only refuses non-finite numbers, which are never given here.
        }
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
