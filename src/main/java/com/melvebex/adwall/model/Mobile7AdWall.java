/*
 * Ad wall driven by the Access SDK singleton; updatePoint registers this object as listener, and
 * point results arrive later through onDevSucceed, which adds them to currentPoint.
 */
package com.melvebex.adwall.model;

import android.app.Activity;
import android.util.Log;

import com.wandou.mb7.dao.util.DevListener;
import com.wandou.mb7.ui.Access;

public class Mobile7AdWall extends AdWall implements DevListener{
	private static String TAG = "Mobile7AdWall";
	/**
	 * Turns on the Log.v call traces.
	 */
	private static boolean DEBUG = true;
	
	static String appKey = "YOUR_APP_KEY";
	private Access access;
	
	public Mobile7AdWall(Activity activity) {
		super(activity);
		if (DEBUG) Log.v(TAG, "Mobile7AdWall()");
	}
	
	@Override
	public void init() {
		if (DEBUG) Log.v(TAG, "init()");
		// Called from the AdWall constructor, so access is set before any other method can be
		// used.
		access = Access.getInstance();
		access.init(mActivity, appKey, "木蚂蚁");
	}

	@Override
	public void showWall() {
		if (DEBUG) Log.v(TAG, "showWall()");
		access.openWALL(mActivity);
	}

	@Override
	public void consume(int point) {
		if (DEBUG) Log.v(TAG, "consume()" + point);
		access.speedSCRORE(mActivity, point);
	}

	@Override
	public void updatePoint() {
		if (DEBUG) Log.v(TAG, "updatePoint()");
		// points arrive asynchronously through onDevSucceed
		access.setAppListener(mActivity, this);
	}

	@Override
	public void destory() {
		if (DEBUG) Log.v(TAG, "destory()");
	}

	@Override
	public void onDevFailed(String message) {
		
	}

	@Override
	public void onDevSucceed(int point) {
		// A currentPoint of 10 and a callback of 5 give 15.
		currentPoint = currentPoint + point;
	}
}
