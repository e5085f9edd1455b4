/*
 * Shows a page whose right button opens an ad wall, chosen once at creation: a Mobile7AdWall when
 * ChargeUtils allows ads, otherwise a BlankAdWall. The activity forwards its resume, pause and
 * destroy to that wall.
 */
package com.evridor.qqspeak;

import android.os.Bundle;
import android.view.View;

import com.melvebex.adwall.model.AdWall;
import com.melvebex.adwall.model.BlankAdWall;
import com.melvebex.adwall.model.Mobile7AdWall;
import com.melvebex.adwall.utils.ChargeUtils;

public class MyAppActivity extends BaseActivity {
    private AdWall adWall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo);
        // The wall is built in onCreate so adWall is set before onResume, which calls it without a
        // null check.
        adWall = new ChargeUtils(this).isAllowAd() ? new Mobile7AdWall(this) : new BlankAdWall(this);
        findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adWall.showWall();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adWall.onResume();
    }

    @Override
    protected void onPause() {
        adWall.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adWall.destory();
        super.onDestroy();
    }
}
