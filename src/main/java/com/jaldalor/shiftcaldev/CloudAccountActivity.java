/*
 * Lets the user pick a Google account, checks it against a remote service, and registers or erases
 * it there as needed, then hands the chosen account name back to the caller. Picking an account
 * sets checkingUser and starts CheckUserRegistered. A registered account is adopted at once. An
 * unknown one goes through the terms screen, and accepting the terms starts RegisterUser. Each
 * background task gets an ID token for the account, posts it as one form field, and returns an
 * integer status that onPostExecute turns into UI changes on the main thread. currentUser is saved
 * to preferences and returned only when the done button is pressed.
 */
package com.jaldalor.shiftcaldev;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class CloudAccountActivity extends Activity implements View.OnClickListener {

    Button accountButton;
    Button signOutButton;
    Button eraseCloud;
    Button upgradeCloud;
    ImageButton accept;
    ProgressBar progress;

    /**
     * Kept so the inner task classes can reach the activity's context, since `this` inside them is
     * the task.
     */
    Context context = this;

    /**
     * currentUser is the account confirmed on this screen, and null means signed out. checkingUser
     * is the account just picked and not yet confirmed; it becomes currentUser only through
     * userIsRegistered.
     */
    String currentUser = null;
    String checkingUser = null;

    /**
     * With GoogleAuthUtil, an "audience:server:client_id:" scope asks for an ID token meant for
     * that server client rather than an OAuth access token.
     */
    static final String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";

    final int REQUEST_CODE_PICK_ACCOUNT = 255;
    final int REQUEST_CODE_CLOUD_TERMS = 254;

    /**
     * Statuses returned by the tasks' doInBackground. They must not collide with HTTP status
     * codes, because UnregisterUser returns the raw HTTP code for any non-200 answer and then
     * compares the result against USER_UNREGISTERED.
     */
    final int NO_TOKEN = 0;
    final int NET_FAILED = 1;
    final int NO_ACCOUNT = 2;

    final int USER_NOT_REGISTERED = 10;
    final int USER_REGISTERED = 11;
    final int USER_CREATED = 12;
    final int USER_UNREGISTERED = 13;
    final int CLOUD_PROBLEM = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_account);

        accountButton = (Button) findViewById(R.id.cloudAccountButton);
        accountButton.setOnClickListener(this);
        signOutButton = (Button) findViewById(R.id.cloudAccountSignOutButton);
        signOutButton.setOnClickListener(this);
        eraseCloud = (Button) findViewById(R.id.cloudAccountErase);
        eraseCloud.setOnClickListener(this);
        upgradeCloud = (Button) findViewById(R.id.cloudAccountUpgrade);
        upgradeCloud.setOnClickListener(this);
        accept = (ImageButton) findViewById(R.id.cloudAccountDone);
        accept.setOnClickListener(this);
        progress = (ProgressBar) findViewById(R.id.cloudAccountProgress);

        // The caller may pass the signed-in account. When it does, the screen starts in signed-in
        // state, with sign-out and erase shown and the account name on the button.
        currentUser = getIntent().getStringExtra("currentUser");
        if(currentUser!=null) {
            signOutButton.setVisibility(View.VISIBLE);
            eraseCloud.setVisibility(View.VISIBLE);
            accountButton.setText(currentUser);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picking the account already shown (case-insensitive) does nothing. Any other pick is
        // checked against the server. When currentUser is null, equalsIgnoreCase returns false, so
        // a first sign-in always goes on to the check.
        if(requestCode == REQUEST_CODE_PICK_ACCOUNT && resultCode == RESULT_OK) {
            checkingUser = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if(checkingUser.equalsIgnoreCase(currentUser)) {
                return;
            }
            new CheckUserRegistered().execute();

        }if(requestCode == REQUEST_CODE_CLOUD_TERMS && resultCode ==RESULT_OK) {
            new RegisterUser().execute();
        }
    }


    @Override
    public void onClick(View v) {
        // The ifs are separate, but each compares against a different view, so at most one branch
        // runs per click.
        if(v==eraseCloud){
            showEraseCloudDialog();
        }
        // Sign-out is local only: it clears currentUser and restores the signed-out layout.
        // Nothing is saved until the done button is pressed. UnregisterUser also calls this branch
        // after a successful erase.
        if(v==signOutButton) {
            currentUser = null;
            signOutButton.setVisibility(View.GONE);
            eraseCloud.setVisibility(View.GONE);
            accountButton.setText("Sign In");
        }
        if(v==upgradeCloud) {
            Intent i = new Intent(this, CloudUpgradeActivity.class);
            i.putExtra("currentUser",currentUser);
            startActivity(i);
        }
        // Saves currentUser to preferences; passing null to putString removes the key. The same
        // value is then returned to the caller with RESULT_OK. commit writes synchronously before
        // the activity finishes.
        if(v==accept) {
            SharedPreferences prefs = getSharedPreferences("shiftCalSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currentUser", currentUser);
            editor.commit();

            Intent i = new Intent();
            i.putExtra("currentUser", currentUser);
            setResult(RESULT_OK,i);
            finish();
        }
        if(v==accountButton) {

            // Passing the current account preselects it in the chooser. The false argument lets
            // the chooser return the only Google account on the device without showing a list.
            Account account = null;
            if(currentUser !=null) {
                account = new Account(currentUser, "com.google");
            }
            String[] accountTypes = new String[]{"com.google"};
            Intent intent = AccountPicker.newChooseAccountIntent(account, null,
                    accountTypes, false, null, null, null, null);
            startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);


        }
    }

    /**
     * Only the OK button reaches eraseCloud. Cancel just dismisses the dialog.
     */
    private void showEraseCloudDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.create();
        alert.setTitle("Are you sure?");
        alert.setMessage("This will erase all stored Cloud Calendars and unregister your Cloud Account");
        alert.setNegativeButton(android.R.string.cancel,null);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eraseCloud();
            }
        });
        alert.show();
    }

    private void eraseCloud() {
        Toast.makeText(this,"Unregistering...",Toast.LENGTH_SHORT).show();
        new UnregisterUser().execute();
    }

    /**
     * Promotes the checked account to currentUser and switches the layout to signed-in state. It
     * touches views, so it is called only from onPostExecute on the main thread.
     */
    private void userIsRegistered() {
        currentUser = checkingUser;
        accountButton.setText(currentUser);
        signOutButton.setVisibility(View.VISIBLE);
        eraseCloud.setVisibility(View.VISIBLE);
    }

    private void showTerms() {
        Intent i = new Intent(this, CloudTerms.class);
        startActivityForResult(i,REQUEST_CODE_CLOUD_TERMS);
    }


    /**
     * Returns an ID token for user, or null when user is null or authentication fails. getToken
     * blocks on the network and must not run on the main thread, so this is called only from
     * doInBackground. For a recoverable error such as needed consent, it launches the recovery
     * screen with request code 99 and still returns null. onActivityResult has no branch for 99,
     * so the caller reports a token failure and the user must pick the account again. Network
     * errors propagate as IOException.
     */
    protected String fetchToken(String user) throws IOException {
        String token = null;
        if(user!=null) {
            try {
                Account account = new Account(user, "com.google");
                token = GoogleAuthUtil.getToken(
                        context,
                        account,
                        scope);
            } catch (UserRecoverableAuthException userRecoverableException) {
                Intent intent = userRecoverableException.getIntent();
                startActivityForResult(intent, 99);
            } catch (GoogleAuthException fatalException) {
            }
        }
        return token;
    }


    /**
     * True when a network is connected or connecting. The server may still be unreachable, so the
     * later request can still fail with IOException.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Checks in the background whether checkingUser is registered. A 200 answer yields
     * USER_REGISTERED and a 401 yields USER_NOT_REGISTERED. Other outcomes give NO_ACCOUNT,
     * NET_FAILED or NO_TOKEN. onPostExecute adopts the account, shows the terms, or shows a
     * generic toast.
     */
    public class CheckUserRegistered extends AsyncTask<Void, Void, Integer> {

        String mResponse = "There was a problem";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(checkingUser ==null) {
                mResponse = "No Account Selected";
                return NO_ACCOUNT;
            }
            if(!isNetworkAvailable()) {
                mResponse = "No Network";
                return NET_FAILED;
            }
            String token;
            try {
                token = fetchToken(checkingUser);
                if(token==null)
                    return NO_TOKEN;
            } catch (IOException e) {
                return NO_TOKEN;
            }


            HttpsURLConnection conn = null;
            try {
                URL url =new URL("https://cloud.example/checkuserregistration");

                conn = (HttpsURLConnection) url.openConnection();
                // Wait up to 10 s to connect and 11 s for each read.
                conn.setReadTimeout( 11000 /*milliseconds*/ );
                conn.setConnectTimeout( 10000 /* milliseconds */ );
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The request body becomes "token=" followed by the URL-encoded token, for example
                // a "+" in the token is sent as "%2B".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token", token);

                String query = builder.build().getEncodedQuery();


                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();


                // getResponseCode sends the request and reads the status. A 401 is handled before
                // reading the body, because getInputStream throws for error statuses.
                if(conn.getResponseCode()==401) {
                    return USER_NOT_REGISTERED;
                }

                InputStream inputStream = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                inputStream.close();
                String response = total.toString();

                mResponse = conn.getResponseCode() + response;
                // Only non-error statuses get this far, since an error status makes getInputStream
                // throw and ends in the NET_FAILED return below. Of those, only 200 counts as
                // registered.
                return conn.getResponseCode() == 200 ? USER_REGISTERED: conn.getResponseCode() == 401 ? USER_NOT_REGISTERED : NET_FAILED;


            } catch (MalformedURLException e1) {
            } catch (IOException e) {
            } finally {
                if(conn != null)
                    conn.disconnect();
            }
            return NET_FAILED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progress.setVisibility(View.INVISIBLE);
            // NO_TOKEN, NET_FAILED and NO_ACCOUNT all end in the same generic toast.
            if(result== CloudAccountActivity.this.USER_REGISTERED) {
                userIsRegistered();
            } else if (result== CloudAccountActivity.this.USER_NOT_REGISTERED) {
                showTerms();
            } else {
                Toast.makeText(context, "There was a problem", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Creates the server account for checkingUser after the terms are accepted. A 200 answer means
     * the account already existed and a 201 means it was just created. Both adopt checkingUser,
     * and only the second shows a success toast.
     */
    public class RegisterUser extends AsyncTask<Void, Void, Integer> {

        String mResponse = "There was a problem";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(checkingUser ==null) {
                mResponse = "No Account Selected";
                return NO_ACCOUNT;
            }
            if(!isNetworkAvailable()) {
                mResponse = "No Network";
                return NET_FAILED;
            }
            String token;
            try {
                token = fetchToken(checkingUser);
                if(token==null)
                    return NO_TOKEN;
            } catch (IOException e) {
                return NO_TOKEN;
            }


            try {
                URL url =new URL("https://cloud.example/registeruser2");

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout( 11000 /*milliseconds*/ );
                conn.setConnectTimeout( 10000 /* milliseconds */ );
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token", token);

                String query = builder.build().getEncodedQuery();


                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();


                // Success is decided on the status alone. For any other status, the body is read,
                // or getInputStream throws, and the method falls through to return NET_FAILED.
                if(conn.getResponseCode()==200) {
                    return USER_REGISTERED;
                }if(conn.getResponseCode()==201) {
                    return USER_CREATED;
                }

                InputStream inputStream = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                inputStream.close();
                String response = total.toString();

                mResponse = conn.getResponseCode() + response;


            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return NET_FAILED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progress.setVisibility(View.INVISIBLE);
            if(result== USER_REGISTERED) {
                userIsRegistered();
            } else if(result== USER_CREATED) {
                Toast.makeText(context, "Sucessfully registered", Toast.LENGTH_LONG).show();
                userIsRegistered();
            } else {
                Toast.makeText(context, "There was a problem", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Erases the server account for currentUser, not checkingUser, after the confirmation dialog.
     */
    public class UnregisterUser extends AsyncTask<Void, Void, Integer> {

        String mResponse = "There was a problem";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if(currentUser ==null) {
                mResponse = "No Account Selected";
                return NO_ACCOUNT;
            }
            if(!isNetworkAvailable()) {
                mResponse = "No Network";
                return NET_FAILED;
            }
            String token;
            try {
                token = fetchToken(currentUser);
                if(token==null)
                    return NO_TOKEN;
            } catch (IOException e) {
                return NO_TOKEN;
            }


            try {
                URL url =new URL("https://cloud.example/eraseuser");

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout( 11000 /*milliseconds*/ );
                conn.setConnectTimeout( 10000 /* milliseconds */ );
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("token", token);

                String query = builder.build().getEncodedQuery();


                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                outputStream.close();



                int code = conn.getResponseCode();

                // A 200 maps to USER_UNREGISTERED. Any other status is returned as is so the toast
                // can show it, for example 404 gives "There was a problem: 404". Failures before
                // the request show small codes instead, for example no network shows "There was a
                // problem: 1".
                return code==200 ? USER_UNREGISTERED : code;



            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return NET_FAILED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progress.setVisibility(View.INVISIBLE);
            if(result== USER_UNREGISTERED) {
                Toast.makeText(context, "Sucessfully unregistered", Toast.LENGTH_LONG).show();
                // Reuses the sign-out branch of onClick to clear currentUser and reset the layout.
                // The change is saved only if the user then presses done.
                onClick(signOutButton);
            } else {
                Toast.makeText(context, "There was a problem: "+result, Toast.LENGTH_LONG).show();
            }
        }
    }

}
