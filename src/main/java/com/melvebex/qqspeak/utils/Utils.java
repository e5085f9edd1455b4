/*
 * Static helpers shared across screens. They read and write the private "config" SharedPreferences
 * file, check connectivity, and launch the rating prompt, the share chooser and the market page. A
 * missing key reads as "" or false, so callers cannot tell an absent value from a stored empty
 * one. markDialog records the rating in that same file and then reuses openAppInMarket.
 */
package com.melvebex.qqspeak.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.evridor.qqspeak.R;
import com.melvebex.adwall.utils.Config;

public class Utils {

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void writeXmlBykey(String key, String value, Context ctx) {
        // commit() writes synchronously, so a read right after this call sees the new value.
        getPreferences(ctx).edit().putString(key, value).commit();
    }

    public static String readXmlStringByKey(String key, Context ctx) {
        return getPreferences(ctx).getString(key, "");
    }

    public static boolean readXmlBooleanByKey(String key, Context ctx) {
        return getPreferences(ctx).getBoolean(key, false);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which reads as unavailable rather than throwing.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks for five-star support; yes opens the market page and is remembered under "isAppMark".
     */
    public static void markDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("五星支持")
                .setMessage("喜欢" + activity.getString(R.string.app_name) + "吗？去给个五星好评吧！")
                .setCancelable(Config.isSupportCanCancle)
                .setPositiveButton("去支持", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the market is opened, so it is saved even if
                        // starting the market activity throws.
                        getPreferences(activity).edit().putBoolean("isAppMark", true).commit();
                        openAppInMarket(activity.getPackageName(), activity);
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }

    public static void openAppShare(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The share text carries the app's own market link, built from its package name.
        intent.putExtra(Intent.EXTRA_TEXT, "我在用" + ctx.getString(R.string.app_name)
                + "发说说，可以选手机型号、带位置和图片: market://details?id=" + ctx.getPackageName());
        ctx.startActivity(Intent.createChooser(intent, "分享"));
    }

    public static void openAppInMarket(String packageName, Context ctx) {
        // startActivity throws ActivityNotFoundException when no app handles the market scheme;
        // this method does not catch it.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
