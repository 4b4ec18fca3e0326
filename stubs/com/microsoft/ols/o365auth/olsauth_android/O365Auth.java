// Stands in for the maker's sign-in wrapper (o365auth). Plain stand-in: it shows no screen; signing
// in accepts the account that was typed, and every ticket is "Ticket " followed by the account's UPN,
// which the server replacement reads back.
package com.microsoft.ols.o365auth.olsauth_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthAccount;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthConfig;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthSignInCallback;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthTicketCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class O365Auth {

    /**
     * Changes to the accounts known on the device.
     */
    public enum IdentityEvent {
        /**
         * Another account became the active one.
         */
        CHANGE_ACTIVE
    }

    public interface IdentityListener {
        void callback(IdentityEvent event);
    }

    private static O365Auth instance;

    private final Map<String, AuthAccount> accounts = new LinkedHashMap<>();
    private final List<IdentityListener> listeners = new ArrayList<>();

    /**
     * Starts the wrapper; accountClass is the app's type of account. The stand-in needs nothing from
     * the config, since every ticket names its account whatever the resource.
     */
    public static void initialize(Context context, AuthConfig config, Class<? extends AuthAccount> accountClass) {
        instance = new O365Auth();
    }

    public static O365Auth getInstance() {
        return instance;
    }

    /**
     * Accounts change here only through the app itself, so the stand-in never sends an event.
     */
    public void addListener(IdentityListener listener) {
        listeners.add(listener);
    }

    public void signIn(Activity activity, AccountType accountType, String upn, AuthSignInCallback callback) {
        callback.onSuccess(upn, ticketFor(upn));
    }

    public void signUp(Activity activity, AccountType accountType, String upn, AuthSignInCallback callback) {
        callback.onSuccess(upn, ticketFor(upn));
    }

    public void acquireTokenSilent(AuthAccount account, String resourceId, AuthTicketCallback callback) {
        callback.onSuccess(ticketFor(account.getUpn()));
    }

    /**
     * May prompt in the real wrapper; here it answers as the silent request does.
     */
    public void acquireToken(Activity activity, String resourceId, AuthAccount account, AuthTicketCallback callback) {
        acquireTokenSilent(account, resourceId, callback);
    }

    /**
     * Records the account under its UPN, replacing an earlier record.
     *
     * @throws IllegalArgumentException when the account has no UPN
     */
    public void updateOrAddAccount(AuthAccount account) {
        if (TextUtils.isEmpty(account.getUpn())) {
            throw new IllegalArgumentException("An account needs a UPN");
        }
        accounts.put(account.getUpn(), account);
    }

    /**
     * The wrapper starts no activity of its own, so no result is meant for it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static String ticketFor(String upn) {
        return "Ticket " + upn;
    }
}
