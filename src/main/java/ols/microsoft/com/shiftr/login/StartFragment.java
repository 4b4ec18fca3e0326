/*
 * Shows the first login screen, with sign-up, sign-in and help buttons, and reports login errors
 * delivered on the event bus. The two main buttons share a busy flag: the first press of either
 * posts its UIEvent (503 or 504) and locks both until onDataReady resets the service's login state
 * and clears the flag. A sticky LoginError subscriber removes the event and, depending on its
 * message string, shows one of two dialogs or only logs it.
 */
package ols.microsoft.com.shiftr.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartFragment extends ProgressFragment {
    /**
     * Guards both main buttons against repeated taps; it is set on the first accepted click and
     * cleared only in onDataReady.
     */
    private boolean busy = false;
    private Button signUpButton;
    private Button signInButton;

    @Override
    public String getScreenName() {
        return "StartScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return true;
    }

    public static ProgressFragment newInstance() {
        return attachArguments(new StartFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_start, container, false);

        signUpButton = (Button) view.findViewById(R.id.new_user_button);
        signInButton = (Button) view.findViewById(R.id.existing_user_button);

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    Analytics.getInstance().logEvent("UserSignUp");
                    EventBus.getDefault().post(new UIEvent(503));
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!busy) {
                    busy = true;
                    Analytics.getInstance().logEvent("UserLogIn");
                    EventBus.getDefault().post(new UIEvent(504));
                }
            }
        });

        View helpButton = view.findViewById(R.id.help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help button is not guarded by busy and can post 560 at any time.
                EventBus.getDefault().post(new UIEvent(560));
            }
        });

        // A profile refresh is requested each time the view is created.
        SessionManager.getInstance().refreshProfile();

        return view;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        // The login state is reset before busy is cleared, so the buttons become usable again only
        // after the reset.
        dataService.resetLoginState();

        // Allow the buttons to be used again
        busy = false;
    }

    /**
     * Sticky delivery also hands this subscriber a LoginError posted before it was registered.
     * MAIN mode runs it on the UI thread, where the dialogs below are built.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final ErrorEvent.LoginError event) {
        // Remove the sticky event.
        EventBus.getDefault().removeStickyEvent(event);

        // The alive check is made on this context before either dialog is built.
        final Context context = getContext();
        // isEmpty also covers a null message, which the string switch below cannot take.
        if (TextUtils.isEmpty(event.getMessage())) {
            Logger.log("Expected login error code", 1);
        } else {
            switch (event.getMessage()) {
                // The positive button opens the wait-list URL from resources through ACTION_VIEW,
                // and the negative button only dismisses the dialog.
                case "UserNotLicensed":
                    if (DateHelper.isContextAlive(context)) {
                        new AlertDialog.Builder(getContext()).setMessage(R.string.not_licensed_dialog_error).setPositiveButton(R.string.wait_list_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(getString(R.string.url_white_list)));
                                        startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                }).create().show();
                    }

                    break;
                // The second handled message shows a dialog with only an OK button.
                case "StaffHubDisabled":
                    // StaffHub is disabled, let the user know
                    if (DateHelper.isContextAlive(context)) {
                        new AlertDialog.Builder(context).setMessage(R.string.staff_hub_disabled).setPositiveButton(R.string.ok, null).create().show();
                    }

                    break;
                // Any other non-empty message is only logged.
                default:
                    Logger.log("Unhandled login error event", 1);
                    break;
            }
        }
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }
}
