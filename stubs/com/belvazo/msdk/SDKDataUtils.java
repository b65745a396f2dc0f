/*
 * Each getter reads its own key as a string from private preferences, and gives an empty string
 * when the key is absent.
 */
package com.belvazo.msdk;

import android.content.Context;

/** Stand-in for the BelvaZo SDK's data: what the SDK keeps in SharedPreferences sq_prefs. */
public class SDKDataUtils {

    private static String get(Context context, String key) {
        return context.getSharedPreferences("sq_prefs", Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getGID(Context context) {
        return get(context, "gid");
    }

    public static String getPID(Context context) {
        return get(context, "pid");
    }

    public static String getRefer(Context context) {
        return get(context, "refer");
    }

    public static String getDev(Context context) {
        return get(context, "dev");
    }

    public static String getIMEI(Context context) {
        return get(context, "imei");
    }
}
