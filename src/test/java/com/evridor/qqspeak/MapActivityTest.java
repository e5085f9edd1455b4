package com.evridor.qqspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static String address(MapActivity map) {
        return ((TextView) map.infoWindow.findViewById(R.id.address_tv)).getText().toString();
    }

    private static void answer(MapActivity map, int code, String text) {
        RegeocodeAddress found = new RegeocodeAddress();
        found.setFormatAddress(text);
        map.onRegeocodeSearched(new RegeocodeResult(null, found), code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapShowsOneMarkerWithItsPositionAndAddressThenSelectReturnsIt() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = controller.get();
        map.onMapClick(new LatLng(39.9, 116.4));
        LatLng position = new LatLng(39.91, 116.39);
        map.onMapClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MapActivity.aMap.getMapScreenMarkers().size());
        assertEquals("经度：116.39纬度:39.91", ((TextView) map.infoWindow.findViewById(R.id.loc_tv)).getText().toString());

        answer(map, 1804, "offline");
        assertEquals("", address(map));
        answer(map, 1000, "北京市东城区");
        assertEquals("北京市东城区", address(map));

        map.infoWindow.findViewById(R.id.btn_sel_now).performClick();
        assertTrue(map.isFinishing());
        assertEquals(666, shadowOf(map).getResultCode());
        assertEquals(position, shadowOf(map).getResultIntent().getParcelableExtra("position"));
        controller.destroy();
    }

    @Test
    public void backEndsWithNoPosition() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = controller.get();
        map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertNull(shadowOf(map).getResultIntent());
        controller.destroy();
    }
}
