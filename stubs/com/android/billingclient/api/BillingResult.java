/*
 * Stand-in for Google Play Billing, which no registry serves here: only the members the app
 * calls, answering as a store in which nothing is owned and nothing is offered for sale.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
