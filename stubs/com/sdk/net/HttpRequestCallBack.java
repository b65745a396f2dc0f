package com.sdk.net;

/** Stand-in for the SDK's HTTP callback; both answers are called on the main thread. */
public class HttpRequestCallBack {

    public void onRequestSuccess(String result) {
    }

    public void onRequestError(String errorMsg) {
    }
}
