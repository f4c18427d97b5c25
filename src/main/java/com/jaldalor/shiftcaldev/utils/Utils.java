/*
 * Static helpers for the app: locking screen orientation, a small binary file format, Google
 * sign-in tokens and an HTTPS form POST. In the file format each reader pairs with a writer.
 * writeStringToFile and fileToString use UTF-16 chars ended by char 7, and writeIntListToFile and
 * getIntListFromFile use single bytes ended by 255, so records must be read back in the order they
 * were written. obtainToken stores what fetchToken returns in the shared TokenHolder, and
 * cloudRequest sends form parameters and wraps the status or failure in a CloudResponse.
 */
package com.jaldalor.shiftcaldev.utils;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.jaldalor.shiftcaldev.data.CloudResponse;
import com.jaldalor.shiftcaldev.data.QueryData;
import com.jaldalor.shiftcaldev.data.TokenHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class Utils {

    private static ArrayList<Integer> arrayList = new ArrayList<>();

    public Utils() {
    }

    public static boolean setOrientation(Activity activity) {

        // Returns true only when the activity already asks for the wanted orientation. A false
        // result means a change was just requested, so a later call returns true once the request
        // is in place.
        boolean orientated = false;

        if (tabletMode(activity)) {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else {
                orientated = true;
            }
        }
        else {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                orientated = true;
            }
        }
        return orientated;
    }

    // Tablet layout is never chosen; this always reports phone mode.
    private static boolean tabletMode(Activity activity) {

        boolean xlarge = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        if (!xlarge && activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
        }

        return false;
    }

    public static void writeStringToFile(DataOutputStream dos, String s) throws IOException {

        // A null string is written as empty, so it reads back as "" rather than null.
        if (s == null) {
            s = "";
        }
        // writeChars writes two bytes per char, high byte first, and char 7 then marks the end.
        // The text must not contain char 7 itself, since the reader stops at the first one.
        dos.writeChars(s);
        dos.writeChar(7);
    }

    public static String fileToString(DataInputStream dis) throws IOException {

        StringBuilder sb = new StringBuilder();
        char c = 0;
        do {
            // readChar takes two bytes at a time to match writeChars; if the stream ends before a
            // char 7 it throws EOFException instead of returning partial text.
            c = dis.readChar();
            if (c != 7) {
                sb.append(c);
            }
        } while (c != 7);
        return sb.toString();
    }

    public static ArrayList<Integer> getIntListFromFile(DataInputStream dis) throws IOException {

        int newValue = 0;
        // The static list is shared by every call and emptied first; the clone returned below
        // keeps the caller's result from being wiped by the next read.
        arrayList.clear();

        while (true) {

            newValue = dis.read();
            //assume this means end of file
            if (newValue == -1) {
                // End of stream gives null even if some values were read before it, so a set
                // without its 255 terminator is dropped.
                return null;
            }
            //if normal value add to list
            if (newValue != 255) {
                arrayList.add(newValue);
            }
            //this indicates end of this set
            if (newValue == 255) {
                break;
            }
        }
        return (ArrayList<Integer>) arrayList.clone();
    }

    public static void writeIntListToFile(DataOutputStream dos, ArrayList<Integer> shift) throws IOException {

        for (int i = 0; i < shift.size(); i++) {
            // write keeps only the low eight bits, so values must be 0 to 254: 300 would be stored
            // as 44, and 255 would end the set early when read back.
            dos.write(shift.get(i));
        }
        dos.write(255);
    }

    public static void log(String tag, String message) {
    }

    public static void log(String message) {
        log("", message);
    }

    public static void obtainToken(Activity context, String account) {

        TokenHolder holder = TokenHolder.getHolder();

        // A fetch happens only when no token is held or the held one is no longer valid.
        if (holder.getToken() == null || !holder.isValid()) {
            log("Fetching token");
            String token = null;
            try {
                token = fetchToken(context, account);
            } catch (IOException anyE) {
            }
            // On an IOException the null token is still stored, so the next call tries again.
            holder.setToken(token);
        }
    }

    private static String fetchToken(Activity context, String account) throws IOException {

        String token = null;

        try {

            if (account != null) {
                Account localAccount = new Account(account, "com.google");
                String scopes = "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
                // getToken blocks on the network and must not be called on the main thread.
                token = GoogleAuthUtil.getToken(context, localAccount, scopes);
            }
        } catch (UserRecoverableAuthException recoverableE) {

            Intent localIntent = recoverableE.getIntent();
            // When the user must grant consent, the consent screen is started and null is
            // returned; its result comes back to the activity's onActivityResult with request code
            // 99.
            context.startActivityForResult(localIntent, 99);

        } catch (GoogleAuthException authEx) {
        }

        return token;
    }

    public static CloudResponse cloudRequest(String myurl, ArrayList<QueryData> queryData) {

        CloudResponse output = new CloudResponse();
        // Response codes: 0 before any reply, 1 for a malformed URL, 2 for any I/O failure,
        // otherwise the HTTP status.
        output.setResponseCode(0);
        HttpsURLConnection conn = null;

        try {
            URL url = new URL(myurl);
            conn = (HttpsURLConnection)url.openConnection();
            conn.setReadTimeout(11000); // milliseconds
            conn.setConnectTimeout(10000); // milliseconds
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder();
            for (QueryData qD : queryData)
            {
                builder.appendQueryParameter(qD.getKey(), qD.getValue());
            }
            // Parameters go form-encoded in the POST body; for example, keys a and b with values 1
            // and "x y" give a=1&b=x%20y.
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // Starts the query
            output.setResponseCode(conn.getResponseCode());
            output.setResponseMessage(conn.getResponseMessage());

            // For any status but 200 the message stays the server's status text, such as Not Found
            // for 404.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                InputStream is = conn.getInputStream();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(is));
                StringBuilder str = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null)
                {
                    // Lines are joined without separators, so a body of the two lines "a" and "b"
                    // becomes "ab".
                    str.append(line);
                }
                is.close();

                output.setResponseMessage(str.toString());
            }

        } catch (MalformedURLException e) {
            output.setResponseCode(1);
            output.setResponseMessage("Malformed URL Exception");
        } catch (IOException e) {
            output.setResponseCode(2);
            output.setResponseMessage("Weak internet connection");
        } finally {
            // The connection is released whether the request succeeded or threw.
            if (conn != null) conn.disconnect();
        }
        return output;
    }

}
