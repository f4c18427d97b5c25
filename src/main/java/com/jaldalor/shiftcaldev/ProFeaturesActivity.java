/*
 * Shows the pro-features screen and reports an unlock to its caller as RESULT_OK with the boolean
 * extra proFeatures. The purchase button opens a confirmation dialog whose Unlock button calls
 * unlockProFeatures directly. A billing path is laid out as a chain of callbacks. setUpBilling
 * starts the IabHelper, setupComplete queries the inventory, and an owned item unlocks while a
 * missing one launches the purchase flow. Its result returns through onActivityResult to
 * mPurchaseFinishedListener. mHelper is shared by these steps and is disposed on cancel.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.utils.IabHelper;
import com.jaldalor.shiftcaldev.utils.IabResult;
import com.jaldalor.shiftcaldev.utils.Inventory;
import com.jaldalor.shiftcaldev.utils.Purchase;

public class ProFeaturesActivity extends Activity implements View.OnClickListener {


    ImageButton cancel;
    Button purchaseButton;
    IabHelper mHelper;
    TextView textView;
    ProgressBar progress;

    final int requestCodePurchase = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_features_layout);
        // A touch outside the window does not close the screen, so it ends through cancel, back or
        // an unlock.
        setFinishOnTouchOutside(false);

        progress = (ProgressBar) findViewById(R.id.proFeaturesProgress);
        textView = (TextView) findViewById(R.id.proFeaturesText);

        cancel = (ImageButton) findViewById(R.id.proFeaturesCancel);
        cancel.setOnClickListener(this);
        purchaseButton = (Button) findViewById(R.id.proFeaturesPurchase);
        purchaseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == cancel) {
            // mHelper is non-null only after setUpBilling has run and its setup has not failed; it
            // is disposed before finishing so the helper can release what it holds.
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
            finish();
        }

        if (v == purchaseButton) {
            showAlert();

        }
    }

    private void showAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Unlock Pro Features");
        alert.setMessage("There is normally a fee to unlock Pro Features.\nAs this is a trial version, no fee will be charged for the duration of the trial period.");
        alert.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unlockProFeatures();
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.show();
    }

    private void setUpBilling() {
        progress.setVisibility(View.VISIBLE);
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On failure mHelper is set to null, so a later cancel skips dispose.
                if (!result.isSuccess()) {
                    setMessage(result.getMessage());
                    // Oh noes, there was a problem.
                    mHelper = null;
                } else {
                    setupComplete();
                }
            }
        });
    }

    private void setupComplete() {
        checkPurchases();
    }

    /**
     * Needs a helper whose setup succeeded, so it is reached only from the inventory callback;
     * onActivityResult matches requestCodePurchase to route the result back to the helper.
     */
    private void makePurchase() {
        mHelper.launchPurchaseFlow(this, "remove_ads_2", requestCodePurchase,
                mPurchaseFinishedListener);
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            setMessage("Purchase Finished Listener: " + result.getMessage());
            // A failure with response 7 is still treated as an unlock; any other failure shows a
            // message and leaves the screen open.
            if (result.isFailure()) {
                // 7: item already owned
                if (result.getResponse() == 7) {
                    ProFeaturesActivity.this.unlockProFeatures();
                } else {
                    ProFeaturesActivity.this.setMessage("There was a problem");
                }
            } else {
                // A success unlocks only when the returned SKU is the one that was requested.
                if (info.getSku().equals("remove_ads_2")) {
                    ProFeaturesActivity.this.unlockProFeatures();
                }
            }
        }
    };

    private void checkPurchases() {
        IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener
                = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // A query that finds no purchase and a failed query both go on to the purchase
                // flow.
                if (result.isSuccess()) {
                    if (inv.hasPurchase("remove_ads_2")) {
                        unlockProFeatures();
                    } else {
                        setMessage("Item Not found");
                        makePurchase();
                    }
                } else {
                    setMessage("Failed Query");
                    makePurchase();
                }
            }
        };
        mHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
    }

    /**
     * Every unlock path ends here, with the toast, the proFeatures extra and finish.
     */
    private void unlockProFeatures() {
        Toast.makeText(this, "Unlocking Pro Features...", Toast.LENGTH_SHORT).show();
        Intent i = new Intent();
        i.putExtra("proFeatures", true);
        setResult(RESULT_OK, i);
        finish();
    }

    private void setMessage(String s) {
        // Hides the progress bar shown by setUpBilling, so the message takes its place.
        progress.setVisibility(View.GONE);
        textView.setText(s);
        textView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (requestCode == requestCodePurchase) {
            // handleActivityResult returns false when it does not take the result; the
            // RESPONSE_CODE from the returned data is then shown, or 0 when that extra is absent.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                setMessage("There was a problem: " + responseCode);
            }
        }
    }
}
