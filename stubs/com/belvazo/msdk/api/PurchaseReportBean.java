/*
 * Holds an order id, an integer price and a success flag, each set once.
 */
package com.belvazo.msdk.api;

/** Stand-in for the BelvaZo SDK's purchase report. */
public class PurchaseReportBean {

    private final String orderId;
    private final int price;
    private final boolean success;

    public PurchaseReportBean(String orderId, int price, boolean success) {
        this.orderId = orderId;
        this.price = price;
        this.success = success;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPrice() {
        return price;
    }

    public boolean isSuccess() {
        return success;
    }
}
