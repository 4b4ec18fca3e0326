/*
 * Runs the PIN-entry screen that follows a phone code request, taking the formatted phone number
 * from its arguments. It shows that number in the instructions and derives a plus-prefixed,
 * digits-only form used by the resend and call-me requests. Submitting parses the PIN as an int
 * and calls verifyPin. A location result signs in its email; an invite result either signs in or
 * posts UIEvent 530; no result posts 531; a direct user result posts 501. Invalid-PIN and
 * too-many-requests errors are shown on the entry, and the resend button's end padding follows the
 * error state through updateErrorPadding.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.UserLocationResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

public class VerifyPinFragment extends AccountSignInBase {
    /**
     * Argument key for the formatted phone number, set by newInstance and read in onCreateView.
     */
    private static final String PHONE_NUMBER_KEY = "formattedPhoneNumberKey";

    private EditText pinCodeEntry;
    private Button submitButton;
    private TextView resendButton;
    /**
     * Pixel size from the space_medium_large dimension, used as the resend button's end padding
     * while the PIN entry shows an error.
     */
    private int errorPadding;

    public static ProgressFragment newInstance(String formattedPhoneNumber) {
        // Relies on attachArguments having set an argument bundle, which then receives the phone
        // number.
        ProgressFragment fragment = attachArguments(new VerifyPinFragment());

        Bundle arguments = fragment.getArguments();

        arguments.putString(PHONE_NUMBER_KEY, formattedPhoneNumber);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View checkPinView = inflater.inflate(R.layout.fragment_login_sign_in_verify_pin, container, false);

        errorPadding = getResources().getDimensionPixelSize(R.dimen.space_medium_large);

        final String phoneNumber = getArguments().getString(PHONE_NUMBER_KEY);
        // Strips the formatted number to its digits with DateHelper.extractDigits and passes them
        // through the phone_add_plus string format, for use in later code requests.
        final String nonFormattedPhoneNumber = getContext().getString(R.string.phone_add_plus, DateHelper.extractDigits(phoneNumber));

        TextView instructions = (TextView) checkPinView.findViewById(R.id.check_pin_instructions);
        instructions.setText(getString(R.string.check_pin_instructions, phoneNumber));

        resendButton = (TextView) checkPinView.findViewById(R.id.resend_button);
        // Shared by resend and call-me; the two requests differ only in the second argument, false
        // or true.
        final ServiceCallbacks.IntErrorCallback phoneRequestCodeCallback = new ServiceCallbacks.IntErrorCallback() {
            @Override
            public void onSuccess(int retriesRemaining) {
                // The remaining retries are reported only when isAdded() is true.
                if (isAdded()) {
                    // getString needs the fragment to be attached, which is why the isAdded check
                    // comes first.
                    EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.phone_number_num_retries, retriesRemaining)));
                }
            }

            @Override
            public boolean onNetworkError(NetworkError error) {
                // Returns false, so errors from a resend or call request are reported as not
                // handled here.
                return false;
            }
        };

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataService.requestPhoneCode(nonFormattedPhoneNumber, false, phoneRequestCodeCallback);
                // Clearing the entry triggers both text watchers, which disables submit and
                // recomputes the resend padding.
                pinCodeEntry.setText("");
            }
        });

        TextView callMeButton = (TextView) checkPinView.findViewById(R.id.call_me_button);
        callMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataService.requestPhoneCode(nonFormattedPhoneNumber, true, phoneRequestCodeCallback);
                pinCodeEntry.setText("");
            }
        });

        pinCodeEntry = (EditText) checkPinView.findViewById(R.id.pin_code_entry);
        // submitButton is assigned further down; this watcher only runs on later text changes, so
        // the button exists by then.
        pinCodeEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Don't allow empty pin codes to be submitted.
                submitButton.setEnabled(!TextUtils.isEmpty(pinCodeEntry.getText()));
            }
        });
        submitButton = (Button) checkPinView.findViewById(R.id.submit_pin_code);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setProgressVisible(true);
                // parseInt runs on the entry text, and the enabled-state watcher is what keeps
                // empty text from reaching it.
                dataService.verifyPin(Integer.parseInt(pinCodeEntry.getText().toString()),
                        new ServiceCallbacks.UserInvitesCallback() {
                            @Override
                            public void onUserLocations(List<UserLocationResponse> locations, List<InviteResponse> invites) {
                                setProgressVisible(false);

                                // Locations take priority over invites, and only the first element
                                // of each list is used; with neither, UIEvent 531 is posted.
                                if (locations != null && !locations.isEmpty()) {
                                    UserLocationResponse location = locations.get(0);
                                    signIn(location.email, User.getDefaultAccountType(), false);
                                } else if (invites != null && !invites.isEmpty()) {
                                    InviteResponse invite = invites.get(0);
                                    // An invite that cannot create an account signs in with the
                                    // invite's email; otherwise UIEvent 530 carries the invite.
                                    if (!invite.canCreateAccount) {
                                        signIn(invite.email, User.getDefaultAccountType(), false);
                                    } else {
                                        EventBus.getDefault().post(new UIEvent(530, invites.get(0)));
                                    }
                                } else {
                                    EventBus.getDefault().post(new UIEvent(531));
                                }
                            }

                            @Override
                            public void onUser(UserResponse user) {
                                setProgressVisible(false);

                                // A direct user result skips signIn and posts UIEvent 501.
                                EventBus.getDefault().post(new UIEvent(501));
                            }

                            @Override
                            public boolean onNetworkError(NetworkError error) {
                                setProgressVisible(false);

                                // Invalid pin and too many requests are shown on the pin entry.
                                if (error != null && (error.containsErrorCode("InvalidPin")
                                        || error.containsErrorCode("TooManyRequests"))) {
                                    // The error is set before updateErrorPadding runs, because
                                    // that method reads the entry's current error to pick the
                                    // padding.
                                    pinCodeEntry.setError(error.getMessage());
                                    updateErrorPadding();
                                    return true; // handled
                                }
                                return false; // not handled
                            }
                        });
            }
        });
        pinCodeEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int imeOptions, KeyEvent event) {
                return submitButton.isEnabled()
                        && (imeOptions == EditorInfo.IME_ACTION_DONE
                        || imeOptions == EditorInfo.IME_ACTION_NEXT
                        || imeOptions == EditorInfo.IME_ACTION_GO)
                        && submitButton.performClick();
            }
        });

        pinCodeEntry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return submitButton.isEnabled() && event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER && submitButton.performClick();
            }
        });

        // A second watcher recomputes the padding after every edit, so the resend button follows
        // the entry's error state.
        pinCodeEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) { updateErrorPadding(); }
        });

        return checkPinView;
    }

    /**
     * Keeps the current start, top and bottom total padding, and sets the end padding to
     * errorPadding while an error is shown or to 0 otherwise; the null checks let it run before
     * both views exist.
     */
    private void updateErrorPadding() {
        if (resendButton != null && pinCodeEntry != null) {
            if (TextUtils.isEmpty(pinCodeEntry.getError())) {
                resendButton.setPaddingRelative(resendButton.getTotalPaddingStart(), resendButton.getTotalPaddingTop(),
                    0, resendButton.getTotalPaddingBottom());
            }
            else {
                resendButton.setPaddingRelative(resendButton.getTotalPaddingStart(), resendButton.getTotalPaddingTop(),
                    errorPadding, resendButton.getTotalPaddingBottom());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The soft keyboard is requested only when the PIN entry actually took focus.
        boolean editTextRequestFocus = pinCodeEntry.requestFocus();
        if (editTextRequestFocus) {
            Activity myActivity = getActivity();
            Window window = myActivity.getWindow();
            window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Don't allow empty pin codes to be submitted.
        submitButton.setEnabled(!TextUtils.isEmpty(pinCodeEntry.getText()));
    }

    @Override
    public String getScreenName() {
        // This fixed screen name is used for screen-view tracking, which tracksScreenView turns
        // on.
        return "PinVerification";
    }

    @Override
    public boolean tracksScreenView() {
        return true;
    }
}
