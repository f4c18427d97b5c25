/*
 * Lets a developer set six test flags: simulated cloud upload and download failures, local load
 * and save failures, live ads and pro features. It starts from the flags passed in the Intent and
 * returns all six under the same keys when accepted.
 */
package com.jaldalor.shiftcaldev;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;

public class DevOptions extends Activity implements View.OnClickListener {

    ImageButton accept;
    Switch uploadFailed;
    Switch downloadFailed;
    Switch loadFailed;
    Switch saveFailed;
    Switch liveAds;
    Switch proFeatures;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_options);
        accept = (ImageButton) findViewById(R.id.devAccept);
        accept.setOnClickListener(this);

        uploadFailed = (Switch) findViewById(R.id.devCloudUploadFail);
        downloadFailed = (Switch) findViewById(R.id.devCloudDownloadFail);
        loadFailed = (Switch) findViewById(R.id.devLocalLoadFail);
        saveFailed = (Switch) findViewById(R.id.devLocalSaveFail);
        liveAds = (Switch) findViewById(R.id.devLiveAds);
        proFeatures = (Switch) findViewById(R.id.devProFeatures);

        Intent i = getIntent();
        // Any key the caller omits starts unchecked.
        uploadFailed.setChecked(i.getBooleanExtra("devCloudUploadFail", false));
        downloadFailed.setChecked(i.getBooleanExtra("devCloudDownloadFail", false));
        loadFailed.setChecked(i.getBooleanExtra("devLocalLoadFail", false));
        saveFailed.setChecked(i.getBooleanExtra("devLocalSaveFail", false));
        liveAds.setChecked(i.getBooleanExtra("devLiveAds", false));
        proFeatures.setChecked(i.getBooleanExtra("devProFeatures", false));
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        i.putExtra("devCloudDownloadFail", downloadFailed.isChecked());
        i.putExtra("devCloudUploadFail", uploadFailed.isChecked());
        i.putExtra("devLocalLoadFail", loadFailed.isChecked());
        i.putExtra("devLocalSaveFail", saveFailed.isChecked());
        i.putExtra("devLiveAds", liveAds.isChecked());
        i.putExtra("devProFeatures", proFeatures.isChecked());
        setResult(RESULT_OK, i);
        finish();
    }
}
