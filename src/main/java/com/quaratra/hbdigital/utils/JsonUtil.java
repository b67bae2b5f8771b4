/*
 * Parses JSON through one shared Gson. The Type overload serves generic targets such as lists,
 * whose element class a Class cannot carry.
 */
package com.quaratra.hbdigital.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Gson 解析
 */
public class JsonUtil {
    private static final Gson gson = new Gson();

    public static <T> T parseJsonToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static <T> T parseJsonToListint(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
