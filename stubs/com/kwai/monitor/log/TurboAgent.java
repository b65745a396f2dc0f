package com.kwai.monitor.log;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Kuaishou ad SDK: it sends nothing, it logs each event it would send
 * with the app id and channel it was initialised with and the OAID the proxy gives.
 */
public class TurboAgent {

    private static final String TAG = "TurboAgent";
    private static TurboConfig config;

    public static void init(TurboConfig turboConfig) {
        config = turboConfig;
        Log.i(TAG, "init appName=" + config.appName + " debug=" + config.enableDebug + " " + who());
    }

    public static void onPageResume(Activity activity) {
        send("onPageResume " + activity.getClass().getSimpleName());
    }

    public static void onAppActive() {
        send("onAppActive");
    }

    public static void onRegister() {
        send("onRegister");
    }

    public static void onPay(double amount) {
        send("onPay amount=" + amount);
    }

    public static void onNextDayStay() {
        send("onNextDayStay");
    }

    private static void send(String event) {
        Log.i(TAG, event + " " + who());
    }

    private static String who() {
        if (config == null) {
            return "(not initialised)";
        }
        return "appId=" + config.appId + " channel=" + config.channel + " oaid=" + config.oaidProxy.getOAID();
    }
}
