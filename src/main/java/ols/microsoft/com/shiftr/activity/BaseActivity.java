/*
 * Shared base for the app's screens: it turns event-bus errors and UI requests into snackbars,
 * toasts, dialogs and a blocking progress view, and it runs the image pick and photo capture
 * flows. Event handlers funnel into showSnackbarWithMode, which keeps the live snackbar and its
 * SnackbarOptions in fields until the dismiss callback clears them. Picture URIs move from
 * capturePhoto or the picker through onActivityResult into currentPictureUri. They survive
 * recreation through onSaveInstanceState and onCreate, and consumeCurrentPictureUri hands each one
 * out once. The shake listener, network receiver and snackbar are started or shown on resume or on
 * demand and torn down in onPause, and the shake detector only exists after the first
 * startDataSync.
 */
package ols.microsoft.com.shiftr.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.microsoft.ols.o365auth.olsauth_android.O365Auth;
import com.uservoice.uservoicesdk.d_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.sharedhelperutils.shake.ShakeDetector;
import ols.microsoft.com.sharedhelperutils.instrumentation.ITimedEvent;
import ols.microsoft.com.sharedhelperutils.utils.DeviceInfo;
import ols.microsoft.com.sharedhelperutils.image.ImageResizer;
import ols.microsoft.com.sharedhelperutils.utils.KeyboardUtils;
import ols.microsoft.com.sharedhelperutils.utils.NetworkUtils;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.fragment.LoadingDataFragment;
import ols.microsoft.com.shiftr.fragment.RatingsDialogFragment;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.NetworkChangeReceiver;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.RatingsPreferences;
import ols.microsoft.com.shiftr.ratings.SnackbarOptions;
import ols.microsoft.com.shiftr.view.BaseTypefaceSpan;
import ols.microsoft.com.shiftr.view.BlockingProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends DataBoundActivity {

    /**
     * The single permission passed to DateHelper.requestPermissions by both pickImage and
     * capturePhoto.
     */
    public static final List<String> storagePermissions = new ArrayList<>(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    /**
     * Static, set from a string resource in each onCreate and read by capturePhoto to build the
     * FileProvider URI for the camera output.
     */
    private static String fileProviderAuthority;
    /**
     * Options of the snackbar being shown, taken from the launching intent or a request-100
     * result; the dismiss callback and dismissSnackbar reset it to null, and onResume shows it
     * again while it is still set.
     */
    protected SnackbarOptions snackbarOptions;
    protected Snackbar snackbar;
    private String pendingMessage;
    /**
     * URI of the last picked or captured image, held until consumeCurrentPictureUri or
     * clearCurrentPictureUri.
     */
    private Uri currentPictureUri;
    /**
     * Output URI of the camera capture in flight; it becomes currentPictureUri only when request
     * 110 returns RESULT_OK.
     */
    private Uri newPictureUri;
    protected Fragment currentFragment;
    /** Fields determining the snackbar mode. */
    protected int snackbarMode;
    /**
     * Measures how long the blocking progress view stays up; each showBlockingProgress replaces it
     * and hideBlockingProgress ends it.
     */
    private ITimedEvent blockingTimer;
    protected ShakeDetector shakeDetector;
    /**
     * Set by the first shake after a resume so that one resume opens at most one support
     * conversation; onResume clears it.
     */
    private boolean shakeHandled;
    /**
     * Non-null only while registered, so unregisterNetworkReceiver can tell whether
     * unregisterReceiver is needed.
     */
    private NetworkChangeReceiver networkReceiver;

    /**
     * Dismisses the current snackbar, if any, and clears its options.
     */
    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Clearing the options here stops onResume from showing the same message again.
        snackbarOptions = null;
    }

    @Subscribe
    public void onEvent(ErrorEvent.GenericError event) {
        if (DateHelper.isContextAlive(this)) {
            String error;
            // The event's own text is preferred; only when it is empty is the event code resolved
            // as a string resource.
            if (!TextUtils.isEmpty(event.getMessage())) {
                error = event.getMessage();
            } else {
                error = getString(event.getCode());
            }
            Logger.assertTrue("Error String should never be empty.", !TextUtils.isEmpty(error), 1);
            // Recoverable errors get a snackbar that stays until dismissed; other errors get a
            // timed one.
            showSnackbar(getSnackbarLayout(), error, event.isRecoverable(), null);
        }
    }

    @Subscribe
    public void onEvent(ErrorEvent.ClientStale event) {
        if (DateHelper.isContextAlive(this)) {
            final String[] values = new String[]{getString(R.string.build_type_release)};
            // Builds judged as release by DateHelper.isReleaseBuild get a dialog; every other
            // build gets a timed snackbar with the event's message.
            if (DateHelper.isReleaseBuild(values)) {
                // The dialog has only a download button, which opens the store page from
                // url_app_store_location.
                AlertDialog dialog =
                        new android.app.AlertDialog.Builder(this)
                                .setMessage(R.string.error_update_app)
                                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent openGooglePlay = new Intent(Intent.ACTION_VIEW, Uri
                                                .parse(getString(R.string.url_app_store_location)));
                                        startActivity(openGooglePlay);
                                    }
                                }).create();
                dialog.show();
            } else {
                // other builds only show a snackbar
                ShiftrApplication.getInstance().
                        setCurrentActivity(this);
                showSnackbar(getSnackbarLayout(), event.getMessage(), false, null);
            }
        }
    }

    /**
     * Display a snackbar with the message of a network error.
     *
     * @param event - GenericNetworkError
     */
    @Subscribe
    public void onEvent(ErrorEvent.GenericNetworkError event) {
        NetworkError error = event.getNetworkError();
        // Only a NetworkError with a non-empty message produces a snackbar; a null error is
        // ignored and an empty message is only logged.
        if (error != null) {
            String errorString = error.getMessage();
            if (!TextUtils.isEmpty(errorString)) {
                // Retryable errors keep the snackbar until it is dismissed.
                showSnackbar(getSnackbarLayout(), errorString, event.isRetryable(), null);
            } else {
                Logger.fail("We got a network error with no message", 1);
            }
        }
    }

    @Subscribe
    public void onEvent(UIEvent.ShowSnackbar event) {
        // Always a timed snackbar with the default dismiss action.
        showSnackbar(getSnackbarLayout(), event.getMessage(), false, null);
    }

    @Subscribe
    public void onEvent(UIEvent.ShowToast event) {
        // Empty messages are dropped instead of showing a blank toast.
        if (DateHelper.isContextAlive(this) && !TextUtils.isEmpty(event.getMessage())) {
            Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe
    public void onEvent(ErrorEvent.ServiceNotRespondingError er) {
        // A logged-in session with a bound service that has no team data sends the user to
        // SingleFragmentActivity, unless the loading fragment is already current; every other
        // case, including an unbound service, shows the generic service error.
        if (session.isLoggedIn() && dataService != null && !dataService.hasTeamData()) {
            if (!(currentFragment instanceof LoadingDataFragment)) {
                SingleFragmentActivity.startSingleFragment(this);
            }
        } else {
            String errorMessage = getString(R.string.generic_service_error_message);
            showSnackbar(getSnackbarLayout(), errorMessage, false, null);
        }
    }

    @Subscribe
    public void onEvent(ErrorEvent.NoNetworkError event) {
        // The receiver is created once and reused across later no-network events.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
        }

        // The registration is undone in onPause or on NetworkRestored, both through
        // unregisterNetworkReceiver.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Subscribe
    public void onEvent(GlobalEvent.NetworkRestored event) {
        unregisterNetworkReceiver();

        // Only a snackbar shown with mode 1 is dismissed; showSnackbar always uses mode 0, so its
        // snackbars stay.
        if (snackbar != null && snackbar.isShown()
                && snackbarMode == 1) {
            dismissSnackbar();
        }
    }

    /**
     *  Unregisters the network change receiver, if one is registered.
     */
    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            // Nulled so that a later call does nothing.
            networkReceiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward to the O365 auth library
        O365Auth.getInstance().onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results change state here; every result still reaches the fragments below
        // unless request 100 returns early.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100 && data != null) {
                // Request 100 carries SnackbarOptions under the same key onCreate reads from its
                // intent; without a message, the result falls through to the fragments.
                snackbarOptions = (SnackbarOptions) data.getSerializableExtra("snackbarOptionsKey");
                if (snackbarOptions != null && !TextUtils.isEmpty(snackbarOptions.getMessage())) {
                    showSnackbar(getSnackbarLayout(), snackbarOptions.getMessage(), snackbarOptions.isIndefinite(), snackbarOptions.getActionText());
                    // handled here, so the fragments are not notified
                    return;
                }
            } else if (requestCode == 110) {
                // The camera wrote to newPictureUri, so it becomes the current picture, and the
                // grants capturePhoto gave the camera apps are withdrawn.
                currentPictureUri = newPictureUri;
                revokeUriPermission(newPictureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if (data != null && requestCode == 120) {
                // Request 120 comes from pickImage; the picked image's URI is in the result data.
                currentPictureUri = data.getData();
            }
        }

        // let the fragment respond
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded()) {
                    // Only the low 16 bits are forwarded, e.g. 0x10064 becomes 0x64 (100); each
                    // added fragment receives every result, whether or not it started the request.
                    int maskedCode = requestCode & 0xffff;
                    fragment.onActivityResult(maskedCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Subclasses can override this method to handle an action tied to this snackbar.
     *
     * @param actionId The action identifier.
     * @param actionData The data attached to the action.
     * @return whether or not the action was handled.
     */
    protected boolean onSnackbarAction(int actionId, String actionData) {
        // The default reports the action as unhandled, which trips the assertion in the action
        // click listener.
        return false;
    }

    /**
     * Show a snackbar in the {@param rootView}.
     *
     * @param rootView The view containing the snack bar.
     * @param message  The message to display.
     * @param indefinite Whether the snackbar stays shown until it is dismissed.
     * @param actionText The text to give the snackbar action (or null for none).
     */
    public void showSnackbar(CoordinatorLayout rootView, String message, final boolean indefinite, String actionText) {
        showSnackbarWithMode(rootView, message, 0, indefinite, actionText);
    }

    // Show a snackbar in the {@param rootView} with the given mode.
    public void showSnackbarWithMode(CoordinatorLayout rootView, String message, int mode, final boolean indefinite, String actionText) {
        // While the loading fragment is current, no snackbar is made and its error dialog is shown
        // instead, whatever the message.
        if (!(currentFragment instanceof LoadingDataFragment)) {
            if (DateHelper.isContextAlive(this)) {
                // indefinite picks -2, which keeps the snackbar until it is dismissed; otherwise
                // 0, a timed duration.
                snackbar = Snackbar.make(rootView, message, indefinite ? -2 : 0);
                snackbarMode = mode;
                int color = ContextCompat.getColor(this, R.color.snack_bar_text);
                snackbar.setActionTextColor(color);
                // clear the state once the snackbar is dismissed
                snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Clears the activity's field rather than the callback parameter of the
                        // same name, so later checks such as NetworkRestored see no snackbar.
                        BaseActivity.this.snackbar = null;
                        snackbarOptions = null;
                    }
                });
                // A custom action needs snackbarOptions set with an action id; the click goes to
                // onSnackbarAction, and the assertions log when the options, the id or a handler
                // are missing.
                if (!TextUtils.isEmpty(actionText)) {
                    snackbar.setAction(actionText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Logger.assertNotNull("mSnackbarOptions is null", snackbarOptions, 1);
                            if (snackbarOptions != null) {
                                Logger.assertTrue("You must set an action id, to use this feature.",
                                        snackbarOptions.getActionId() != -1, 1);
                                boolean actionHandled = onSnackbarAction(snackbarOptions.getActionId(), snackbarOptions.getActionData());
                                Logger.assertTrue("No one handled the snackbar action", actionHandled, 1);
                            }
                        }
                    });
                } else {
                    // default action dismisses the snackbar
                    String defaultText = getString(R.string.dismiss);
                    snackbar.setAction(defaultText, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissSnackbar();
                        }
                    });
                }
                // The background colour goes on the snackbar view and the text colour on its
                // snackbar_text child; the keyboard is hidden just before show.
                View view = snackbar.getView();
                int backgroundColor = ContextCompat.getColor(this, R.color.snack_bar_background);
                view.setBackgroundColor(backgroundColor);
                TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                int textColor = ContextCompat.getColor(this, R.color.snack_bar_text);
                textView.setTextColor(textColor);
                KeyboardUtils.hideKeyboard(this);
                snackbar.show();
            }
        } else {
            ((LoadingDataFragment) currentFragment).showErrorDialog();
        }
    }

    /**
     * Subclasses supply the layout that every snackbar in this class attaches to.
     */
    public abstract CoordinatorLayout getSnackbarLayout();

    // returns the current picture URI and clears it
    public Uri consumeCurrentPictureUri() {
        // A second call returns null until a new picture arrives.
        Uri uri = currentPictureUri;
        clearCurrentPictureUri();
        return uri;
    }

    public void clearCurrentPictureUri() {
        currentPictureUri = null;
    }

    /*
     *  Default implementation of UserVoice.
     */
    protected void launchUserVoice() {
        Logger.log("UserVoice", "Launch user voice");
        // Without a network, a snackbar reports the problem instead.
        if (NetworkUtils.isNetworkAvailable(this)) {
            d_2.d(this);
        } else {
            String noNetworkError = getString(R.string.error_no_network_uservoice);
            showSnackbar(getSnackbarLayout(), noNetworkError, false, null);
        }
    }

    @Override
    public void startDataSync() {
        super.startDataSync();
        // The detector is created on the first data sync, which runs after the first service
        // connection. Until then shakeDetector is null, and starting or stopping the listener does
        // nothing.
        if (getResources().getBoolean(R.bool.allow_shake_and_send) && shakeDetector == null) {
            // The threshold comes from a resource and is passed straight to ShakeDetector.
            int threshold = getResources().getInteger(R.integer.shake_threshold);
            shakeDetector = new ShakeDetector(threshold);

            // Captured so the anonymous listener can pass the activity to the support SDK.
            final BaseActivity activity = this;
            shakeDetector.setup(this, null,

                    new ShakeDetector.OnShakeListener() {

                        @Override
                        public void onShake() {
                            // Logs ShakeSend and opens a support conversation with the same
                            // metadata that buildSupportConfig gives menu requests.
                            if (!shakeHandled) {
                                shakeHandled = true;
                                Analytics.getInstance().
                                        logEvent("ShakeSend");
                                Support.showConversation(activity, buildSupportConfig());
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshed on every creation because capturePhoto reads the static field.
        fileProviderAuthority = getString(R.string.fileProviderAuthority);
        // Options passed in the launching intent are shown later, in onResume.
        snackbarOptions = (SnackbarOptions) getIntent().getSerializableExtra("snackbarOptionsKey");
        // restore picture paths
        if (savedInstanceState != null) {
            // The keys match onSaveInstanceState; empty or absent strings leave the URIs null.
            String currentPath = savedInstanceState.getString("currentPicturePath");
            if (!TextUtils.isEmpty(currentPath)) {
                currentPictureUri = Uri.parse(currentPath);
            }
            String newPath = savedInstanceState.getString("newPicturePath");
            if (!TextUtils.isEmpty(newPath)) {
                newPictureUri = Uri.parse(newPath);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity with the application as started and current; onPause clears the
        // current activity.
        ShiftrApplication.getInstance().onActivityStarted(this);
        ShiftrApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing also clears snackbarOptions, so the message does not come back on the next
        // resume.
        dismissSnackbar();
        KeyboardUtils.hideKeyboard(this);
        ShiftrApplication.getInstance().clearCurrentActivity();

        // Sensor listening stops while paused and restarts in onResume.
        stopShakeListener();

        // stop listening for network changes
        unregisterNetworkReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startShakeListener();
        // reset shake
        shakeHandled = false;

        // Each resume counts as an app open for the rating prompt.
        RatingsPreferences.getInstance().recordAppOpen();
        // Shows options that came through the intent or a result; they stay set until the snackbar
        // is dismissed or the activity pauses.
        if (snackbarOptions != null && !TextUtils.isEmpty(snackbarOptions.getMessage())) {
            showSnackbar(getSnackbarLayout(), snackbarOptions.getMessage(), snackbarOptions.isIndefinite(), snackbarOptions.getActionText());
        }
        // A pending message is posted as a ShowSnackbar event and then cleared, so it is shown
        // once.
        if (!TextUtils.isEmpty(pendingMessage)) {
            EventBus.getDefault().post(new UIEvent.ShowSnackbar(pendingMessage));
            pendingMessage = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // persist the picture paths
        if (currentPictureUri != null) {
            // Stored as strings, which onCreate parses back with Uri.parse.
            outState.putString("currentPicturePath", currentPictureUri.toString());
        }
        if (newPictureUri != null) {
            outState.putString("newPicturePath", newPictureUri.toString());
        }
    }

    /**
     * Delivered on the main thread because it changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UIEvent.ShowBlockingProgressView event) {
        showBlockingProgress(event.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UIEvent.HideBlockingProgressView event) {
        hideBlockingProgress();
    }

    /**
     * May return null; show and hide then only log a failure.
     */
    public abstract BlockingProgressView getBlockingProgressView();

    // Show blocking progress view
    public void showBlockingProgress(String message) {
        BlockingProgressView progressView = getBlockingProgressView();
        // The timer starts even before the view check; hideBlockingProgress ends it.
        blockingTimer = Analytics.getInstance().createTimedEvent("SpinnerDuration", "ClientDurationMS");
        if (progressView != null) {
            progressView.show(message);
        } else {
            Logger.fail("Activity doesn't have blocking progress view.", 1);
        }
    }

    public void hideBlockingProgress() {
        BlockingProgressView progressView = getBlockingProgressView();
        // The isEnded check keeps a repeated hide from ending the timer twice.
        if (blockingTimer != null && !blockingTimer.isEnded()) {
            blockingTimer.end();
        }
        if (progressView != null) {
            progressView.hide();
        } else {
            Logger.fail("Activity doesn't have blocking progress view.", 1);
        }
    }

    private void startShakeListener() {
        // Null until startDataSync creates the detector, so resumes before that skip it.
        if (shakeDetector != null) {
            shakeDetector.start();
        }
    }

    private void stopShakeListener() {
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
    }

    /**
     * Handle in app events.
     *
     * @param event the event
     * @return handled
     */
    @Subscribe
    public boolean onEvent(UIEvent event) {
        // Event types are integer codes; any code without a case leaves handled false.
        int eventType = event.getType();
        boolean handled = true;
        switch (eventType) {
            case 140:
                pickImage();
                break;
            case 141:
                capturePhoto();
                break;
            case 506:
                launchUserVoice();
                break;
            case 560:
                Support.showConversation(this, buildSupportConfig());
                break;
            case 561:
                Support.showFAQs(this, buildSupportConfig());
                break;
            case 570:
                // The package name comes from a resource; the store app is tried first, with the
                // web page as a fallback.
                String packageName = getString(R.string.app_package_name);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    // no store app to handle market://, fall back to the Google Play website
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                break;
            case 571:
                // Shown through the platform fragment manager, not the support one.
                new RatingsDialogFragment()
                        .show(getFragmentManager(), null);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Builds the support SDK configuration: a metadata map keyed by string resources, plus
     * lowercase tags for app version, OS version, device model, locale, role and tenant id.
     */
    private ApiConfig buildSupportConfig() {
        Map<String, Object> map = new HashMap<>();
        // common stats
        String appVersion = DeviceInfo.getAppVersion(this);
        // These defaults are kept when no session, user or team member is found, and both always
        // end up in the tags.
        String role = "staff";
        String tenantId = "";
        String osVersion = DeviceInfo.getOsVersion();
        String localeId = Locale.getDefault().toString();
        // user voice
        map.put(getString(R.string.user_voice_app_version), appVersion);
        map.put(getString(R.string.user_voice_os_version), osVersion);
        map.put(getString(R.string.user_voice_device), Build.MODEL);
        // shiftr specific
        map.put(getString(R.string.help_shift_locale_id_key), localeId);
        // available memory
        map.put(getString(R.string.user_voice_memory), DeviceInfo.getAvailableMemory());
        // current network connection type
        map.put(getString(R.string.user_voice_network_connection), NetworkUtils.getConnectionType(this));
        // screen resolution
        map.put(getString(R.string.user_voice_screen_resolution), DeviceInfo.getScreenResolution(this));
        // total memory
        map.put(getString(R.string.user_voice_total_memory_size), DeviceInfo.getTotalMemorySize(this));
        // Per-user keys are added only for a logged-in session, and dataService must be bound here
        // because it is used without a null check.
        if (SessionManager.getInstance().isLoggedIn()) {
            User user = SessionManager.getInstance().getCurrentUser();
            if (user != null) {
                tenantId = user.getTenantId();
                map.put(getString(R.string.help_shift_user_id_key), user.getUserId());
                map.put(getString(R.string.help_shift_tenant_id_key), tenantId);
            }
            // is user a manager?
            Member teamMember = dataService.getCurrentMember(true);
            if (teamMember != null) {
                map.put(getString(R.string.help_shift_team_id_key), teamMember.getTeamId());
                // The role becomes manager when getInvited() is true, else staff.
                role = (teamMember.getInvited()) ? "manager" : "staff";
                map.put(getString(R.string.help_shift_user_type_key), role);
            }
        }
        // The tag order follows the array literal; e.g. a logged-out user on locale en_US gets the
        // tags appVersion, osVersion, model, en_us, staff and an empty tenant id, all lowercased.
        String[] tags = DateHelper.lowerCaseAll(new String[]{appVersion, osVersion, Build.MODEL, localeId, role, tenantId});
        Metadata metaData = new Metadata(map, tags);
        return new ApiConfig.Builder().setCustomMetadata(metaData).build();
    }

    private void pickImage() {
        // Proceeds only when requestPermissions returns false; otherwise
        // onRequestPermissionsResult calls back here with code 120 once everything is granted.
        if (!DateHelper.requestPermissions(this, storagePermissions, 120)) {
            // Picks from the internal images content URI, limited to image MIME types.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, 120);
        }
    }

    private void capturePhoto() {
        if (!DateHelper.requestPermissions(this, storagePermissions, 110)) {
            // create a file in the requested location
            File imageFile = ImageResizer.createImageFile(this, 1, true, getString(R.string.image_storage_location));
            if (imageFile != null) {
                // A content URI through this app's FileProvider authority, saved in newPictureUri
                // so that the result handler and recreation can find it.
                newPictureUri = FileProvider.getUriForFile(this, fileProviderAuthority, imageFile);
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, newPictureUri);
                // grant the camera apps access to the output URI
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // Every activity that can handle the capture intent gets read and write
                    // access; a successful request-110 result revokes it.
                    grantUriPermission(packageName, newPictureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivityForResult(takePictureIntent, 110);
            } else {
                Logger.fail("No place to place file", 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The original action is retried only when all requested permissions are granted, matched
        // by the shared request code; a denial does nothing more.
        if (DateHelper.allGranted(grantResults)) {
            if (requestCode == 110) {
                capturePhoto();
            } else if (requestCode == 120) {
                pickImage();
            }
        }
    }

    /**
     * Update the action bar title with our global font if possible.
     * @param title the title.
     */
    public void setActionBarTitle(String title) {
        // The typeface span is applied only when there is an action bar and a non-empty title;
        // setTitle runs either way.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !TextUtils.isEmpty(title)) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new BaseTypefaceSpan(ShiftrApplication.segoeBoldFont), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
        setTitle(title);
    }
}
