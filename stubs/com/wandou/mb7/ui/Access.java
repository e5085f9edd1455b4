/*
 * Stand-in for the Mobile7 ad wall SDK. It answers unpaid: points start at 0 and only a test's own
 * call to addPoints adds any; openWALL logs that the wall was opened.
 */
package com.wandou.mb7.ui;

import android.app.Activity;
import android.util.Log;

import com.wandou.mb7.dao.util.DevListener;

public class Access {
    private static final String TAG = "Access";
    private static Access instance;
    private int points;
    private DevListener listener;

    public static synchronized Access getInstance() {
        if (instance == null) {
            instance = new Access();
        }
        return instance;
    }

    public void init(Activity activity, String appKey, String channel) {
        Log.i(TAG, "init " + appKey + " " + channel);
    }

    public void openWALL(Activity activity) {
        Log.i(TAG, "wall opened");
    }

    public void setAppListener(Activity activity, DevListener listener) {
        this.listener = listener;
        listener.onDevSucceed(points);
    }

    public void speedSCRORE(Activity activity, int point) {
        if (point <= points) {
            points -= point;
        } else if (listener != null) {
            listener.onDevFailed("积分不足");
        }
    }

    public void addPoints(int point) {
        points += point;
    }
}
