/*
 * Stand-in for Umeng's update SDK: it finds no update.
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void update(Context context) {
        Log.i("UmengUpdateAgent", "no update");
    }
}
