/*
 * Runs a phone-first sign-in screen that also serves two other modes, phone verification and email
 * recovery by phone, chosen by flags passed to newInstance. onCreate picks a starting region from
 * saved state or the default locale, then sorts every supported region by dialing code;
 * onCreateView fills the country spinner in that same order, so spinner positions map to
 * regionCodes indexes. On submit, a stored current user is signed in directly, except in verify
 * mode. Otherwise a phone number is parsed against the selected region and used to request a code,
 * which posts UIEvent 520 on success, and any other text goes to email sign-in. Each region change
 * rebuilds PhoneNumberWatcher, which formats input for that region and keeps the submit button's
 * enabled state current.
 */
package ols.microsoft.com.shiftr.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.fragment.ProgressFragment;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.PhoneNumberFormatter;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.NetworkError;

public class SignInPhoneFragment extends AccountSignInBase {
    /**
     * Bundle key for regionCode; written in onSaveInstanceState and read back in onCreate.
     */
    private static final String REGION_CODE_KEY = "regionCodeSelected";

    /**
     * Argument keys set by newInstance and read in onCreate.
     */
    private static final String PHONE_VERIFICATION_KEY = "isVerifyPhoneKey";
    private static final String PHONE_RECOVER_EMAIL_KEY = "isRecoverEmailKey";

    /**
     * Region code used both to parse and to format the typed number; when it is empty the country
     * spinner is shown from the start.
     */
    private String regionCode;
    private PhoneNumberWatcher phoneNumberWatcher;
    /**
     * Sorted once in onCreate; index i holds the region shown at spinner position i, because the
     * adapter is filled in the same order.
     */
    List<String> regionCodes;
    private Spinner countrySpinner;
    private com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil;

    private Button submitButton;
    private EditText phoneOrEmailEntry;
    private TextInputLayout inputLayout;
    private TextView instructionsText;
    private TextView skipVerifyText;

    private boolean isVerifyPhone;
    private boolean isRecoverEmail;

    public static ProgressFragment newInstance(boolean isVerifyPhone, boolean isRecoverEmail) {
        // Relies on attachArguments having set an argument bundle, which is then extended with the
        // two mode flags.
        ProgressFragment fragment = attachArguments(new SignInPhoneFragment());

        Bundle arguments = fragment.getArguments();

        arguments.putBoolean(PHONE_VERIFICATION_KEY, isVerifyPhone);
        arguments.putBoolean(PHONE_RECOVER_EMAIL_KEY, isRecoverEmail);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Bundle arguments = getArguments();

        // getBoolean returns false for a missing key, so a fragment without these arguments runs
        // in plain sign-in mode.
        isVerifyPhone = arguments.getBoolean(PHONE_VERIFICATION_KEY);
        isRecoverEmail = arguments.getBoolean(PHONE_RECOVER_EMAIL_KEY);
        phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

        Locale current = Locale.getDefault();
        // Saved state is checked before the locale, so a region picked in the spinner survives the
        // fragment being recreated.
        if (savedInstance != null) {
            regionCode = savedInstance.getString(REGION_CODE_KEY);
        } else if (current != null) {
            regionCode = current.getCountry();
            if (TextUtils.isEmpty(regionCode)) {
                // No country reported: take the two characters after the first '-' of the locale string.
                String localeString = current.toString();
                int delimiterIndex = localeString.indexOf('-');
                // Requires a delimiter that is not the first character and two characters after
                // it; for example, "ab-cd" gives delimiterIndex 2, and 5 <= 5 passes, so the
                // region becomes "CD".
                if (delimiterIndex > 0 && delimiterIndex + 3 <= localeString.length()) {
                    regionCode = localeString.substring(delimiterIndex + 1, delimiterIndex + 3).toUpperCase();
                }
                // An unknown region becomes "", which shows the country dropdown.
                if (phoneUtil.getCountryCodeForRegion(regionCode) == 0) {
                    regionCode = "";
                }
            }
        }
        // The supported regions are copied into a list so they can be sorted by position.
        regionCodes = new ArrayList<>(phoneUtil.getSupportedRegions());

        // Sorts ascending by the phoneUtil.getCountryCodeForRegion value, with ties broken by case-insensitive region
        // code. This gives a total order, so the same set of regions always produces the same
        // spinner positions.
        Collections.sort(regionCodes, new Comparator<String>() {
            @Override
            public int compare(String region1, String region2) {
                return compareRegions(region1, region2);
            }

            public int compareRegions(String region1, String region2) {
                // For example, "CA" and "US" share dialing code 1, so both sides give 1, compare
                // is 0, and the case-insensitive fallback puts "CA" before "US".
                int phoneCode1 = phoneUtil.getCountryCodeForRegion(region1);
                int phoneCode2 = phoneUtil.getCountryCodeForRegion(region2);
                int compare;
                if (phoneCode1 < phoneCode2) {
                    compare = -1;
                } else if (phoneCode1 == phoneCode2) {
                    compare = 0;
                } else {
                    compare = 1;
                }
                // Phone codes can be shared between countries. Fall back on region code alphabetical ordering.
                if (compare == 0) {
                    return String.CASE_INSENSITIVE_ORDER.compare(region1, region2);
                }
                return compare;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View signInView = inflater.inflate(R.layout.fragment_login_sign_in_email_phone, container, false);

        View privacyStatement = signInView.findViewById(R.id.privacy_statement);
        privacyStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy URL from string resources with ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
                startActivity(intent);
            }
        });

        skipVerifyText = (TextView) signInView.findViewById(R.id.skip_verify_phone_number);
        phoneOrEmailEntry = (EditText) signInView.findViewById(R.id.phone_or_email_entry);
        inputLayout = (TextInputLayout) signInView.findViewById(R.id.check_user_enter_details);
        instructionsText = (TextView) signInView.findViewById(R.id.check_user_instructions);
        submitButton = (Button) signInView.findViewById(R.id.submit_phone_or_email);
        // Verify mode sets the verify instructions, shows a skip link and forces a phone keyboard;
        // recover mode uses its own instructions and the same phone input but no skip link; plain
        // mode keeps the layout's text and hides the skip link.
        if (isVerifyPhone) {
            instructionsText.setText(getString(R.string.verify_phone_number));
            skipVerifyText.setVisibility(View.VISIBLE);
            skipVerifyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts UIEvent 521; shouldRetainProgress can also trigger this through
                    // callOnClick.
                    EventBus.getDefault().post(new UIEvent(521));
                }
            });
            phoneOrEmailEntry.setInputType(InputType.TYPE_CLASS_PHONE);
            inputLayout.setHint(getString(R.string.enter_phone_hint));
        } else {
            if (isRecoverEmail) {
                instructionsText.setText(getString(R.string.recover_email_with_phone_instructions));
                phoneOrEmailEntry.setInputType(InputType.TYPE_CLASS_PHONE);
                inputLayout.setHint(getString(R.string.enter_phone_hint));
            }
            skipVerifyText.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown before branching; on the phone path it is hidden again by
                // showError or by the request callbacks.
                setProgressVisible(true);

                User current = SessionManager.getInstance().getCurrentUser();
                // Outside verify mode, a current user with a non-empty mUpn is signed in with that
                // user's own account type, and the typed text is ignored.
                if (current != null && !TextUtils.isEmpty(current.mUpn) && !isVerifyPhone) {
                    signIn(current.mUpn, current.mAccountType, false);
                } else {
                    String input = phoneOrEmailEntry.getText().toString();
                    // Text that fails the phone check goes to submitEmail without an email check
                    // here; the button's enabled state from isInputValid is the only earlier
                    // filter.
                    if (DateHelper.isPhoneNumber(input)) {
                        submitPhoneNumber(input);
                    } else {
                        submitEmail(input);
                    }
                }
            }
        });

        countrySpinner = (Spinner) signInView.findViewById(R.id.country_code_chooser_spinner);
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getContext(), R.layout.generic_shiftr_spinner);
        for (String regionCode : regionCodes) {
            // Each entry is built by the region_country_code_format resource from the dialing code
            // and the region code, for example dialing code 1 with "US".
            countryAdapter.add(getString(R.string.region_country_code_format, phoneUtil.getCountryCodeForRegion(regionCode), regionCode));
        }
        countrySpinner.setAdapter(countryAdapter);
        // Selects the entry for the starting region found in onCreate.
        countrySpinner.setSelection(regionCodes.indexOf(regionCode));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // We know the mapping between regionCodes and positions (should be one-one).
                regionCode = regionCodes.get(position);

                // Reset phoneWatcher to handle a format for this country.
                resetPhoneWatcher();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The spinner is shown here only when no starting region is known; otherwise it keeps the
        // layout's visibility until showError reveals it.
        if (TextUtils.isEmpty(regionCode)) {
            countrySpinner.setVisibility(View.VISIBLE);
        }
        // Runs after the entry and submit button are assigned, because resetPhoneWatcher attaches
        // to the entry and the listeners click the button.
        setUpEditorListeners();

        return signInView;
    }

    private void submitPhoneNumber(String phoneNumber) {
        try {
            // Parsed against the selected region. Both a thrown NumberParseException and a false
            // phoneUtil.isValidNumber check end in the same invalid-number error.
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberProto = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse(phoneNumber, regionCode);
            if (phoneUtil.isValidNumber(phoneNumberProto)) {
                // Rebuilds the number from the parsed country code and national number through the
                // country_code_with_phone_format resource, so spaces or punctuation in the field
                // do not reach the request.
                final String formattedPhoneNumber = getString(R.string.country_code_with_phone_format,
                        phoneNumberProto.getCountryCode(), phoneNumberProto.getNationalNumber());
                setProgressVisible(true);
                // On success it hides progress, logs the phone login type and posts UIEvent 520
                // carrying the formatted number.
                dataService.requestPhoneCode(formattedPhoneNumber, false, new ServiceCallbacks.IntErrorCallback() {
                    @Override
                    public void onSuccess(int retriesRemaining) {
                        setProgressVisible(false);
                        Analytics.getInstance().logEventWithProperty("UserAccount", "LoginType", "Phone");
                        EventBus.getDefault().post(new UIEvent(520, formattedPhoneNumber));
                    }

                    @Override
                    public boolean onNetworkError(NetworkError error) {
                        setProgressVisible(false);
                        if (error != null) {
                            showError(error.getMessage());
                        }
                        // Returns false after showing the error, so the error is reported as not
                        // handled; VerifyPinFragment's callback marks true as handled.
                        return false;
                    }
                });
            } else {
                showPhoneNumberInvalid();
            }
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            // A parse failure ends in the same invalid-number error as a number that parses but
            // fails validation.
            e.printStackTrace();
            showPhoneNumberInvalid();
        }
    }

    private void showPhoneNumberInvalid() {
        showError(getString(R.string.phone_number_invalid));
    }

    /**
     * Hides progress and reveals the spinner, so the user can correct the region, and puts the
     * message on the entry field.
     */
    private void showError(String message) {
        setProgressVisible(false);
        countrySpinner.setVisibility(View.VISIBLE);
        phoneOrEmailEntry.setError(message);
    }

    private void submitEmail(String email) {
        // INVISIBLE keeps the spinner's space in the layout, whereas GONE would remove it.
        countrySpinner.setVisibility(View.INVISIBLE);
        Analytics.getInstance().logEventWithProperty("UserAccount", "LoginType", "Email");
        signIn(email, AccountType.OrgID, false);
    }

    // This should be called every time the country/region is changed so as to format input digits
    // accordingly.
    private void resetPhoneWatcher() {
        // The old watcher is removed first; otherwise formatters for two regions would both
        // rewrite every edit.
        if (phoneNumberWatcher != null) {
            phoneOrEmailEntry.removeTextChangedListener(phoneNumberWatcher);
        }
        phoneNumberWatcher = new PhoneNumberWatcher(regionCode);
        phoneOrEmailEntry.addTextChangedListener(phoneNumberWatcher);
    }

    private void setUpEditorListeners() {
        // Attaches a watcher for the starting region before any spinner selection, and that
        // watcher is also what keeps the submit button's state in step with the text.
        resetPhoneWatcher();
        phoneOrEmailEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int imeOptions, KeyEvent event) {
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
                return submitButton.isEnabled() && event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER && submitButton.performClick();
            }
        });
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(REGION_CODE_KEY, regionCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the button state for existing text, because the watcher runs only on edits.
        submitButton.setEnabled(isInputValid(phoneOrEmailEntry.getText()));
    }

    private boolean isInputValid(CharSequence content) {
        // Because && binds tighter than ||, a phone number is accepted in every mode but an email
        // only outside recover mode; for example, an email in recover mode gives false and the
        // button stays disabled.
        return !TextUtils.isEmpty(content)
                && (DateHelper.isPhoneNumber(content) || !isRecoverEmail && DateHelper.isEmailAddress(content));
    }

    @Override
    public boolean shouldRetainProgress() {
        // In verify mode with the skip link wired, this runs the skip click, posting UIEvent 521,
        // and returns true; otherwise it defers to the base class.
        boolean shouldRetain = true;
        // Verify phone prompt.
        if (isVerifyPhone && skipVerifyText != null && skipVerifyText.hasOnClickListeners()) {
            skipVerifyText.callOnClick();
        } else {
            shouldRetain = super.shouldRetainProgress();
        }
        return shouldRetain;
    }

    @Override
    public String getScreenName() {
        // The verify flag alone picks the screen name, so recover mode reports the same name as
        // plain sign-in.
        return isVerifyPhone ? "RequestPhone" : "NewUserPhone";
    }

    @Override
    public boolean tracksScreenView() {
        return true;
    }

    /**
     * Bound to one region for its whole life, which is why a region change replaces it instead of
     * updating it; as an inner class it reaches submitButton and isInputValid.
     */
    private class PhoneNumberWatcher extends PhoneNumberFormatter {
        public PhoneNumberWatcher(String regionCode) {
            super(regionCode);
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

        @Override
        public synchronized void afterTextChanged(Editable text) {
            // Formatting from the base class is applied only to text that passes the phone check,
            // so email input is left as typed, while the button state is recomputed either way.
            if (DateHelper.isPhoneNumber(text)) {
                // Do format based on settings in base class.
                super.afterTextChanged(text);
            }
            submitButton.setEnabled(isInputValid(text));
        }
    }
}
