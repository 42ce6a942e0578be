// Stand-in for the store's billing service (always answers unpaid): a bought product.
package org.linphone.purchaseLibs;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
