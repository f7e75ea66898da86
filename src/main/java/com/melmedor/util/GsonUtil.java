/*
 * Parses JSON into any generic type through one shared Gson instance, and prints and swallows any
 * parse exception so callers get null instead.
 */
package com.melmedor.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtil {
    private static Gson gson = new Gson();

    /**
     * 按type解析json；解析不了时返回null
     */
    public static <T> T getResponseModel(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
