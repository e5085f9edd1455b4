/*
 * Lets the user pick a point on an AMap 2D map and hands it back to the caller as an activity
 * result. A tap clears the map, drops one marker, opens its custom info window and starts an
 * asynchronous reverse-geocode lookup. The lookup's callback posts the formatted address to the
 * main thread and writes it into the most recently inflated info window, which the infoWindow
 * field tracks. The window's button returns the marker's LatLng and finishes. The MapView gets
 * each lifecycle call (create, resume, pause, save state, destroy) from the matching activity
 * callback.
 */
package com.evridor.qqspeak;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * 地图取点的Activity activity_map
 *
 */
public class MapActivity extends BaseActivity implements AMap.OnMyLocationChangeListener, AMap.OnMapClickListener,
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, GeocodeSearch.OnGeocodeSearchListener, LocationSource,
        AMap.OnMapLongClickListener {
    /**
     * Each instance holds its own map, so destroying one leaves another's map in place.
     */
    public MapView mapView;
    public AMap aMap;
    /**
     * Holds the last inflated info-window view; getInfoWindow replaces it on each call, and the
     * reverse-geocode callback reads it to fill in the address.
     */
    View infoWindow;
    /**
     * Built with the activity on the main thread, so runnables posted here run on the UI thread;
     * used to move geocode results there before views are touched.
     */
    Handler myHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_map);
        // 标题
        ((TextView) this.findViewById(R.id.title)).setText("地图取点");

        mapView = (MapView) findViewById(R.id.map);
        // The map view receives onCreate, with the saved state, before the map is fetched from it.
        mapView.onCreate(savedInstanceState);
        // Listeners are set when aMap is fetched.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(12));

        // This first view is dropped as soon as an info window is shown, because getInfoWindow
        // inflates a new one each time.
        infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
    }

    private void setUpMap() {
        aMap.setOnMarkerClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnMapClickListener(this); // 地图上的点击事件
        aMap.setOnMapLongClickListener(this);
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        aMap.setOnMyLocationChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 必须调用的方法
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without calling setResult, so the caller gets the default cancelled
        // result; other keys return false and are not consumed.
        boolean isFinish = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            isFinish = true;
        }
        return isFinish;
    }

    @Override
    protected void onDestroy() {
        // 必须调用的方法
        if (aMap != null) {
            // Markers and overlays are removed while the map view still exists.
            aMap.clear();
        }
        // The fields are cleared only after mapView.onDestroy, which still needs the view.
        mapView.onDestroy();
        infoWindow = null;
        aMap = null;
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // 必须调用的方法
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // 必须调用的方法
        mapView.onResume();
        super.onResume();
    }

    // 实现AMap.InfoWindowAdapter接口相关的方法

    @Override
    public View getInfoContents(Marker marker) {
        marker.setVisible(false);
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A fresh view per call, so the field afterwards refers to the window of the marker
        // rendered last.
        infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        render(marker, infoWindow);
        return infoWindow;
    }

    /**
     * 自定义infowinfow窗口 定位 
     */
    public void render(Marker marker, View view) {
        TextView loc_tv = (TextView) view.findViewById(R.id.loc_tv);
        Button btn_sel_now = (Button) view.findViewById(R.id.btn_sel_now);
        final LatLng latlng = marker.getPosition();
        // Longitude comes first here, while the marker title built in onMapClick puts latitude
        // first.
        loc_tv.setText("经度：" + latlng.longitude + "纬度:" + latlng.latitude);

        btn_sel_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 回到语音界面
                Intent data = new Intent(MapActivity.this.getBaseContext(), SpeakActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("position", latlng);
                data.putExtras(bundle);
                // setResult is called before finish so the result reaches the caller.
                setResult(666, data);
                MapActivity.this.finish();
            }
        });
    }

    /**
     * 标注点点击事件回调 
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // 不拦截默认的点击处理
        return false;
    }

    // 地图的点击事件
    @Override
    public void onMapClick(final LatLng latlng) {
        // Clearing first keeps at most one marker on the map, so each tap replaces the previous
        // pick.
        aMap.clear();// 清除地图上所有的标注点
        // Anchor (0.5, 0.5) centres the azure icon on the tapped point.
        MarkerOptions markerOption = new MarkerOptions()
                .title("经纬度：" + latlng.latitude + "," + latlng.longitude + "\n").position(latlng)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).snippet("aaa").visible(true).anchor(0.5f, 0.5f).period(300);
        final Marker marker = aMap.addMarker(markerOption);

        // 显示提示窗口
        marker.showInfoWindow();

        // 获取详细地址
        LatLonPoint llp = new LatLonPoint(latlng.latitude, latlng.longitude);
        // 100 is the search radius around the point. The tapped point is already in AMap's coordinates.
        RegeocodeQuery query = new RegeocodeQuery(llp, 100, GeocodeSearch.AMAP);
        // A new GeocodeSearch per tap; quick taps can each deliver a callback, and each one writes
        // into whatever info window is current then.
        GeocodeSearch geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        // Returns at once; the address arrives later in onRegeocodeSearched.
        geocodeSearch.getFromLocationAsyn(query);
        // 地图移动 动画
        aMap.animateCamera(CameraUpdateFactory.changeLatLng(latlng));// 移动地图到指定的位置
    }

    @Override
    public void onMyLocationChange(Location location) {
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
    }

    @Override
    public void deactivate() {
    }

    /**
     * 地理编码查询回调函数 
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // On success with a non-empty list, only the first address is shown, as a long toast;
        // failures and empty lists do nothing.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result.getGeocodeAddressList().size() > 0) {
                GeocodeAddress address = result.getGeocodeAddressList().get(0);
                Toast.makeText(this.getBaseContext(), address.getFormatAddress(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**  
     * 逆地理编码查询  得到位置坐标 
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // 1000 (CODE_AMAP_SUCCESS) is the only code treated as success. Any other code leaves the address text unchanged.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // 响应成功 回调数据
            final String address = result.getRegeocodeAddress().getFormatAddress();// 获取详细地址
            // Posting to the main-thread handler changes the TextView on the UI thread, whichever
            // thread delivered the callback.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is null after onDestroy, so a result that arrives after the screen
                    // has closed is dropped.
                    if (infoWindow != null) {
                        TextView address_tv = (TextView) infoWindow.findViewById(R.id.address_tv);
                        address_tv.setText(address);
                    }
                }
            });

        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }
}
