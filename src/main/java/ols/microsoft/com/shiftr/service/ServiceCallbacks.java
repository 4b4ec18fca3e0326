/*
 * Declares calls that take no team argument. It extends LoginCallback from this package, so every
 * implementer also receives onLoginResult. Most calls that produce an outcome report it through a
 * handler or callback argument. Several void calls take no such argument, so their result is not
 * visible through this interface.
 */
package ols.microsoft.com.shiftr.service;

import android.app.Activity;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;

import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.callback.FailureHandler;
import ols.microsoft.com.shiftr.callback.IntErrorCallback;
import ols.microsoft.com.shiftr.callback.InviteErrorCallback;
import ols.microsoft.com.shiftr.callback.InvitesCallback;
import ols.microsoft.com.shiftr.callback.NetworkErrorCallback;
import ols.microsoft.com.shiftr.callback.UserInvitesCallback;
import ols.microsoft.com.shiftr.callback.UserTeamCallback;

/**
 * What the network service offers for signing in, accounts, invites and the device: the calls
 * that do not belong to one team.
 */
public interface ServiceCallbacks extends LoginCallback {

    void registerDeviceIfNeeded();

    void handleLogout(boolean clearServerState);

    void resetToDefaultUrl();

    void getAuthToken(boolean immediate, String resourceId, FailureHandler failureHandler);

    void clearLocalData();

    void getInvite(String inviteCode, InviteErrorCallback callback);

    /**
     * The callback here is the listener LoginCallback of the callback package, not the
     * LoginCallback of this package that the interface extends; signIn below uses the same
     * listener type.
     */
    void signUp2(Activity activity, AccountType accountType, String emailAddress, ols.microsoft.com.shiftr.callback.listener.LoginCallback callback);

    void signIn(Activity activity, AccountType type, String upn, ols.microsoft.com.shiftr.callback.listener.LoginCallback callback);

    void reauthenticate(User user, FailureHandler failureHandler);

    void refreshUserRegion();

    void getInvites(InvitesCallback callback);

    void requestPhoneCode(String phoneNumber, boolean retry, IntErrorCallback callback);

    void verifyPin(int pin, UserInvitesCallback callback);

    void createAccount(String firstName, String lastName, String email, String password, String inviteCode, UserTeamCallback callback);

    void deleteDeviceSyncQueue(NetworkErrorCallback callback);

    void sendPingTest(NetworkErrorCallback callback);

    /**
     * The only member here that returns a value directly.
     */
    boolean isNetworkAvailable();
}
