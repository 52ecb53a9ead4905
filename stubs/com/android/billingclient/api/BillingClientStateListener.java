/* Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store here, so nothing is ever paid. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
