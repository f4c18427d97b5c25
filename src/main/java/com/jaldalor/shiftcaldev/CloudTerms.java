/*
 * Shows the cloud terms and reports the user's choice to the activity that started it: accepting
 * finishes with RESULT_OK and declining finishes with RESULT_CANCELED.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

public class CloudTerms extends Activity implements View.OnClickListener {
    Button accept;
    Button decline;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cloud_terms_layout);

        accept = (Button) findViewById(R.id.cloudTermsAccept);
        accept.setOnClickListener(this);
        decline = (Button) findViewById(R.id.cloudTermsDecline);
        decline.setOnClickListener(this);
    }

    /**
     * Leaving with the back button also gives RESULT_CANCELED, the activity default, which the
     * caller treats like a decline.
     */
    @Override
    public void onClick(View v) {
        if(v==decline) {
            setResult(RESULT_CANCELED);
            finish();
        }
        if(v==accept) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
