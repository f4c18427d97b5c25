/*
 * Offers the cloud upgrade for the signed-in account (the "currentUser" extra) through the
 * billing helper, as ProFeaturesActivity does, and shows what billing answers. The close button
 * finishes.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldalor.shiftcaldev.utils.IabHelper;
import com.jaldalor.shiftcaldev.utils.IabResult;
import com.jaldalor.shiftcaldev.utils.Inventory;
import com.jaldalor.shiftcaldev.utils.Purchase;

public class CloudUpgradeActivity extends Activity implements View.OnClickListener {

    static final String SKU_CLOUD_UPGRADE = "cloud_upgrade";

    Button purchaseButton;
    Button close;
    TextView textView;
    IabHelper mHelper;
    String currentUser;

    final int requestCodePurchase = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_upgrade);

        textView = (TextView) findViewById(R.id.cloudUpgradeText);
        purchaseButton = (Button) findViewById(R.id.cloudUpgradePurchase);
        purchaseButton.setOnClickListener(this);
        close = (Button) findViewById(R.id.cloudUpgradeClose);
        close.setOnClickListener(this);

        currentUser = getIntent().getStringExtra("currentUser");
        textView.setText("Upgrade the Cloud Account " + currentUser);
    }

    @Override
    public void onClick(View v) {
        if (v == close) {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
            finish();
        }

        if (v == purchaseButton) {
            if (mHelper == null) {
                setUpBilling();
            } else {
                checkPurchases();
            }
        }
    }

    private void setUpBilling() {
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    textView.setText(result.getMessage());
                    mHelper = null;
                } else {
                    checkPurchases();
                }
            }
        });
    }

    private void checkPurchases() {
        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess() && inv.hasPurchase(SKU_CLOUD_UPGRADE)) {
                    textView.setText("Cloud Account " + currentUser + " is upgraded");
                } else {
                    mHelper.launchPurchaseFlow(CloudUpgradeActivity.this, SKU_CLOUD_UPGRADE,
                            requestCodePurchase, mPurchaseFinishedListener);
                }
            }
        });
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                textView.setText("Not upgraded: " + result.getMessage());
            } else if (info.getSku().equals(SKU_CLOUD_UPGRADE)) {
                textView.setText("Cloud Account " + currentUser + " is upgraded");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (requestCode == requestCodePurchase && mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
