/*
 * Shows a full-screen splash layout and, 1500 ms after the activity reaches the foreground,
 * finishes itself and starts MainTabActivity. The wait is a delayed Handler message that onResume
 * arms and onPause removes. Leaving the screen cancels the launch, and coming back restarts the
 * full wait.
 */
package com.evridor.qqspeak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class SplashActivity extends Activity {
    /**
     * Gates the debug log written in onCreate.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "SplashActivity";
    private static final int MSG_ID_STARTMAIN = 0x01;
    private static final int DELAYMILLIS = 1500;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_STARTMAIN: {
                    closeSplash();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Log.d(TAG, "onCreate() " + savedInstanceState);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features and flags are set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void closeSplash() {
        // Finishing first keeps the splash out of the back stack, so Back from the main screen
        // does not come back here.
        finish();
        Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
        SplashActivity.this.startActivity(intent);
    }

    protected void onPause() {
        handler.removeMessages(MSG_ID_STARTMAIN);
        super.onPause();
    }

    @Override
    protected void onResume() {
        handler.sendEmptyMessageDelayed(MSG_ID_STARTMAIN, DELAYMILLIS);
        super.onResume();
    }
}
