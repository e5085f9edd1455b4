package com.evridor.qqspeak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

/**
 * Starts the app as its host would: the stand-in server runs and the proxy setting points at it, the
 * launcher that the manifest declares is opened, the splash's delay passes, and each opened screen is
 * started in turn. Prints the screen it reached and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(0);
        server.useAsProxy();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        StringBuilder tabs = new StringBuilder();
        RadioGroup radios = (RadioGroup) activity.findViewById(R.id.main_radio);
        for (int i = 0; i < radios.getChildCount(); i++) {
            RadioButton tab = (RadioButton) radios.getChildAt(i);
            if (tab.getVisibility() == View.VISIBLE) {
                tabs.append(tab.isChecked() ? " [" : " ").append(tab.getText()).append(tab.isChecked() ? "]" : "");
            }
        }
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + "\ntitle: " + ((TextView) activity.findViewById(R.id.title)).getText()
                + "\ntabs:" + tabs);
        server.stop();
    }
}
