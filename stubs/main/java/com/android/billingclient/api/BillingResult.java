/*
 * Stand-in for Google Play Billing, part of stubs/: the store app's billing service does not
 * exist off a device. Only the members that SubscriptionManager and SubscriptionActivity call.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
