/* Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store here, so nothing is ever paid. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
