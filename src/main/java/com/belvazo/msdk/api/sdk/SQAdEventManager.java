/*
 * Sends activation, registration and next-day-stay events to backend endpoints, each as a GET with
 * an MD5 sign built from device, game and refer values. Activation only logs the reply;
 * registration and next-stay replies are parsed and, when state is 1 and data.is_callback is 1,
 * the matching TurboAgent event fires. All three read their values through SDKDataUtils with the
 * context kept by the singleton, and read the user id from the same "sq_prefs" store KSReporter
 * uses.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.kwai.monitor.log.TurboAgent;
import com.plugin.core.PluginMultiSdkManager;
import com.sdk.net.HttpRequestCallBack;
import com.sdk.net.HttpUtil;
import com.belvazo.msdk.DecodeUtils;
import com.belvazo.msdk.SDKDataUtils;
import com.belvazo.msdk.BelvaZoCore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SQAdEventManager {


    /**
     * Same preferences file and key as KSReporter, so both read the same stored user id.
     */
    private final String SQ_PREFS = "sq_prefs";
    private final String USERID = "userid";


    private Context mContext;

    /**
     * Created on the first getInstance call; only the first context passed is kept, and later
     * arguments are ignored.
     */
    private static SQAdEventManager sInstance;

    public static SQAdEventManager getInstance(Context context){
        if (sInstance == null ){
            sInstance = new SQAdEventManager(context);
        }
        return sInstance;
    }
    private SQAdEventManager(Context context) {
        this.mContext = context;
    }


    /**
     * 上传激活事件
     */
    public void uploadActiveLog() {
        BelvaZoCore.sendLog("上传激活事件到后端");
        String host = PluginMultiSdkManager.getInstance().getHost();
        final String url = "http://atj-api." + host + "/kuaishou/activeCallback";

        String imei = SDKDataUtils.getIMEI(mContext);
        String gid = SDKDataUtils.getGID(mContext);
        String pid = SDKDataUtils.getPID(mContext);
        String refer = SDKDataUtils.getRefer(mContext);
        // refer must be non-null since split is called on it directly; cid is the third part only
        // when there are at least four parts: "a_b_77_x" gives "77", "a_b_77" gives "0".
        String[] split = refer.split("_");
        String cid = split.length<4?"0":split[2];
        String dev = SDKDataUtils.getDev(mContext);
        // Seconds since the epoch by integer division of the millisecond clock.
        String time = System.currentTimeMillis() / 1000 + "";
        String key = "YOUR_SIGN_KEY";

        // Alphabetical name=value pairs with no separators, then the key; activation has no uid,
        // so with cid 0 the input starts "cid=0dev=".
        String str = "cid=" + cid
                + "dev=" + dev
                + "gid=" + gid
                + "imei=" + imei
                + "pid=" + pid
                + "refer=" + refer
                + "time=" + time
                + key;

        String sign = DecodeUtils.Md5(str);

        // Every signed field plus the sign; the key is left out of the request.
        Map<String, String> params = new HashMap<>();
        params.put("imei", imei);
        params.put("gid", gid);
        params.put("pid", pid);
        params.put("cid", cid);
        params.put("refer", refer);
        params.put("dev", dev);
        params.put("time", time);
        params.put("sign", sign);
        // The reply is only logged; no TurboAgent event is fired from here, since KSReporter calls
        // onAppActive itself.
        HttpUtil.getInstance(mContext).get(url, params, new HttpRequestCallBack() {

            @Override
            public void onRequestSuccess(String result) {
                super.onRequestSuccess(result);
                BelvaZoCore.sendLog("response: > " + url + "\n   " +DecodeUtils.encodingtoStr(result));
            }

            @Override
            public void onRequestError(String errorMsg) {
                super.onRequestError(errorMsg);
                BelvaZoCore.sendLog("请求失败！ errorNo = " + errorMsg);
            }
        });
    }

    /**
     * 上报注册事件到后台
     */
    public void uploadRegisterLog() {
        BelvaZoCore.sendLog("上传注册事件到后端");
        String host = PluginMultiSdkManager.getInstance().getHost();
        // Same host rule as activation; only the path differs.
        final String url = "http://atj-api." + host + "/kuaishou/rlogsCallbackCheck";

        String imei = SDKDataUtils.getIMEI(mContext);
        String gid = SDKDataUtils.getGID(mContext);
        String pid = SDKDataUtils.getPID(mContext);
        String refer = SDKDataUtils.getRefer(mContext);
        // "" when no user id is stored, so the sign input then contains "uid=" followed directly
        // by the key.
        String userid = getUserid(mContext);
        String[] split = refer.split("_");
        // Same four-part rule as activation: cid is "0" unless refer splits into at least four
        // parts.
        String cid = split.length<4?"0":split[2];
        String dev = SDKDataUtils.getDev(mContext);
        String time = System.currentTimeMillis() / 1000 + "";
        String key = "YOUR_SIGN_KEY";

        // Same order as activation with uid added last before the key.
        String str = "cid=" + cid
                + "dev=" + dev
                + "gid=" + gid
                + "imei=" + imei
                + "pid=" + pid
                + "refer=" + refer
                + "time=" + time
                + "uid=" + userid
                + key;

        String sign = DecodeUtils.Md5(str);

        Map<String, String> params = new HashMap<>();
        // The user id is read from preferences a second time here; it matches the signed value
        // unless the stored id changes between the two reads.
        params.put("uid", getUserid(mContext));
        params.put("imei", imei);
        params.put("gid", gid);
        params.put("pid", pid);
        params.put("cid", cid);
        params.put("refer", refer);
        params.put("dev", dev);
        params.put("time", time);
        params.put("sign", sign);
        BelvaZoCore.sendLog("request: " + url + ", " + params.toString());
        HttpUtil.getInstance(mContext).get(url, params, new HttpRequestCallBack() {

            @Override
            public void onRequestSuccess(String result) {
                super.onRequestSuccess(result);
                try {
                    BelvaZoCore.sendLog("response: > " + url + "\n   " +DecodeUtils.encodingtoStr(result));
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing "state" or non-JSON reply throws and is logged below; a missing
                    // data.is_callback reads as 0, so no event is sent.
                    int state = jsonObject.getInt("state");
                    if (state == 1) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        int is_callback = dataObject.optInt("is_callback");
                        final boolean isUploadRegister = (is_callback == 1);

                        BelvaZoCore.sendLog("是否要上报注册事件给快手？" + (isUploadRegister ? "要" : "不要"));
                        if (isUploadRegister) {
                            BelvaZoCore.sendLog("上报注册事件给快手");
                            // Fires only for state 1 and is_callback 1; other outcomes are logged
                            // and not retried.
                            TurboAgent.onRegister();
                        }

                    } else {
                        BelvaZoCore.sendLog("请求失败！state != 1");
                    }
                } catch (Exception e) {
                    BelvaZoCore.sendLog("解析数据失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(String errorMsg) {
                super.onRequestError(errorMsg);
                BelvaZoCore.sendLog("请求失败！ errorNo = " + errorMsg);
            }
        });
    }

    /**
     * 上报次留事件到后台
     */
    public void uploadNextStayLog() {
        BelvaZoCore.sendLog("上传次留事件到后端");
        String host = PluginMultiSdkManager.getInstance().getHost();
        // Same request shape and signing as registration, but a different endpoint, and a positive
        // reply fires TurboAgent.onNextDayStay.
        final String url = "http://atj-api." + host + "/kuaishou/nextStayCallbackCheck";

        String imei = SDKDataUtils.getIMEI(mContext);
        String gid = SDKDataUtils.getGID(mContext);
        String pid = SDKDataUtils.getPID(mContext);
        String refer = SDKDataUtils.getRefer(mContext);
        String userid = getUserid(mContext);
        String[] split = refer.split("_");
        String cid = split.length<4?"0":split[2];

        String dev = SDKDataUtils.getDev(mContext);
        String time = System.currentTimeMillis() / 1000 + "";
        String key = "YOUR_SIGN_KEY";

        // Signed fields and their order are identical to registration, uid included.
        String str = "cid=" + cid
                + "dev=" + dev
                + "gid=" + gid
                + "imei=" + imei
                + "pid=" + pid
                + "refer=" + refer
                + "time=" + time
                + "uid=" + userid
                + key;

        String sign = DecodeUtils.Md5(str);

        Map<String, String> params = new HashMap<>();
        params.put("uid", getUserid(mContext));
        params.put("imei", imei);
        params.put("gid", gid);
        params.put("pid", pid);
        params.put("cid", cid);
        params.put("refer", refer);
        params.put("dev", dev);
        params.put("time", time);
        params.put("sign", sign);
        BelvaZoCore.sendLog("request: " + url + ", " + params.toString());
        HttpUtil.getInstance(mContext).get(url, params, new HttpRequestCallBack() {

            @Override
            public void onRequestSuccess(String result) {
                super.onRequestSuccess(result);
                try {
                    BelvaZoCore.sendLog("response: > " + url + "\n   " +DecodeUtils.encodingtoStr(result));
                    JSONObject jsonObject = new JSONObject(result);
                    // As in registration, a missing state or invalid JSON ends in the catch below
                    // without any TurboAgent call.
                    int state = jsonObject.getInt("state");
                    if (state == 1) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        int is_callback = dataObject.optInt("is_callback");
                        final boolean isUploadNextStay = (is_callback == 1);

                        BelvaZoCore.sendLog("是否要上报次留事件给快手？" + (isUploadNextStay ? "要" : "不要"));
                        if (isUploadNextStay) {
                            BelvaZoCore.sendLog("上报次留事件给快手");
                            // Reported only when the server returns state 1 and sets is_callback
                            // to 1.
                            TurboAgent.onNextDayStay();
                        }

                    } else {
                        BelvaZoCore.sendLog("请求失败！state != 1");
                    }
                } catch (Exception e) {
                    BelvaZoCore.sendLog("解析数据失败");
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(String errorMsg) {
                super.onRequestError(errorMsg);
                BelvaZoCore.sendLog("请求失败！ errorNo = " + errorMsg);
            }
        });
    }


    /**
     * 获取已登录的用户id
     */
    public String getUserid(Context context) {
        // Reads "userid" from "sq_prefs" and returns "" when nothing is stored.
        SharedPreferences sp = context.getSharedPreferences(SQ_PREFS, Context.MODE_PRIVATE);
        return sp.getString(USERID, "");
    }

}
