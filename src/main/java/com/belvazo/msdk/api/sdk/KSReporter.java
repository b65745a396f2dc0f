/*
 * Reports app lifecycle events to the TurboAgent SDK and to a backend that decides whether each
 * event is forwarded. afterPermission starts an OAID lookup, sends the activation log through
 * SQAdEventManager, initialises TurboAgent and reports activation. TurboAgent reads the OAID
 * through a proxy over the mOaid field rather than a copied value, so it always sees the latest
 * value the IdsHelper callback stored. Registration and purchase first ask the backend with an
 * MD5-signed query, and TurboAgent is called only when the reply has state 1 and data.is_callback
 * 1. The context field must be set by init or afterPermission before any event method runs.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.oaid.IdsBean;
import com.oaid.IdsHelper;
import com.plugin.core.PluginMultiSdkManager;
import com.sdk.net.HttpRequestCallBack;
import com.sdk.net.HttpUtil;
import com.belvazo.msdk.DecodeUtils;
import com.belvazo.msdk.SDKDataUtils;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.PurchaseReportBean;
import com.belvazo.msdk.api.RegisterReportBean;
import com.belvazo.msdk.api.SQReportInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KSReporter implements SQReportInterface {
    /**
     * Last OAID delivered by the IdsHelper callback; it is null until that callback fires, and the
     * proxy returns whatever it holds when asked.
     */
    private String mOaid;
    /**
     * Reread from SDKDataUtils on every purchase check; it chooses the test shortcut and supplies
     * the cid.
     */
    private String refer;
    private Context context;
    /**
     * Overwritten by every successful pay-check reply and read only right after being set there.
     */
    private boolean isUploadPayData = true;
    private final String SQ_PREFS = "sq_prefs";
    private final String USERID = "userid";

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void afterPermission(Context context) {
        BelvaZoCore.sendLog("sdk激活");
        this.context = context;

        // mOaid is set only inside this callback, so whether it is filled before initKS below
        // depends on when IdsHelper invokes it.
        IdsHelper idsHelper = new IdsHelper();

        idsHelper.getId(context.getApplicationContext(), new IdsHelper.CallBack() {

            @Override
            public void OnOAIDAvalid(IdsBean idsBean) {
                String oaid = idsBean.getOaid();
                BelvaZoCore.sendLog("获取到了oaid：" + oaid);
                BelvaZoCore.sendLog("sq获取到的：" + SDKDataUtils.getDev(KSReporter.this.context));
                // An empty or null OAID is not sent to the backend, but is still stored in mOaid
                // below.
                if (!TextUtils.isEmpty(oaid)) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("oaid", oaid);
                        BelvaZoCore.sendLog("上报oaid给37");
                        BelvaZoCore.getInstance().reportMDev(jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mOaid = oaid;
            }
        });
        // Order matters: backend activation log, then TurboAgent init, then onAppActive, so the
        // agent is initialised before it gets the activation event.
        SQAdEventManager.getInstance(context.getApplicationContext()).uploadActiveLog();

        initKS();
        BelvaZoCore.sendLog("上报快手激活事件");
        TurboAgent.onAppActive();
    }

    @Override
    public void eventRegister(RegisterReportBean registerBean) {
        boolean isRegisterSuccess = registerBean.isSuccess();
        BelvaZoCore.sendLog("isRegisterSuccess: " + isRegisterSuccess + "  registerType");
        // Only successful registrations reach the backend; its reply then decides whether
        // TurboAgent.onRegister is called.
        if (isRegisterSuccess) {
            SQAdEventManager.getInstance(context.getApplicationContext()).uploadRegisterLog();
        }

    }

    @Override
    public void eventPurchase(PurchaseReportBean purchaseBean) {
        checkUploadPayEvent(purchaseBean);
    }

    /**
     * 获取控制参数，是否回传支付信息
     */
    private void checkUploadPayEvent(PurchaseReportBean purchaseBean) {
        // Any exception while building the request, such as a null context, is caught and logged
        // at the bottom; JSON errors in the reply are handled inside the callback.
        try {
            BelvaZoCore.sendLog("上报支付信息给37");
            Map<String, String> requestParams = new HashMap<String, String>();
            final String userid = getUserid(context);
            final String gid = SDKDataUtils.getGID(context);
            final String pid = SDKDataUtils.getPID(context);
            refer = SDKDataUtils.getRefer(context);
            final String dev = SDKDataUtils.getDev(context);
            final String imei = SDKDataUtils.getIMEI(context);

            // Refers beginning with "sy" skip the backend entirely: for refer "sy_demo" a fixed
            // amount of 1.0 goes to TurboAgent and no request is made.
            if (refer != null && refer.startsWith("sy")) {

                BelvaZoCore.sendLog("测试包 直接传给快手 refer is startwith sy  -->" + refer);
                BelvaZoCore.sendLog("回传支付信息给快手");
                TurboAgent.onPay(1.0);

                return;
            }

            // cid is the third underscore-separated part when refer has at least three parts, else
            // "0": "a_b_77" gives "77", "a_b" gives "0", and a null refer also gives "0".
            final String cid = refer != null && refer.split("_").length > 2 ? refer.split("_")[2] : "0";
            // Milliseconds divided by 1000 with integer division, so 1234567 ms becomes "1234".
            final String time = System.currentTimeMillis() / 1000 + "";
            final String amount = purchaseBean.getPrice() + "";
            final String is_success = purchaseBean.isSuccess() ? "1" : "0";
            final String moid = purchaseBean.getOrderId();
            final String key = "YOUR_SIGN_KEY";

            // Sign input joins name=value pairs in alphabetical name order with no separators and
            // appends the key; amount 6.0 and cid 77 give a string starting
            // "amount=6.0cid=77dev=". Reordering or renaming any field changes the digest.
            final String str = "amount=" + amount + "cid=" + cid
                    + "dev=" + dev + "gid=" + gid + "imei=" + imei + "is_success=" + is_success
                    + "moid=" + moid + "pid=" + pid + "refer=" + refer + "time=" + time + "uid=" + userid + key;
            final String sign = DecodeUtils.Md5(str);

            // the signing key is left out of the log
            BelvaZoCore.sendLog("KSAPPLOG before signed: " + str.substring(0, str.length() - key.length()));
            BelvaZoCore.sendLog("KSAPPLOG after signed: " + sign);

            // The request carries every signed field plus the sign; the key itself is never sent.
            requestParams.put("gid", gid);
            requestParams.put("pid", pid);
            requestParams.put("refer", refer);
            requestParams.put("uid", userid);
            requestParams.put("cid", cid);
            requestParams.put("sign", sign);
            requestParams.put("time", time);
            requestParams.put("amount", amount);
            requestParams.put("is_success", is_success);
            requestParams.put("imei", imei);
            requestParams.put("dev", dev);
            requestParams.put("moid", moid);

            String host = PluginMultiSdkManager.getInstance().getHost();
            // The endpoint host comes from PluginMultiSdkManager at call time.
            final String payCheckUrl = "http://atj-api." + host + "/kuaishou/payCallbackCheck";
            BelvaZoCore.sendLog("request: > " + payCheckUrl + "\n    " + requestParams.toString());
            HttpUtil.getInstance(context).get(payCheckUrl, requestParams, new HttpRequestCallBack() {

                @Override
                public void onRequestSuccess(String result) {
                    try {

                        BelvaZoCore.sendLog("response: > " + payCheckUrl + "\n   " + DecodeUtils.encodingtoStr(result));
                        JSONObject resultObject = new JSONObject(result);
                        // A missing "state" or a non-JSON reply throws JSONException and is logged
                        // below; absent is_callback and amount read as 0 and NaN through optInt
                        // and optDouble.
                        int state = resultObject.getInt("state");
                        if (state == 1) {
                            JSONObject dataObject = resultObject.getJSONObject("data");
                            int is_callback = dataObject.optInt("is_callback");
                            double dataAmount = dataObject.optDouble("amount");
                            // Only is_callback 1 forwards the payment, and the amount sent is the
                            // server's data.amount, not the price in purchaseBean.
                            isUploadPayData = is_callback == 1;
                            BelvaZoCore.sendLog("要回传支付信息给快手吗？ " + (isUploadPayData ? "要" : "不要"));
                            if (isUploadPayData) {
                                BelvaZoCore.sendLog("回传支付信息给快手,金额：" + dataAmount);
                                TurboAgent.onPay(dataAmount);
                            }

                        } else {
                            BelvaZoCore.sendLog("请求失败！state != 1");
                        }
                    } catch (JSONException e) {
                        BelvaZoCore.sendLog("解析数据失败");
                        e.printStackTrace();
                    }
                }


                @Override
                public void onRequestError(String errorMsg) {
                    BelvaZoCore.sendLog("请求失败！ errorMsg = " + errorMsg);
                }

            });
        } catch (Exception e) {
            BelvaZoCore.sendLog("请求控制参数出错！");
            e.printStackTrace();
        }
    }

    /**
     * Reads appId, channel and appName from manifest meta-data and strips fixed prefixes
     * ("APPID_123" becomes "123"); a missing key or missing meta-data throws inside the try, so
     * TurboAgent is not initialised and the flag stays unset.
     */
    private void initKS() {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String appId = appInfo.metaData.getString("appId").replace("APPID_", "");
            String channel = appInfo.metaData.getString("channel").replace("CHANNEL_", "");
            String appName = appInfo.metaData.getString("appName").replace("APPNAME_", "");
            BelvaZoCore.sendLog("appId: " + appId + ", channel: " + channel + ", appName: " + appName);
            TurboAgent.init(TurboConfig.TurboConfigBuilder.create(context)
                    .setAppId(appId)
                    .setAppName(appName)
                    .setAppChannel(channel)
                    .setOAIDProxy(new OAIDProxy() {
                        @Override
                        public String getOAID() {
                            BelvaZoCore.sendLog("快手初始化：传oaid：" + mOaid);
                            return mOaid;
                        }
                    })
                    .setEnableDebug(true)
                    .build());
            // Reached only if TurboAgent.init returned without throwing.
            KSInitManager.getInstance().setKSInit(true);
            // The context must be an Activity here; otherwise the cast throws and is caught below,
            // after the init flag has already been set.
            TurboAgent.onPageResume((Activity)context);
            BelvaZoCore.sendLog("上报游戏时长到快手 initKS ");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取已登录的用户id
     */
    public String getUserid(Context context) {
        // Returns "" when no user id is stored, and that empty string goes into both the sign and
        // the request.
        SharedPreferences sp = context.getSharedPreferences(SQ_PREFS, Context.MODE_PRIVATE);
        return sp.getString(USERID, "");
    }

}
