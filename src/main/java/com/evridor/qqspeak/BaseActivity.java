/*
 * Gives subclasses a press-back-twice-to-exit rule. A first back press shows a hint and opens a
 * two-second window, and a second press inside that window finishes the activity and ends the
 * process. The flags and timer are static, so every instance shares one window.
 */
package com.evridor.qqspeak;

import android.app.Activity;
import android.view.KeyEvent;

import com.melvebex.qqspeak.widget.TipText;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {

    private static Boolean isExit = false;
    /**
     * Keeps at most one reset pending, so repeated first presses don't schedule extra timer tasks.
     */
    private static Boolean hasTask = false;

    static Timer tExit = new Timer();                          //退出计时器
    /**
     * Clears both flags. It is never scheduled itself, only called from the one-off task below, so
     * it can be reused across windows.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {                                   // 定义需要实现的方法
            isExit = false;
            hasTask = false;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        System.out.println("TabHost_Index.java onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExit == false) {
                isExit = true;                                  // 准备退出
                TipText tipText = TipText.createTipText(this, "再按一次后退键退出应用程序", 500);
                tipText.show();
                if (!hasTask) {
                    hasTask = true;
                    // 如果2秒钟内没按下返回键，则启动定时器取消掉刚才执行的任务. A TimerTask runs once, so each wait gets a new one.
                    tExit.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            task.run();
                        }
                    }, 2000);
                }
            } else {
                finish(); // 真正退出程序
                System.exit(0);
            }

            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }
}
