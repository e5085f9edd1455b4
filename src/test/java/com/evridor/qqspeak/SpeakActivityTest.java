package com.evridor.qqspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.amap.api.maps2d.model.LatLng;
import com.melvebex.qqspeak.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

public class SpeakActivityTest extends ServerCase {
    /** The host starts the current tab's activity from its intent, as Robolectric's tabs start none. */
    private final ActivityController<SpeakActivity> tab = Robolectric.buildActivity(SpeakActivity.class,
            Shadow.<ShadowTabSpec>extract(shadowOf(Robolectric.setupActivity(MainTabActivity.class).getTabHost())
                    .getCurrentTabSpec()).getContentAsIntent()).setup();
    /**
     * This is the activity owned by the controller above, so pausing and resuming tab acts on this
     * same instance.
     */
    private final SpeakActivity speak = tab.get();

    private void send() throws Exception {
        speak.findViewById(R.id.btn_send).performClick();
        // Waits for a toast starting with 发表, a prefix shared by the success and failure tips
        // asserted below, so the asynchronous send has finished before any check.
        await(() -> lastTip() != null && lastTip().startsWith("发表"));
    }

    private void addPicture(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".png");
        // Writes a real PNG of the requested size to a temp file, so the screen has an actual
        // image behind the content URI it is handed.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        GridView grid = (GridView) speak.findViewById(R.id.gv_add_image);
        // The last grid cell is the add cell. With no picture added the count is 1 and position 0
        // is clicked; after two pictures the test expects a count of 3.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        IntentForResult pick = shadowOf(speak).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Robolectric only records the picker intent and runs no picker, so the result is fed back
        // by hand with the temp file's URI.
        speak.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void publishesTextModelPositionAndPictures() throws Exception {
        // Signs in first and waits until LoginActivity is finishing, so the later send has a
        // session with the server.
        await(login("10001", "secret")::isFinishing);
        ((EditText) speak.findViewById(R.id.et_content)).setText("今天天气不错");
        ((Spinner) speak.findViewById(R.id.spinner_client)).setSelection(3);
        Spinner address = (Spinner) speak.findViewById(R.id.spinner_getAddress);
        // Calls the listener directly with position 1, the choice the next lines expect to start
        // MapActivity for a result.
        address.getOnItemSelectedListener().onItemSelected(address, null, 1, 1);
        IntentForResult map = shadowOf(speak).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());
        // The map answer is delivered with result code 666 and the chosen point as a LatLng in the
        // position extra.
        speak.onActivityResult(map.requestCode, 666, new Intent().putExtra("position", new LatLng(39.5, 116.25)));
        addPicture(40, 30);
        addPicture(20, 10);
        assertEquals(3, ((GridView) speak.findViewById(R.id.gv_add_image)).getCount());

        send();
        assertEquals("发表成功", lastTip());
        Map<String, String> mood = server.getMoods().get(0);
        assertTrue(mood.get("content").startsWith("今天天气不错\r\n--来自"));
        assertEquals("iPhone 6(土豪金)", mood.get("source_name"));
        assertEquals("2", mood.get("is_winphone"));
        // The position travels as integer millionths of a degree: 39.5 × 1,000,000 = 39500000, and
        // 116.25 gives 116250000.
        assertEquals("39500000", mood.get("lat"));
        assertEquals("116250000", mood.get("lon"));
        // The server names only pictures it has stored and that richval lists, so both uploads
        // must have succeeded for two comma-separated MD5s to appear.
        assertEquals(2, mood.get("pictures").split(",").length);
    }

    @Test
    public void sendWithoutSidOpensSignIn() {
        speak.findViewById(R.id.btn_send).performClick();
        // With Logic.sid cleared in setup, the send is expected to open the sign-in screen instead
        // of reaching the server.
        assertEquals(LoginActivity.class.getName(), shadowOf(speak).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staleSidTipsFailure() throws Exception {
        // Stores a user and a sid that the server never issued, so its session check rejects the
        // publish and no mood is recorded.
        Utils.writeXmlBykey("user", "10001", speak);
        Utils.writeXmlBykey("sid", "stale", speak);
        send();
        assertEquals("发表失败", lastTip());
        assertTrue(server.getMoods().isEmpty());
    }

    @Test
    public void phraseChosenInTheLibraryLandsInTheText() {
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent().putExtra("type", 2)).setup().get();
        content.findViewById(R.id.btn_selected).performClick();
        // The test expects the phrase chosen in ContentActivity to be picked up when the tab
        // passes through pause and resume.
        tab.pause().resume();
        assertEquals(((android.widget.TextView) content.findViewById(R.id.tv_content)).getText().toString(),
                ((EditText) speak.findViewById(R.id.et_content)).getText().toString());
    }
}
