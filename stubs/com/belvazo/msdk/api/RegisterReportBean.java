package com.belvazo.msdk.api;

/** Stand-in for the BelvaZo SDK's registration report. */
public class RegisterReportBean {

    private final boolean success;

    public RegisterReportBean(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
