package com.belvazo.msdk;

import android.util.Log;

/** Stand-in for the BelvaZo SDK's core: its log, and the device data a plug-in reports to it. */
public class BelvaZoCore {

    private static final String TAG = "BelvaZoCore";
    private static final BelvaZoCore INSTANCE = new BelvaZoCore();

    public static BelvaZoCore getInstance() {
        return INSTANCE;
    }

    public static void sendLog(String msg) {
        Log.d(TAG, msg);
    }

    /** Logs the device ids that the SDK would send to its server. */
    public void reportMDev(String dev) {
        Log.i(TAG, "reportMDev " + dev);
    }
}
