// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth, not available
// here): issues a token only for a "com.google" account that the device's AccountManager holds and
// refuses any other account, as the real service does, so the callers' own error paths run.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (account == null || !GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
            throw new GoogleAuthException("BadUsername");
        }
        for (Account known : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (known.name.equals(account.name)) {
                String claims = account.name + "\n" + scope + "\n" + System.currentTimeMillis();
                return Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, new Bundle());
    }

    public static String getTokenWithNotification(Context context, Account account, String scope, Bundle extras)
            throws IOException, UserRecoverableNotifiedException, GoogleAuthException {
        try {
            return getToken(context, account, scope, extras);
        } catch (UserRecoverableAuthException e) {
            throw new UserRecoverableNotifiedException(e.getMessage());
        }
    }

    /**
     * Tokens are not kept here, so there is nothing to forget; the next getToken issues a new one.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
