/*
 * Global settings: two constants and four mutable static flags that any code can change at
 * runtime.
 */
package com.melvebex.adwall.utils;

public class Config {
	public static final String PUBLISH_TIME = "2015-05-11";
	public static final int APP_FREE_TIME = 3;	// 免费使用几次
	public static boolean isAdVersion = true;
	public static boolean isFirstShowShortcut = false;
	public static boolean isAllowCommit = true;
	public static boolean isSupportCanCancle = true;
}
