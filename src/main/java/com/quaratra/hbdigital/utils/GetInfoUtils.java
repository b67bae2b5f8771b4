/*
 * Device details: the brand from Build, and ANDROID_ID from secure settings. The OAID and IMEI
 * getters always return an empty string.
 */
package com.quaratra.hbdigital.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息
 */
public class GetInfoUtils {

    //手机品牌
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //OAID要厂商SDK，这里没有
    public static String getOAID(Context context) {
        return "";
    }

    //IMEI要系统权限，普通应用拿不到
    public static String getIMEI(Context context) {
        return "";
    }
}
