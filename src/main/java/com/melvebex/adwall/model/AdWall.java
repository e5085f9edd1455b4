/*
 * Base for a points ad wall tied to one Activity; onResume reports to Umeng, then refreshes points
 * through updatePoint.
 */
package com.melvebex.adwall.model;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

public abstract class AdWall {
	Activity mActivity;
	public int currentPoint = 0;
	
	public AdWall(Activity activity) {
		this.mActivity =  activity;
		// Runs before any subclass field initializer, which would overwrite what init set.
		this.init();
	}
	
	public abstract void init();
	public abstract void showWall();
	public abstract void consume(int point);
	public abstract void updatePoint();
	public abstract void destory();
	
	public void onPause() {
		MobclickAgent.onPause(mActivity);
	}
	public void onResume() {
		MobclickAgent.onResume(mActivity);
		updatePoint();
	}
}
