// Stand-in for the store's billing service that always answers unpaid: setup succeeds, nothing is owned or priced, a purchase fails (unless a test calls setPaidForTest).
package org.linphone.purchaseLibs;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
    private static boolean paid;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    /** Only tests call this: from then on a purchase flow ends bought. */
    public static void setPaidForTest(boolean answerPaid) {
        paid = answerPaid;
    }

    public IabHelper(Context context) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Answers at once on the caller's thread; the store's helper binds its billing service and
        // answers later.
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), new Inventory());
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Answers at once, not through the purchase activity's result.
        if (paid) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing unavailable"), null);
        }
    }
}
