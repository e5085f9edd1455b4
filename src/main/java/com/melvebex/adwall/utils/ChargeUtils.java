package com.melvebex.adwall.utils;

import android.app.Activity;

public class ChargeUtils {
	Activity mActivity;

	public ChargeUtils(Activity activity) {
		this.mActivity = activity;
	}

	public boolean isAllowAd() {
		return Config.isAdVersion;
	}
}
