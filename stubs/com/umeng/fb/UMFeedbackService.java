/*
 * Stand-in for Umeng's feedback SDK: it logs that feedback was asked for.
 */
package com.umeng.fb;

import android.app.Activity;
import android.util.Log;

public class UMFeedbackService {
    public static void openUmengFeedbackSDK(Activity activity) {
        Log.i("UMFeedbackService", "feedback asked for by " + activity.getClass().getSimpleName());
    }
}
