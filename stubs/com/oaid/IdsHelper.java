package com.oaid;

import android.content.Context;
import android.provider.Settings;

/** Stand-in for the OAID helper: the device's ANDROID_ID stands for its advertising id. */
public class IdsHelper {

    public interface CallBack {
        void OnOAIDAvalid(IdsBean idsBean);
    }

    /** The real helper loads its library here; the stand-in needs nothing. */
    public static void attachBaseContext(Context base) {
    }

    public void getId(Context context, CallBack callBack) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        callBack.OnOAIDAvalid(new IdsBean(id));
    }
}
