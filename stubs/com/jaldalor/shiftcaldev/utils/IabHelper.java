/*
 * A plain stand-in for the store's billing service that always answers unpaid: setup succeeds,
 * the inventory holds no purchase, and a purchase flow ends in a failure with no Purchase. The
 * listeners are called at once, on the caller's (main) thread.
 */
package com.jaldalor.shiftcaldev.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    /** Response code for "billing is not available". */
    static final int BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Billing set up"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "Purchases checked"), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE,
                "Billing is not available here, " + sku + " was not paid for"), null);
    }

    /**
     * No purchase screen is ever started, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
