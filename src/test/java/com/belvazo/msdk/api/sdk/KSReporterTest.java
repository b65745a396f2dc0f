package com.belvazo.msdk.api.sdk;

import static com.belvazo.msdk.api.sdk.KSExample.awaitAnswers;
import static com.belvazo.msdk.api.sdk.KSExample.writeSdkData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.belvazo.atj.AtjBackend;
import com.belvazo.msdk.SQApplication;
import com.belvazo.msdk.api.PurchaseReportBean;
import com.belvazo.msdk.api.RegisterReportBean;
import com.belvazo.msdk.api.SQReportInterface;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KSReporterTest {

    private static AtjBackend backend;
    private Application app;
    private SQReportInterface reporter;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new AtjBackend(Integer.getInteger("atj.port"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        // the plug-in's singletons outlive the application Robolectric makes for each test
        Field manager = SQAdEventManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        // Setting the static field to null makes the next getInstance(app) build a manager for
        // this test's application.
        manager.set(null, null);
        // The activation test asserts that isKsInit turns true, so the flag has to start false in
        // every test.
        KSInitManager.getInstance().setKSInit(false);
        // Clearing the list makes assertAnswered and the size checks see only the requests made by
        // the current test.
        backend.answered().clear();
        app = RuntimeEnvironment.getApplication();
        reporter = ((SQApplication) app).getReporter();
        // These are the defaults: a refer with campaign 78901 and an OAID of oaid-1234 taken from
        // ANDROID_ID. Individual tests overwrite them where needed.
        writeSdkData(app, "ks_1001_78901_1", "oaid-1234");
    }

    @Test
    public void startRegistersAReporterInitialisedWithTheApplication() {
        assertTrue(app instanceof KSApplication);
        assertTrue(reporter instanceof KSReporter);
        // it reads the SDK's data through that application: a test package pays 1.0 without the backend
        writeSdkData(app, "sy_1001", "oaid-1234");
        reporter.eventPurchase(new PurchaseReportBean("order-1", 6, true));
        assertTrue(log("TurboAgent"), log("TurboAgent").startsWith("onPay amount=1.0 "));
        assertTrue(backend.answered().isEmpty());
    }

    @Test
    public void activationReportsTheOaidSignsToTheBackendAndStartsKuaishou() throws Exception {
        reporter.afterPermission(Robolectric.buildActivity(Activity.class).setup().get());
        // The OAID reaches the SDK core as a small JSON object.
        assertTrue(log("BelvaZoCore").contains("reportMDev {\"oaid\":\"oaid-1234\"}"));
        assertTrue(KSInitManager.getInstance().isKsInit());
        // The Kuaishou calls must come in exactly this order: init, then the page resume of the
        // built Activity, then app active. Each line carries the OAID read through the proxy at
        // the time of that call.
        assertEquals("init appName=Demo debug=true appId=90210 channel=kuaishou oaid=oaid-1234\n"
                + "onPageResume Activity appId=90210 channel=kuaishou oaid=oaid-1234\n"
                + "onAppActive appId=90210 channel=kuaishou oaid=oaid-1234", log("TurboAgent"));
        // The activation request runs on a worker thread, so the test waits for its answer before
        // inspecting the backend. cid=78901 is the third part of the refer.
        awaitAnswers(1);
        assertAnswered("/kuaishou/activeCallback", "cid=78901", "refer=ks_1001_78901_1", "-> {\"state\":1,");
    }

    @Test
    public void anEmptyOaidIsNotReportedToTheSdk() throws Exception {
        // An empty ANDROID_ID makes the OAID empty. The plug-in must then skip reportMDev but
        // still start Kuaishou.
        writeSdkData(app, "ks_1001_78901_1", "");
        reporter.afterPermission(Robolectric.buildActivity(Activity.class).setup().get());
        assertFalse(log("BelvaZoCore").contains("reportMDev"));
        assertTrue(log("TurboAgent").contains("onAppActive"));
    }

    @Test
    public void aSuccessfulRegistrationIsCheckedAndSentOnAFailedOneIsNot() throws Exception {
        // A failed registration sends no request, so the check can run at once without waiting for
        // an answer.
        reporter.eventRegister(new RegisterReportBean(false));
        assertFalse(log("BelvaZoCore").contains("rlogsCallbackCheck"));
        reporter.eventRegister(new RegisterReportBean(true));
        awaitAnswers(1);
        assertAnswered("/kuaishou/rlogsCallbackCheck", "uid=u42", "cid=78901", "-> {\"state\":1,\"data\":{\"is_callback\":1");
        assertTrue(log("TurboAgent").startsWith("onRegister "));
    }

    @Test
    public void aPurchaseIsCheckedAndPaidWithTheAmountTheBackendGives() throws Exception {
        // The price 6 is sent as amount=6. The backend parses it into 6.0, and onPay must use that
        // answered amount.
        reporter.eventPurchase(new PurchaseReportBean("order-7", 6, true));
        awaitAnswers(1);
        assertAnswered("/kuaishou/payCallbackCheck", "amount=6", "cid=78901", "is_success=1", "moid=order-7",
                "uid=u42", "-> {\"state\":1,\"data\":{\"is_callback\":1,\"amount\":6.0}}");
        assertTrue(log("TurboAgent").startsWith("onPay amount=6.0 "));
    }

    @Test
    public void aNextDayReturnIsCheckedAndSent() throws Exception {
        SQAdEventManager.getInstance(app).uploadNextStayLog();
        awaitAnswers(1);
        assertAnswered("/kuaishou/nextStayCallbackCheck", "uid=u42", "cid=78901", "-> {\"state\":1,\"data\":{\"is_callback\":1");
        assertTrue(log("TurboAgent").startsWith("onNextDayStay "));
    }

    @Test
    public void aReferWithoutCampaignIdBringsNoKuaishouEvent() throws Exception {
        // Without a third part in the refer, cid becomes 0. The backend then answers is_callback 0
        // to all three requests, and no Kuaishou event may be logged at all.
        writeSdkData(app, "ks_1001", "oaid-1234");
        reporter.eventPurchase(new PurchaseReportBean("order-8", 6, true));
        reporter.eventRegister(new RegisterReportBean(true));
        SQAdEventManager.getInstance(app).uploadNextStayLog();
        awaitAnswers(3);
        assertAnswered("/kuaishou/payCallbackCheck", "cid=0", "moid=order-8", "-> {\"state\":1,\"data\":{\"is_callback\":0");
        assertAnswered("/kuaishou/rlogsCallbackCheck", "cid=0", "-> {\"state\":1,\"data\":{\"is_callback\":0");
        assertAnswered("/kuaishou/nextStayCallbackCheck", "cid=0", "-> {\"state\":1,\"data\":{\"is_callback\":0");
        // Exactly three requests are expected, which also shows that no activation or other extra
        // request went out.
        assertEquals(3, backend.answered().size());
        assertEquals("", log("TurboAgent"));
    }

    @Test
    public void anAnswerThePluginCannotUseBringsNoKuaishouEvent() throws Exception {
        // The backend host is saved and restored in finally, so later tests point at AtjBackend
        // again even if a case fails.
        String host = System.getProperty("sdk.host");
        try {
            // The three cases are: no server listening, a state-0 refusal written the way
            // AtjBackend.refuse writes one, and a body that is not JSON. Each case has its own
            // expected log prefix.
            checkAll(null, "请求失败！ error");
            checkAll("{\"state\":0,\"msg\":\"\\u7b7e\\u540d\\u9519\\u8bef\"}", "请求失败！state != 1");
            checkAll("<html>502 Bad Gateway</html>", "解析数据失败");
        } finally {
            System.setProperty("sdk.host", host);
        }
    }

    /** Registration, purchase and next-day return against a backend that answers body (null: down). */
    private void checkAll(String body, String logged) throws Exception {
        // Port 0 lets the system choose a free port. The actual port is read back from getAddress.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bad.start();
        // The stub PluginMultiSdkManager.getHost reads sdk.host, so the plug-in's requests now go
        // to this server.
        System.setProperty("sdk.host", "localhost:" + bad.getAddress().getPort());
        if (body == null) {
            // With a null body the server is stopped before any request is made. Connections are
            // then refused, and the handler, which would fail on body.getBytes, never runs.
            bad.stop(0);
        }
        // Earlier log lines are dropped so that the count below sees only this case.
        ShadowLog.clear();
        reporter.eventRegister(new RegisterReportBean(true));
        reporter.eventPurchase(new PurchaseReportBean("order-9", 6, true));
        SQAdEventManager.getInstance(app).uploadNextStayLog();
        awaitAnswers(3);
        bad.stop(0);
        // Exactly one line with the expected prefix must appear for each of the three reports.
        assertEquals(logged, 3, ShadowLog.getLogsForTag("BelvaZoCore").stream().filter(l -> l.msg.startsWith(logged)).count());
        assertEquals("", log("TurboAgent"));
    }

    private static String log(String tag) {
        // The result is "" when the tag has no lines, which is what the no-event assertions
        // compare against.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    private static void assertAnswered(String path, String... parts) {
        // The path is matched with a trailing space, so one path cannot match a longer path that
        // starts with it. Params are printed from a TreeMap in key order, so each expected
        // "name=value" part appears inside the braces.
        List<String> lines = backend.answered().stream().filter(l -> l.startsWith(path + " ")).collect(Collectors.toList());
        // Exactly one request per path is required. The failure message lists every answered line
        // to help diagnosis.
        assertEquals(backend.answered().toString(), 1, lines.size());
        for (String part : parts) {
            assertTrue(lines.get(0), lines.get(0).contains(part));
        }
    }
}
