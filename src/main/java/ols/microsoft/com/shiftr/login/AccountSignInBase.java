/*
 * Runs an account sign-in through dataService and turns each outcome into event-bus posts and
 * progress changes. signIn shows the progress indicator, builds one login callback and hands it to
 * dataService.signIn. The success, error, network-error and cancel paths of that callback each
 * hide the indicator again, and the two error paths also clear the service's logging-in flag.
 * Success posts a UIEvent whose code depends on whether the returned user has a verified phone
 * number. Failures post a GenericError carrying a message read when signIn was called.
 */
package ols.microsoft.com.shiftr.login;

import android.text.TextUtils;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.UiHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Base fragment that starts an account login.
 */
public abstract class AccountSignInBase extends ProgressFragment {

    protected void signIn(String emailHint, AccountType accountType, boolean silentLogin) {
        // Read once while signIn runs and captured as final, so both error paths of the anonymous
        // callback reuse the same text.
        final String genericErrorMessage = getString(R.string.error_logging_in);

        setProgressVisible(true);

        ServiceCallbacks.LoginCallback loginCallback = new ServiceCallbacks.LoginCallback() {
            @Override
            public void onLoginSuccess(UserResponse userResponse) {
                // A null or empty verifiedPhoneNumber selects code 502; any non-empty value
                // selects 501.
                if (TextUtils.isEmpty(userResponse.verifiedPhoneNumber)) {
                    EventBus.getDefault().post(new UIEvent(502));
                } else {
                    EventBus.getDefault().post(new UIEvent(501));
                }

                setProgressVisible(false);
            }

            @Override
            public void onError(Exception e) {
                EventBus.getDefault().post(new ErrorEvent.GenericError(genericErrorMessage));
                // Both failure paths clear the service's logging-in flag; the success and cancel
                // paths leave it alone.
                dataService.setLoggingIn(false);
                Logger.log(e.getMessage(), 1);
                setProgressVisible(false);
            }

            @Override
            public boolean onNetworkError(NetworkError ex) {
                // Only errors without an error code get the generic message here
                if (ex == null || TextUtils.isEmpty(ex.getErrorCode())) {
                    // An error that carries a code posts nothing here, but the steps below still
                    // clear the flag and hide progress for it.
                    EventBus.getDefault().post(new ErrorEvent.GenericError(genericErrorMessage));
                    Logger.log("Error logging in to service", 1);
                }

                dataService.setLoggingIn(false);
                setProgressVisible(false);
                return false;
            }

            @Override
            public void onCancel() {
                setProgressVisible(false);
            }

            @Override
            public void onAlreadyLoggedIn() {
                // Nothing is shown once the context is no longer alive; otherwise runOnUiThread
                // puts the dialog on the main thread, whichever thread delivers this callback.
                if (DateHelper.isContextAlive(getContext())) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.showAlreadyLoggedInDialog(getContext(), dataService);
                        }
                    });
                }
            }
        };

        // The service's signIn is silent for an account it already holds and interactive
        // otherwise, so both branches make the same call with the same callback.
        if (silentLogin ) {
            dataService.signIn(getActivity(), accountType, emailHint, loginCallback);
        } else {
            dataService.signIn(getActivity(), accountType, emailHint, loginCallback);
        }
    }

    @Override
    protected boolean requiresTeamData() {
        // Both hooks return false here, and ProvisionAccountFragment inherits these values.
        return false;
    }

    @Override
    protected boolean usesEventBus() {
        return false;
    }
}
