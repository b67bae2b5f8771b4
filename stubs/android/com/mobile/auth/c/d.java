// Stand-in for part of the mobile sign-in (gateway auth) SDK, com.mobile.auth.c.d: hands reports to
// the platform log (android.util.Log) instead of an upload.
package com.mobile.auth.c;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class d {

    private static final String TAG = "d";

    public static void a(Context context, List<String> reports) {
        for (String report : reports) {
            Log.i(TAG, report);
        }
    }

    public static void a(Context context, String traceId) {
        Log.i(TAG, "traceId=" + traceId);
    }
}
