package com.belvazo.msdk.api;

import android.content.Context;

/** Stand-in for the BelvaZo SDK's reporter interface, which an ad plug-in implements. */
public interface SQReportInterface {

    void init(Context context);

    void afterPermission(Context context);

    void eventRegister(RegisterReportBean registerBean);

    void eventPurchase(PurchaseReportBean purchaseBean);
}
