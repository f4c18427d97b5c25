/*
 * Gates entry to the app in a fixed chain: the stored terms version must be current, write access
 * to external storage must be granted, and the trial period must not have ended before
 * MainActivity is launched. onCreate either goes straight to continueStart or shows the terms
 * screen, whose accept button records the version first. Each stage calls the next one. The
 * permission stage may pause for the system dialog and resumes through onRequestPermissionsResult.
 * A denial, a decline or an expired trial finishes the activity instead.
 */
package com.jaldalor.shiftcaldev;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jaldalor.shiftcaldev.utils.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class StartActivity extends Activity implements View.OnClickListener {

    /**
     * Terms version the user must have accepted. Acceptance stores it under "terms", so raising
     * this number makes every earlier acceptance fall short and the terms screen appears again.
     */
    final int CURRENT_TERMS = 5;
    final int TRIAL_EXPIRE_YEAR = 2018;
    /**
     * Calendar months count from zero, so the named constant keeps the month right when the expiry
     * calendar is built.
     */
    final int TRIAL_EXPIRE_MONTH = Calendar.APRIL;
    final int TRIAL_EXPIRE_DATE = 30;
    Button begin;
    Button decline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Utils.setOrientation(this)) {
        }

        // The terms check runs before any layout is set, so a returning user never sees the start
        // layout.
        boolean termsAgreed = termsAgreed();

        if (termsAgreed) {
            continueStart();
        } else {
            setContentView(R.layout.start_layout);
            begin = (Button) findViewById(R.id.begin);
            begin.setOnClickListener(this);
            decline = (Button) findViewById(R.id.beginDecline);
            decline.setOnClickListener(this);
        }
    }

    // Check the external storage permission, requesting it if not yet granted
    private void checkPermissionGranted() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            checkDate();
        } else {
            setContentView(R.layout.permissions_layout);
            // Request code 100 must match the case in onRequestPermissionsResult. The permissions
            // layout stays on screen while the system dialog is open.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // the same as a denial, closing the app.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkDate();
                } else {
                    Toast.makeText(this, "This App requires Storage Permission to function correctly",
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    private boolean termsAgreed() {
        SharedPreferences prefs = getSharedPreferences("shiftCalSettings",
                Context.MODE_PRIVATE);
        int prefTerms = prefs.getInt("terms", 0);

        // A missing preference reads as 0, which is below CURRENT_TERMS, so a first run shows the
        // terms. A value stored for older terms, such as 4, also fails.
        if (prefTerms >= CURRENT_TERMS) {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        if (v == begin) {
            SharedPreferences prefs = getSharedPreferences("shiftCalSettings",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("terms", CURRENT_TERMS);
            // commit writes synchronously, so the acceptance is stored before the permission and
            // trial checks run.
            editor.commit();
            continueStart();
        }

        if (v == decline) {
            finish();
        }
    }

    private void continueStart() {
        checkPermissionGranted();
    }

    // Start the app while the trial is running, otherwise show the expiry alert
    private void checkDate() {

        GregorianCalendar currentCal = new GregorianCalendar();
        // This calendar is midnight at the start of the expiry day, so the app runs up to the end
        // of the day before it. The current calendar includes the time of day.
        GregorianCalendar trialCalExpire = new GregorianCalendar(TRIAL_EXPIRE_YEAR, TRIAL_EXPIRE_MONTH, TRIAL_EXPIRE_DATE);

        if (currentCal.before(trialCalExpire)) {
            startMain();
        } else {
            createAlert();
        }
    }

    private void createRateAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setCancelable(false);
        builder.setTitle("Enjoying Shift Work Calendar?");
        builder.setMessage("Please rate this app");
        builder.setNegativeButton("No Thanks", null);
        builder.setNeutralButton("Not Now", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }

        });

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String url = "https://play.google.com/store/apps/details?id=com.jaldalor.shiftcaldev";
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                });
        builder.show();
    }

    private void createAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        // Not cancelable, so back or an outside touch cannot dismiss the alert. The user must pick
        // one of the two buttons, and both of them finish the activity.
        builder.setCancelable(false);
        builder.setTitle("Trial Expired");
        builder.setMessage("This Trial Version has Expired.\nUpdate to the latest version to continue.");
        builder.setNegativeButton("Close App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setPositiveButton("Update",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = "https://play.google.com/store/apps/details?id=com.jaldalor.shiftcal";
                        // Opens the full app's store page in whatever handles the view intent,
                        // then finishes so the expired screen does not stay behind it.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        finish();
                    }
                });

        builder.show();
    }

    private void startMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task makes MainActivity the root, so back from it leaves the app instead of
        // returning here. The finish call below ends this activity as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
