/*
 * Robolectric tests for the launch path and the tabbed main screen. The launcher must be
 * SplashActivity, which opens MainTabActivity after its delay only if it is still in front. Radio
 * buttons switch tab and title, and menu items and the share button start the expected intents.
 * The help and app-wall pages show their content and follow the lifecycle, and one back press only
 * shows a tip. Tests that change Config.isAdVersion or BaseActivity's static isExit put them back
 * in finally, because those statics outlive each activity.
 */
package com.evridor.qqspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.melvebex.adwall.utils.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    private static ActivityController<SplashActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest still declares SplashActivity as the launcher, since the timing
        // checks depend on it.
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void splashOpensTheMainTabsAfterItsDelayAndNotWhenLeftBefore() {
        ActivityController<SplashActivity> splash = launch();
        // Nothing has started at 1400 ms and the launch comes by 1500 ms, so the splash delay
        // falls in (1400, 1500].
        idleFor(1400);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        idleFor(100);
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        ActivityController<SplashActivity> left = launch();
        idleFor(1000);
        // Pausing at 1000 ms means nothing starts, even after 3000 ms in total.
        left.pause();
        idleFor(2000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void radioButtonsSwitchTabAndTitle() {
        MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
        TextView title = (TextView) main.findViewById(R.id.title);
        assertEquals(main.getString(R.string.app_name), title.getText().toString());
        // Visited in this order, index-aligned with tags and titles: radio_button2, for example,
        // leads to more_tab titled 帮助中心.
        int[] radios = {R.id.radio_button2, R.id.radio_button3, R.id.radio_button0};
        String[] tags = {"more_tab", "mweibo_tab", "speak_tab"};
        String[] titles = {"帮助中心", "精品应用", "写说说"};
        for (int i = 0; i < radios.length; i++) {
            main.findViewById(radios[i]).performClick();
            assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
            assertEquals(titles[i], title.getText().toString());
        }
        // The app tab is visible while Config.isAdVersion is true, the value the finally block
        // below restores.
        assertEquals(View.VISIBLE, main.findViewById(R.id.radio_button3).getVisibility());

        // isAdVersion is a static that ChargeUtils also reads, so it is restored in finally to
        // keep other tests' ad behavior intact.
        Config.isAdVersion = false;
        try {
            main = Robolectric.setupActivity(MainTabActivity.class);
            assertEquals(View.GONE, main.findViewById(R.id.radio_button3).getVisibility());
        } finally {
            Config.isAdVersion = true;
        }
    }

    @Test
    public void menuAndShareButton() {
        MainTabActivity main = Robolectric.setupActivity(MainTabActivity.class);
        // Menu items are clicked by item id: 0 opens sign-in, 2 and the title's right button open
        // a share chooser, 4 opens the market page, 3 logs under the feedback tag, and 5 finishes
        // the activity.
        shadowOf(main).clickMenuItem(0);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.title_btn_right).performClick();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, so it is unwrapped to check
        // the action.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        shadowOf(main).clickMenuItem(4);
        assertEquals("market://details?id=com.evridor.qqspeak", shadowOf(main).getNextStartedActivity().getDataString());
        shadowOf(main).clickMenuItem(3);
        assertFalse(ShadowLog.getLogsForTag("UMFeedbackService").isEmpty());
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(5);
        assertTrue(main.isFinishing());
    }

    @Test
    public void helpTabShowsTheHelpAndTheVersion() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        assertEquals(help.getString(R.string.dialog_help_text), ((TextView) help.findViewById(R.id.wv_help)).getText().toString());
        assertEquals(help.getString(R.string.version_name), ((TextView) help.findViewById(R.id.version_name)).getText().toString());
    }

    @Test
    public void appWallPageOpensTheWallAndFollowsTheLifecycle() {
        ActivityController<MyAppActivity> page = Robolectric.buildActivity(MyAppActivity.class).setup();
        page.get().findViewById(R.id.right_btn).performClick();
        // Entry 1 of the Access log is the message logged when the wall opens.
        assertEquals("wall opened", ShadowLog.getLogsForTag("Access").get(1).msg);
        page.pause().stop().destroy();
        String lifecycle = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mobile7AdWall")) {
            lifecycle += item.msg + " ";
        }
        // The Mobile7AdWall log must show these calls in exactly this order, with no other entries
        // between them.
        assertEquals("init() Mobile7AdWall() updatePoint() showWall() destory() ", lifecycle);

        ShadowLog.clear();
        // With ads off the page uses BlankAdWall, and opening it logs nothing under Access.
        Config.isAdVersion = false;
        try {
            Robolectric.setupActivity(MyAppActivity.class).findViewById(R.id.right_btn).performClick();
            assertTrue(ShadowLog.getLogsForTag("Access").isEmpty());
        } finally {
            Config.isAdVersion = true;
        }
    }

    @Test
    public void backOnceOnATabPageTipsAndStays() throws Exception {
        // isExit is a private static on BaseActivity. Setting it to false through reflection keeps
        // a back press from an earlier test from turning this one into an exit.
        Field isExit = BaseActivity.class.getDeclaredField("isExit");
        isExit.setAccessible(true);
        isExit.set(null, false);
        try {
            HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
            // The first back press is consumed (true) and only shows the tip; the activity keeps
            // running.
            assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals("再按一次后退键退出应用程序", ServerCase.lastTip());
            assertFalse(help.isFinishing());
        } finally {
            isExit.set(null, false);
        }
    }
}
