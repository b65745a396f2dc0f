package com.belvazo.msdk;

import android.app.Application;

import com.belvazo.msdk.api.SQReportInterface;

/**
 * Stand-in for the BelvaZo SDK's application: it holds the reporter a plug-in registers and
 * initialises it when the application is created.
 */
public class SQApplication extends Application {

    private SQReportInterface reporter;

    public void setReporter(SQReportInterface reporter) {
        this.reporter = reporter;
    }

    /** How the SDK reaches the registered reporter to call it. */
    public SQReportInterface getReporter() {
        return reporter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        reporter.init(this);
    }
}
