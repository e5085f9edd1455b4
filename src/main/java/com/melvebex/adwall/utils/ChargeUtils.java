/*
 * Answers whether ads are allowed by returning Config.isAdVersion.
 */
package com.melvebex.adwall.utils;

import android.app.Activity;

public class ChargeUtils {

	public ChargeUtils(Activity activity) {
	}

	public boolean isAllowAd() {
		return Config.isAdVersion;
	}
}
