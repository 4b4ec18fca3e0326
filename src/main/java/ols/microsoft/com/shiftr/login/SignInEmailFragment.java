/*
 * Runs a sign-in screen that takes a work email address and passes it to the inherited signIn as
 * an OrgID account. The submit button is enabled only while the entry passes the email check.
 * Every way of submitting goes through submitButton.performClick: the button itself, the
 * keyboard's Done, Next or Go action, and the Enter key. Two links sit beside the form: one posts
 * UIEvent 510 and the other opens the password-reset page. onResume starts the analytics funnel
 * and recomputes the button state, because the text watcher only runs on edits.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;

import org.greenrobot.eventbus.EventBus;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;

/**
 * Sign In fragment in which organizational accounts can login using their work email address.
 */
public class SignInEmailFragment extends AccountSignInBase {
    /**
     * Assigned in onCreateView and read by the listeners, onViewCreated and onResume, so all of
     * those depend on the view having been inflated first.
     */
    private EditText phoneOrEmailEntry;
    private Button submitButton;

    /**
     * Returns a new instance passed through the base class's attachArguments, the same way the
     * other sign-in fragments are built.
     */
    public static ProgressFragment newInstance() {
        return attachArguments(new SignInEmailFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View orgIdSignInView = inflater.inflate(R.layout.fragment_login_sign_in, container, false);

        phoneOrEmailEntry = (EditText) orgIdSignInView.findViewById(R.id.phone_or_email_entry);

        View forgotWorkAccount = orgIdSignInView.findViewById(R.id.forgot_work_account);
        forgotWorkAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts UIEvent 510 on the default EventBus; no code in this fragment subscribes
                // to it.
                EventBus.getDefault().post(new UIEvent(510));
            }
        });

        View forgotPasswordAccount = orgIdSignInView.findViewById(R.id.forgot_password);
        forgotPasswordAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password-reset URL from string resources with ACTION_VIEW, so
                // whichever app handles links shows it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_pasword_reset_aad)));
                startActivity(intent);
            }
        });

        submitButton = (Button) orgIdSignInView.findViewById(R.id.submit_phone_or_email);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before the input is classified, so the invalid branch has to
                // hide it again before returning.
                setProgressVisible(true);
                String reportedId = phoneOrEmailEntry.getText().toString();
                // Only text that passes the email check or the phone check reaches signIn, and its
                // login type is logged first; anything else shows a snackbar and stops.
                if (DateHelper.isEmailAddress(reportedId)) {
                    Analytics.getInstance().logEventWithProperty("UserAccount", "LoginType", "Email");
                } else if (DateHelper.isPhoneNumber(reportedId)) {
                    Analytics.getInstance().logEventWithProperty("UserAccount", "LoginType", "Phone");
                } else {
                    EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.work_account_invalid)));
                    setProgressVisible(false);
                    return;
                }
                // Email and phone input both go to signIn as an OrgID account with false as the
                // third argument.
                signIn(reportedId, AccountType.OrgID, false);
            }
        });

        // Runs after submitButton is assigned, because every listener it installs dereferences the
        // button.
        setupInputListeners();

        return orgIdSignInView;
    }

    private void setupInputListeners() {
        phoneOrEmailEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluated after every edit, so clearing the field disables the button
                // straight away.
                submitButton.setEnabled(isInputValid(editable));
            }
        });

        phoneOrEmailEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int imeOptions, KeyEvent event) {
                // Short-circuits, so performClick runs only when the button is enabled and the
                // action is Done, Next or Go; returning true consumes the action, and any other
                // action returns false and keeps the keyboard's default handling.
                return submitButton.isEnabled()
                        && (imeOptions == EditorInfo.IME_ACTION_DONE
                            || imeOptions == EditorInfo.IME_ACTION_NEXT
                            || imeOptions == EditorInfo.IME_ACTION_GO)
                        && submitButton.performClick();
            }
        });
        phoneOrEmailEntry.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Fires only on ACTION_DOWN for Enter, so one press, which sends a down and then
                // an up event, submits once.
                return submitButton.isEnabled() && event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER && submitButton.performClick();
            }
        });
    }

    private boolean isInputValid(CharSequence content) {
        // Empty text fails first; otherwise the email check alone decides, so text that is only a
        // phone number leaves the button disabled.
        return !TextUtils.isEmpty(content.toString()) && (DateHelper.isEmailAddress(content));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The soft keyboard is requested only when the entry actually took focus.
        boolean editTextRequestFocus = phoneOrEmailEntry.requestFocus();
        if (editTextRequestFocus) {
            Activity myActivity = getActivity();
            Window window = myActivity.getWindow();
            window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().startFunnel("ExistingUserEmail");
        // Restores the button state for text already in the field, because the watcher does not
        // fire unless the text changes.
        submitButton.setEnabled(isInputValid(phoneOrEmailEntry.getText()));
    }

    @Override
    public String getScreenName() {
        // Matches the funnel name started in onResume.
        return "ExistingUserEmail";
    }

    @Override
    public boolean tracksScreenView() {
        return true;
    }
}
