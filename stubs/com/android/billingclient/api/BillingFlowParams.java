/* Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store here, so nothing is ever paid. */
package com.android.billingclient.api;

/**
 * The flow's parameters: the stand-in ends every flow unpaid, whatever sku it names.
 */
public final class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            // The SkuDetails is dropped, where Play's builder keeps it.
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
