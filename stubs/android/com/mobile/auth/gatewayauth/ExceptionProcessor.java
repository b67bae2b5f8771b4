// Stand-in for part of the mobile sign-in (gateway auth) SDK,
// com.mobile.auth.gatewayauth.ExceptionProcessor: logs an exception it is given.
package com.mobile.auth.gatewayauth;

import android.util.Log;

public class ExceptionProcessor {

    private static final String TAG = "ExceptionProcessor";

    public static void processException(Throwable t) {
        Log.e(TAG, "exception", t);
    }
}
