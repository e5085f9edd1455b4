/*
 * Runs LoginActivity against the server from ServerCase through four cases: a good sign-in, a
 * wrong password followed by a verify-code round, an empty field, and the five-star prompt. Tests
 * wait with await until the activity finishes, a tip appears or a dialog shows. They then read the
 * saved values back through Utils and Logic.
 */
package com.evridor.qqspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.melvebex.qqspeak.service.Logic;
import com.melvebex.qqspeak.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends ServerCase {

    @Test
    public void goodSignInSavesUserAndSidAndCloses() throws Exception {
        LoginActivity login = login("10001", "secret");
        await(login::isFinishing);
        assertEquals("登陆成功", lastTip());
        assertEquals("10001", Utils.readXmlStringByKey(LoginActivity.CONFIG_USER, login));
        assertEquals("10001", Logic.user);
        assertFalse(Logic.sid.isEmpty());
        assertEquals(Logic.sid, Utils.readXmlStringByKey("sid", login));
        // A newly opened sign-in screen starts with an empty password field, although the user and
        // sid were saved.
        assertEquals("", Robolectric.setupActivity(LoginActivity.class).et_pass.getText().toString());
    }

    @Test
    public void wrongPasswordFailsThenTheNextSignInAsksForACode() throws Exception {
        LoginActivity login = login("10001", "wrong");
        await(() -> "登陆异常".equals(lastTip()));
        // A failed sign-in keeps the screen open for another try.
        assertFalse(login.isFinishing());

        login.et_pass.setText("secret");
        login.btn_login.performClick();
        // The retry with the right password gets a code prompt rather than succeeding at once; the
        // test types in the code the server last issued.
        await(() -> codeDialog() != null);
        AlertDialog dialog = codeDialog();
        ((EditText) dialog.findViewById(R.id.text_verify)).setText(server.getLastCode());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(login::isFinishing);
        assertEquals(Logic.sid, Utils.readXmlStringByKey("sid", login));
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; otherwise a
     * progress dialog would pass for the code prompt.
     */
    private static AlertDialog codeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    @Test
    public void emptyFieldTipsAndSendsNothing() {
        login("10001", "");
        assertEquals("您的账号或密码为空!", lastTip());
        // The empty password is caught before any dialog appears, so nothing is sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptShowsOnlyWhenNeedSupportIsSetAndNotYetRated() {
        Robolectric.setupActivity(LoginActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        // Neither the unset value nor -1 opens the prompt; here only 1 does.
        MobclickAgent.setConfigParams("needSupport", "-1");
        Robolectric.setupActivity(LoginActivity.class);
        assertNull(ShadowDialog.getLatestDialog());

        MobclickAgent.setConfigParams("needSupport", "1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work, including the market launch, run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(login).getNextStartedActivity();
        assertEquals("market://details?id=com.evridor.qqspeak", market.getDataString());
        // Accepting stored isAppMark, so a new screen shows no prompt even with needSupport still
        // 1. The reset clears the earlier dialog so the null check below means something.
        ShadowDialog.reset();
        Robolectric.setupActivity(LoginActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        // The param is cleared so that other tests start without the prompt.
        MobclickAgent.setConfigParams("needSupport", "");
    }
}
