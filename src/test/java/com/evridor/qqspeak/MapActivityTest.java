/*
 * Drives MapActivity with simulated taps on the map view, then checks the marker, its info window
 * and the result handed back to SpeakActivity. A tap replaces any earlier marker, and the window
 * shows the coordinates and an address that fills in later. A late reverse-geocode callback with
 * code 1804 must not change that address. Selecting returns result code 666 with the position;
 * back returns RESULT_CANCELED with no data.
 */
package com.evridor.qqspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapActivityTest extends ServerCase {

    private static String address(MapActivity map) {
        return ((TextView) map.infoWindow.findViewById(R.id.address_tv)).getText().toString();
    }

    /**
     * A down and an up 50 ms apart at the same point make a tap; the looper is idled so the map
     * handles it before the test reads state.
     */
    private static void tap(MapActivity map, float x, float y) {
        View view = map.findViewById(R.id.map);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapShowsOneMarkerWithItsPositionAndAddressThenSelectReturnsIt() throws Exception {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = controller.get();
        tap(map, 50, 50);
        // The first tap's address has to appear before the second tap is made.
        await(() -> !address(map).isEmpty());
        tap(map, 100, 100);
        // After two taps only one marker is left.
        assertEquals(1, map.aMap.getMapScreenMarkers().size());
        LatLng position = map.aMap.getMapScreenMarkers().get(0).getPosition();
        assertEquals("经度：" + position.longitude + "纬度:" + position.latitude,
                ((TextView) map.infoWindow.findViewById(R.id.loc_tv)).getText().toString());
        // The expected address lists latitude first, while the location line above lists longitude
        // first.
        String expected = "纬度" + position.latitude + " 经度" + position.longitude;
        await(() -> expected.equals(address(map)));

        RegeocodeAddress found = new RegeocodeAddress();
        found.setFormatAddress("offline");
        // A result with code 1804 and the address offline is delivered directly; the shown address
        // must stay as it was.
        map.onRegeocodeSearched(new RegeocodeResult(null, found), 1804);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, address(map));

        map.infoWindow.findViewById(R.id.btn_sel_now).performClick();
        assertTrue(map.isFinishing());
        assertEquals(666, shadowOf(map).getResultCode());
        assertEquals(position, shadowOf(map).getResultIntent().getParcelableExtra("position"));
        controller.destroy();
    }

    @Test
    public void backEndsWithNoPositionAndDestroyingAnEarlierMapLeavesThisOne() {
        ActivityController<MapActivity> earlier = Robolectric.buildActivity(MapActivity.class).setup();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        // Destroying the earlier map must not affect the later one, which then pauses and resumes
        // normally before back is pressed.
        earlier.pause().stop().destroy();
        controller.pause().resume();
        MapActivity map = controller.get();
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        // Back leaves no result Intent, so SpeakActivity gets a code other than 666; it keeps an
        // earlier location, or with none it resets its spinner.
        assertNull(shadowOf(map).getResultIntent());
        controller.destroy();
    }
}
