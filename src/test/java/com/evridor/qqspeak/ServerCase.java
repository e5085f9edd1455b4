/*
 * Base for Robolectric tests that talk to StandInServer. Before each test it starts a fresh server
 * holding one account (10001 with password secret) and clears Logic's static sid and user. After
 * each test it stops the server. Its static helpers wait for an asynchronous condition, read the
 * text of the latest toast, and drive the sign-in screen.
 */
package com.evridor.qqspeak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.melvebex.qqspeak.service.Logic;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Runs each test with the stand-in server on a free port and the proxy setting pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, "10001", "secret");
        server.useAsProxy();
        // Logic holds sid and user in static fields, so they are cleared here; otherwise a session
        // from one test could carry into the next.
        Logic.sid = null;
        Logic.user = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times, sleeping 10 ms per round, so about 10 s in all. Each round
        // also advances the paused main looper by 20 ms so that posted work, such as showing a
        // toast, runs. The final assert fails the test if the condition never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    static String lastTip() {
        // Gives null when no toast has been shown yet. Otherwise it expects the toast's custom
        // view to hold a TextView with the id tiptext_text.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tiptext_text)).getText().toString();
    }

    static LoginActivity login(String user, String pwd) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.et_qq.setText(user);
        login.et_pass.setText(pwd);
        // The click only starts the sign-in, so callers await its outcome, for example the
        // activity finishing.
        login.btn_login.performClick();
        return login;
    }
}
