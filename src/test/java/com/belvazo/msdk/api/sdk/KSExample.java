package com.belvazo.msdk.api.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.belvazo.atj.AtjBackend;
import com.belvazo.msdk.SQApplication;
import com.belvazo.msdk.api.PurchaseReportBean;
import com.belvazo.msdk.api.RegisterReportBean;
import com.belvazo.msdk.api.SQReportInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric creates KSApplication from the manifest, and this does the SDK's part
 * against the attribution backend stand-in. Run with: mvn test -Dtest=KSExample
 */
@RunWith(RobolectricTestRunner.class)
public class KSExample {

    @Test
    public void run() throws Exception {
        // Log output is printed to the console as well, so a person can watch the run. answers()
        // reads the logs that ShadowLog stores, not this stream.
        ShadowLog.stream = System.out;
        // The system property atj.port must be set. Integer.getInteger gives null when it is
        // missing, and unboxing that null into the int parameter throws before the server exists.
        AtjBackend backend = new AtjBackend(Integer.getInteger("atj.port"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            writeSdkData(app, "ks_1001_78901_1", "9774d56d682e549c");
            SQReportInterface reporter = ((SQApplication) app).getReporter();
            // afterPermission needs a live Activity, so one is built and driven through setup,
            // which covers create, start and resume.
            reporter.afterPermission(Robolectric.buildActivity(Activity.class).setup().get());
            reporter.eventRegister(new RegisterReportBean(true));
            reporter.eventPurchase(new PurchaseReportBean("order-1", 6, true));
            // The next-day return has no method on the reporter interface, so it is started
            // through the plug-in's event manager.
            SQAdEventManager.getInstance(app).uploadNextStayLog();
            // Four answers are expected, one each for activation, registration, purchase and
            // next-day return.
            awaitAnswers(4);
        } finally {
            backend.stop();
        }
    }

    /** What the SDK has written by the time it calls the plug-in, and the device's id. */
    static void writeSdkData(Context app, String refer, String androidId) {
        // commit writes synchronously, so the plug-in sees these values as soon as it reads
        // sq_prefs. The refer ks_1001_78901_1 carries the campaign id 78901 in its third part, and
        // the tests expect that value as cid.
        app.getSharedPreferences("sq_prefs", Context.MODE_PRIVATE).edit()
                .putString("gid", "1001")
                .putString("pid", "1")
                .putString("refer", refer)
                .putString("dev", "dev-0001")
                .putString("imei", "860000000000001")
                .putString("userid", "u42")
                .commit();
        // The IdsHelper stub reads ANDROID_ID, so this value becomes the OAID that the plug-in
        // reports.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Runs the main looper until the plug-in has handled n answers of the backend, or errors. */
    static void awaitAnswers(int n) throws InterruptedException {
        // The wait has a 10 second deadline. The assertion fails the test with the count reached
        // so far once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (answers() < n) {
            assertTrue("waited for " + n + " answers, got " + answers(), System.currentTimeMillis() < end);
            // The sleep gives HttpUtil's worker threads time to finish. idle() then runs the
            // callbacks they posted to the main looper, and those callbacks write the log lines
            // that are counted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long answers() {
        // Both a received answer and a failed request count. With a backend that is down, the wait
        // still ends after n reports instead of timing out.
        return ShadowLog.getLogsForTag("BelvaZoCore").stream()
                .filter(l -> l.msg.startsWith("response: > ") || l.msg.startsWith("请求失败！ error"))
                .count();
    }
}
