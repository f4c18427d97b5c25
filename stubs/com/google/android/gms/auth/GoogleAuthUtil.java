/*
 * Stand-in for Google sign-in: gives a token that names the account, in the form
 * "idtoken:" + account name, which the cloud server stand-in reads to know the caller.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "idtoken:" + account.name;
    }
}
