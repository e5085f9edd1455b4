/*
 * Inert ad wall: every override is empty, so currentPoint stays 0 while inherited onPause/onResume
 * still report to Umeng.
 */
package com.melvebex.adwall.model;

import android.app.Activity;

public class BlankAdWall extends AdWall{

	public BlankAdWall(Activity mActivity) {
		super(mActivity);
	}

	@Override
	public void init() {}

	@Override
	public void showWall() {}

	@Override
	public void consume(int point) {}

	@Override
	public void updatePoint() {}

	@Override
	public void destory() {}

}
