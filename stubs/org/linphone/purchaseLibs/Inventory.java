// Stand-in for the store's billing service (always answers unpaid): the store's products, here none owned and none priced.
package org.linphone.purchaseLibs;

public class Inventory {
    public boolean hasPurchase(String sku) {
        // Always false, whatever the store holds.
        return false;
    }

    /** The product's price as the store shows it, or null when the store gives none. */
    public String getPrice(String sku) {
        return null;
    }
}
