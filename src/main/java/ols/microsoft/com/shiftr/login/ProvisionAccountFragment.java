/*
 * Collects a first name, last name and password for the account named in an invite, validates them
 * as the user types, and asks dataService to create the account. newInstance stores the invite in
 * the arguments, and onCreateView reads it back, builds the shared formWatcher and wires the four
 * fields. Each field change recomputes whether the next button is enabled through isFormValid,
 * isFormComplete and isPasswordValid; the last of these also writes error text onto the password
 * field. Pressing next calls createAccount with the invite's email and invite code. On success it
 * posts UIEvent 540 with the user, team and password in a Bundle.
 */
package ols.microsoft.com.shiftr.login;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.sharedhelperutils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

public class ProvisionAccountFragment extends AccountSignInBase {
    /**
     * Invite read from the arguments, or an empty InviteResponse when none was passed; its names
     * prefill the form, and its email and inviteCode go to createAccount.
     */
    private InviteResponse inviteResponse;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private Button nextButton;

    public static ProgressFragment newInstance(InviteResponse slimInvite) {
        // Logged each time an instance is created, before any view exists.
        Analytics.getInstance().logEvent("ProvisionEventAccountCreate");

        ProgressFragment f = attachArguments(new ProvisionAccountFragment());
        // onCreateView reads the invite back under this same key.
        f.getArguments().putSerializable("inviteResponseKey", slimInvite);
        return f;
    }

    @Override
    public String getScreenName() {
        return "AccountCreation";
    }

    @Override
    public boolean tracksScreenView() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_provision_account, container, false);
        inviteResponse = (InviteResponse) getArguments().getSerializable("inviteResponseKey");

        // A missing invite is logged and replaced with an empty object, so the field reads below
        // have an object to read from.
        if(inviteResponse == null) {
            inviteResponse = new InviteResponse();
            Logger.log("No invite response was passed in", 1);
        }

        // Must be assigned before the bind calls below, because they attach it to the name fields
        // and the password watchers forward to it.
        formWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit to any of the four fields re-runs the full validation, so the
                // button's enabled state follows the form as it changes.
                nextButton.setEnabled(isFormValid());
            }
        };

        bindFirstNameField(view);
        bindLastNameField(view);
        bindPasswordField(view);
        bindRepeatPasswordField(view);

        TextView instructionsView = (TextView) view.findViewById(R.id.provision_account_instructions);
        // The formatted domain is embedded in the instructions text and then highlighted where it
        // appears in that text.
        String formattedTenantDomain = getString(R.string.format_tenant_domain, inviteResponse.tenantDomain);
        String instructionsText = getString(R.string.create_account_instructions, formattedTenantDomain);
        instructionsView.setText(DateHelper.highlightMatch(instructionsText, formattedTenantDomain));

        View existingUserButton = view.findViewById(R.id.provision_account_already_have_account);
        existingUserButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new UIEvent(541));
                // User indicated that they would like to use their existing account instead of
                // creating a new one.
                Analytics.getInstance().logEvent("UseExistingAccount");
            }
        });

        nextButton = (Button)view.findViewById(R.id.provision_account_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are trimmed before being compared and sent, while passwords are taken
                // exactly as typed, so a leading or trailing space in a password counts and fails
                // the allowed-character check.
                final String firstName = firstNameField.getText().toString().trim();
                final String lastName = lastNameField.getText().toString().trim();
                final String password = passwordField.getText().toString();
                final String repeatPassword = repeatPasswordField.getText().toString();

                // User may have modified the name field pre-populated with what was in the
                // invite response object, track if we updated it.
                if(!TextUtils.equals(firstName, inviteResponse.receiverFirstName)
                        || !TextUtils.equals(lastName, inviteResponse.receiverLastName)) {

                    Analytics.getInstance().logEvent("UpdateAccountInfo");
                }

                setProgressVisible(true);

                // Re-validates the values read just now, using the same rule that drives the
                // button's enabled state.
                if(!isFormComplete(firstName, lastName, password, repeatPassword)) {
                    return;
                }

                ServiceCallbacks.UserTeamCallback provisionCallback = new ServiceCallbacks.UserTeamCallback() {
                    @Override
                    public void onAccountCreated(UserResponse userResponse, TeamResponse teamResponse) {
                        Analytics.getInstance().logEvent("ProvisionEventProvisionSuccess");

                        setProgressVisible(false);

                        Bundle eventArguments = new Bundle();
                        eventArguments.putSerializable("userResponseKey", userResponse);
                        eventArguments.putSerializable("teamResponseKey", teamResponse);
                        // The three values go under fixed string keys that any reader of this
                        // Bundle has to use.
                        eventArguments.putString("passwordKey", password);

                        EventBus.getDefault().post(new UIEvent(540, eventArguments));
                    }

                    @Override
                    public boolean onNetworkError(NetworkError ex) {
                        setProgressVisible(false);
                        // On a network error this callback only hides the progress indicator;
                        // nothing is posted from here.
                        return false;
                    }
                };

                // The email and invite code come from the invite, not from anything the user
                // typed.
                dataService.createAccount(firstName, lastName, inviteResponse.email, password,
                        inviteResponse.inviteCode, provisionCallback);
            }
        });

        return view;
    }

    /**
     * Performs client-side password complexity validation.
     */
    private boolean isPasswordValid(String password) {
        // Check if the password contains a character that's not in one of the following character classes:
        //  1) lowercase letters ("a" through "z")
        //  2) uppercase letters ("A" through "Z")
        //  3) base-10 digits ("0" through "9")
        //  4) the following symbols: @ # $ % ^ & * - _ ! + = [ ] { } | \ : ' , . ? / ` ~ " ( ) ;
        Pattern allowedCharsPattern = Pattern.compile("[A-Za-z0-9@#$%^&*\\-_!+=\\[\\]{}|\\\\:',.?/`~\"();]*");
        // The pattern ends in *, so it must cover the whole string and accepts an empty one; a
        // space or any character outside the listed set, for example in "Pass word1", fails here
        // before any other check runs.
        Matcher allowedCharsMatcher = allowedCharsPattern.matcher(password);
        if (!allowedCharsMatcher.matches()) {
            // Each rejecting step sets its own error text on passwordField and returns at once, so
            // only the first failed rule is reported.
            passwordField.setError(getString(R.string.error_password_complexity_invalid_character));
            return false;
        }

        // A period directly followed by an @ sign is not allowed.
        Pattern consecutiveChars = Pattern.compile(".*\\.@.*");
        // The pattern matches the pair anywhere in the string, so "ab.@Cd12" is rejected here
        // while "ab@.Cd12" passes this step.
        Matcher consecutiveCharsMatcher = consecutiveChars.matcher(password);
        if (consecutiveCharsMatcher.matches()) {
            passwordField.setError(getString(R.string.error_password_has_period_and_at_sign));
            return false;
        }

        // Check that the password contains at least 3 of the 4 complexity rules:
        //  1) contains lower case
        //  2) contains upper case
        //  3) contains number
        //  4) contains symbol
        // If the password can't meet at least 3 of these requirements, it's invalid
        List<String> complexityFailures = new ArrayList<String>();
        // Check that the password contains lower case
        Pattern containsLowerCasePattern = Pattern.compile(".*[a-z]+.*");
        // The four class checks are independent; each missing class adds one message, in the order
        // lower, upper, number, symbol, and those messages become the format arguments of the
        // error.
        Matcher containsLowerCaseMatcher = containsLowerCasePattern.matcher(password);
        if (!containsLowerCaseMatcher.matches()) {
            complexityFailures.add(getString(R.string.error_password_complexity_lower));
        }

        // Check that the password contains upper case
        Pattern containsUpperCasePattern = Pattern.compile(".*[A-Z]+.*");
        Matcher containsUpperCaseMatcher = containsUpperCasePattern.matcher(password);
        if (!containsUpperCaseMatcher.matches()) {
            complexityFailures.add(getString(R.string.error_password_complexity_upper));
        }

        // Check that the password contains a number
        Pattern containsNumberPattern = Pattern.compile(".*[0-9]+.*");
        Matcher containsNumberMatcher = containsNumberPattern.matcher(password);
        if (!containsNumberMatcher.matches()) {
            complexityFailures.add(getString(R.string.error_password_complexity_number));
        }

        // Check that the password contains symbol
        Pattern containsSymbolPattern = Pattern.compile(".*[@#$%^&*\\-_!+=\\[\\]{}|\\\\:',.?/`~\"();]+.*");
        Matcher containsSymbolMatcher = containsSymbolPattern.matcher(password);
        if (!containsSymbolMatcher.matches()) {
            complexityFailures.add(getString(R.string.error_password_complexity_symbol));
        }

        // If 2 or 3 checks failed, display error and return false
        int complexityFailuresSize = complexityFailures.size();
        // Every allowed character belongs to one of the four classes, so four failures can only
        // come from an empty string, which falls through to the length check. "abc" has lowercase
        // only, so its three failures give the three-argument message; "abc1" fails upper and
        // symbol, so it gets the two-argument message.
        if (complexityFailuresSize == 3) {
            passwordField.setError(getString(R.string.error_password_complexity_missing_two_complexity_rules,
                    complexityFailures.get(0), complexityFailures.get(1), complexityFailures.get(2)));
            return false;
        } else if(complexityFailuresSize == 2) {
            passwordField.setError(getString(R.string.error_password_complexity_missing_one_complexity_rules,
                    complexityFailures.get(0), complexityFailures.get(1)));
            return false;
        }

        // Check that the password length is between 8-16 characters
        final int passwordLength = password.length();
        // Length is checked only after complexity passes. "Ab1" has three classes, reaches this
        // check and fails at 3 characters. A 20-letter all-lowercase password gets the complexity
        // error instead, because that check comes first. "Abcdefg1" misses only the symbol class
        // and passes at 8 characters.
        if (passwordLength < 8 || passwordLength > 16) {
            passwordField.setError(getString(R.string.error_password_too_short_or_long));
            return false;
        }

        // All complexity checks passed, password is valid
        return true;
    }

    private void bindFirstNameField(View view) {
        firstNameField = (EditText)view.findViewById(R.id.first_name_entry);
        // The text is set before the watcher is added. Otherwise afterTextChanged would fire now
        // and reach nextButton, which is only assigned later in onCreateView.
        firstNameField.setText(inviteResponse.receiverFirstName);
        firstNameField.addTextChangedListener(formWatcher);

        // IME done, next or go all move focus on to the last name field, and the action counts as
        // handled only when requestFocus succeeds; focus then runs first name, last name,
        // password, repeat password, and from there to the next button.
        firstNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    result = lastNameField.requestFocus();
                }

                return result;
            }
        });

        // Use OnKeyListener to detect if ENTER was pressed on hardware keyboards
        firstNameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only ACTION_DOWN is acted on, so one ENTER press moves focus once instead of
                // again on key up.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = lastNameField.requestFocus();
                }

                return result;
            }
        });
    }

    private void bindLastNameField(View view) {
        lastNameField = (EditText)view.findViewById(R.id.last_name_entry);
        // Set before formWatcher is added, for the same reason as the first name field.
        lastNameField.setText(inviteResponse.receiverLastName);
        lastNameField.addTextChangedListener(formWatcher);

        lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    result = passwordField.requestFocus();
                }

                return result;
            }
        });

        // Use OnKeyListener to detect if ENTER was pressed on hardware keyboards
        lastNameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = passwordField.requestFocus();
                }

                return result;
            }
        });
    }

    /**
     * Shared by all four fields; assigned in onCreateView, added directly to the name fields and
     * called through the wrapping watchers of the two password fields.
     */
    TextWatcher formWatcher;

    private void bindPasswordField(View view) {
        passwordField = (EditText)view.findViewById(R.id.password_entry);
        // The error display is switched on the container, while the error text itself is set on
        // the field by isPasswordValid.
        final TextInputLayout passwordContainer = (TextInputLayout) view.findViewById(R.id.password_entry_container);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                    result = repeatPasswordField.requestFocus();
                }

                return result;
            }
        });

        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = repeatPasswordField.requestFocus();
                }

                return result;
            }
        });

        // Wraps formWatcher instead of adding it directly, so that after the button state is
        // updated this field can also switch the container's error display.
        passwordField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                formWatcher.beforeTextChanged(s, start, count, after);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formWatcher.onTextChanged(s, start, before, count);
            }

            public void afterTextChanged(Editable s) {
                formWatcher.afterTextChanged(s);
                String password = s.toString();

                // An empty field clears the error display instead of reporting a failure.
                // isPasswordValid runs here even when formWatcher has just run it through
                // isFormComplete because the two passwords matched.
                if(!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                    passwordContainer.setErrorEnabled(true);
                } else {
                    passwordContainer.setErrorEnabled(false);
                }
            }
        });
    }

    private void bindRepeatPasswordField(View view) {
        repeatPasswordField = (EditText)view.findViewById(R.id.repeat_password_entry);
        final TextInputLayout repeatPasswordContainer = (TextInputLayout) view.findViewById(R.id.repeat_password_entry_container);

        repeatPasswordField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                formWatcher.beforeTextChanged(s, start, count, after);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                formWatcher.onTextChanged(s, start, before, count);
            }

            public void afterTextChanged(Editable s) {
                formWatcher.afterTextChanged(s);

                // The comparison runs only when this field changes, and an empty repeat field
                // shows no mismatch; with password "Abcdefg1" and repeat "Abcdefg" the mismatch
                // error is shown. TextUtils.equals compares the two texts by content.
                if(s.length() > 0 && !TextUtils.equals(s, passwordField.getText())) {
                    repeatPasswordContainer.setErrorEnabled(true);
                    repeatPasswordField.setError(getString(R.string.error_repeat_password_password_mismatch));
                } else {
                    repeatPasswordContainer.setErrorEnabled(false);
                }
            }
        });

        repeatPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Submits only while the button is enabled, so the keyboard action goes through
                // the same form checks; otherwise result stays false and the action is left
                // unhandled.
                if (nextButton.isEnabled() && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)) {
                    result = nextButton.performClick();
                }

                return result;
            }
        });

        // Use OnKeyListener to detect if ENTER was pressed on hardware keyboards
        repeatPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Same rule for the hardware ENTER key: a press counts only on ACTION_DOWN and
                // only while the button is enabled.
                if(nextButton.isEnabled() && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = nextButton.performClick();
                }

                return result;
            }
        });
    }

    /**
     * Reads the fields the same way the click handler does, with trimmed names and raw passwords,
     * so the enabled state and the submit check agree.
     */
    private boolean isFormValid() {
        final String firstName = firstNameField.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        final String repeatPassword = repeatPasswordField.getText().toString();

        return isFormComplete(firstName, lastName, password, repeatPassword);
    }

    // The minimal amount of validation to determine if the form can be submitted
    private boolean isFormComplete(String firstName, String lastName, String password, String repeatPassword) {
        // The order matters because && stops early: isPasswordValid, which writes errors onto
        // passwordField, runs only once the two passwords match and are non-empty, and the name
        // checks come last. A name of only spaces is empty after trimming and fails.
        return TextUtils.equals(password, repeatPassword)
                && !TextUtils.isEmpty(password)
                && isPasswordValid(password)
                && !TextUtils.isEmpty(firstName)
                && !TextUtils.isEmpty(lastName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the button state so it reflects whatever the fields hold when the screen
        // resumes; nextButton was assigned in onCreateView, which runs before this.
        nextButton.setEnabled(isFormValid());
    }
}
