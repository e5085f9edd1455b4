/*
 * Stand-in for Umeng's analytics SDK: it sends nothing. Online parameters are none until a test's
 * own call to setConfigParams sets one.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final Map<String, String> configParams = new HashMap<String, String>();

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onError(Context context) {
    }

    public static String getConfigParams(Context context, String key) {
        String value = configParams.get(key);
        return value == null ? "" : value;
    }

    public static void setConfigParams(String key, String value) {
        configParams.put(key, value);
    }
}
