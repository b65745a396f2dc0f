/*
 * Application subclass that hands the base context to IdsHelper after the parent attaches it, and
 * installs a KSReporter before the parent's onCreate runs.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;

import com.oaid.IdsHelper;
import com.belvazo.msdk.SQApplication;

public class KSApplication extends SQApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        IdsHelper.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        setReporter(new KSReporter());
        super.onCreate();
    }
}
