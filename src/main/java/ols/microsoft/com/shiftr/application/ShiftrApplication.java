/*
 * Sets up the process once in onCreate. The session manager comes first because its data-sharing
 * flag gates crash uploads, log uploads and the feedback helper. Then come the crash reporter
 * config, logging, analytics, ratings thresholds, lifecycle callbacks, the support SDK, a new
 * service session id and auth, and the fonts come last. The instance methods that touch the crash
 * reporter config need it built, so they only work once onCreate has run. Configuration changes
 * are only used to log whether a hardware keyboard is attached.
 */
package ols.microsoft.com.shiftr.application;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.a.a.m;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;
import com.microsoft.a.a.a.ac;
import com.microsoft.ols.o365auth.olsauth_android.O365Auth;
import com.microsoft.ols.shared.uservoicewrapper.UserVoiceHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashSet;

import net.hockeyapp.android.ExceptionHandler;

import ols.microsoft.com.sharedhelperutils.instrumentation.ITimedEvent;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.auth.AdalConfig;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.CrashListener;
import ols.microsoft.com.shiftr.ratings.CrashReporter;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.Logger;
import ols.microsoft.com.shiftr.ratings.RatingsConfig;
import ols.microsoft.com.shiftr.ratings.RatingsPreferences;
import ols.microsoft.com.shiftr.service.ShiftrDataService;
import ols.microsoft.com.shiftr.session.SessionManager;

/**
 * Holds process-wide static state: fonts, the current activity, the week start day, the network
 * check switch and the crash reporter config. All of it resets on every process start.
 */
public class ShiftrApplication extends MultiDexApplication {

    /**
     * Set only by loadFonts, the last step of onCreate, so all five are null before that.
     */
    public static Typeface iconFont;
    public static Typeface segoeRegularFont;
    public static Typeface segoeLightFont;
    public static Typeface segoeSemiboldFont;
    public static Typeface segoeBoldFont;

    /**
     * Becomes true only when the support SDK install succeeds. A failed install leaves it false,
     * and initHelpShift is public, so it can be called again later.
     */
    public static boolean helpShiftReady = false;
    /**
     * Held weakly so a finished activity can still be collected, after which getCurrentActivity
     * returns null.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * Starts at the default locale's first day of the week, for example Calendar.SUNDAY (1) or
     * Calendar.MONDAY (2), until setWeekStartDay replaces it. The setter does no range check, so
     * callers must pass a Calendar day constant.
     */
    private static int weekStartDay = Calendar.getInstance().getFirstDayOfWeek();
    public static int getWeekStartDay() { return weekStartDay; }
    public static void setWeekStartDay(int weekStartDay) { ShiftrApplication.weekStartDay = weekStartDay; }
    /**
     * Null until onCreate builds it. onActivityStarted, onActivityResumed and clearCurrentActivity
     * all dereference it.
     */
    private static CrashReporter hockeyConfig;

    public static CrashReporter getHockeyConfig() { return hockeyConfig; }

    private static boolean networkCheckEnabled = true;

    /**
     * Created at the top of onCreate so its timing covers the rest of startup. This class never
     * ends it and only hands it out through getStartupTrace.
     */
    private ITimedEvent startupTrace;

    /**
     * The running application, set at the start of onCreate.
     */
    private static ShiftrApplication instance;

    public static ShiftrApplication getInstance() { return instance; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any initializer runs, so code called from them can already reach the
        // application through getInstance.
        instance = this;

        // Create a trace for the app startup time.
        startupTrace = Analytics.getInstance().createTimedEvent("AppStartupTime", "ClientDurationMS");

        Resources resources = getResources();

        // Initialize the SessionManager.
        SessionManager.initialize(this);
        // Read only after SessionManager.initialize, which must come first. The same flag also
        // becomes the feedback helper's enabled switch in initUserVoice.
        boolean dataSharingAllowed = SessionManager.getInstance().isUserDataSharingAllowed();

        hockeyConfig = new CrashReporter(
                getString(R.string.hockey_app_id),
                resources.getBoolean(R.bool.hockey_allow_crash_reporting),  // Is CrashReporter allowed for this device
                resources.getBoolean(R.bool.hockey_allow_update_checking),  // Is Update Checking allowed for this device
                resources.getBoolean(R.bool.hockey_allow_send_crashes) && dataSharingAllowed,  // Sending Crash data is allowed if the device allows AND this user allows
                resources.getBoolean(R.bool.hockey_allow_send_logs) && dataSharingAllowed      // Sending logs in Crash reports is allowed if the device allows AND this user allows
                );

        Logger.setEnabled(resources.getBoolean(R.bool.logging_enabled));

        // Report failed SharedHelperUtils assertions to HockeyApp
        ols.microsoft.com.sharedhelperutils.logging.Logger.initialize(0, 1,
                new ols.microsoft.com.sharedhelperutils.logging.Logger.AssertListener() {
                    @Override
                    public void onAssert(String pMessage) {
                        // Each failed assertion is saved as an AssertionError for the current
                        // thread, so it is reported like a crash without being thrown here.
                        ExceptionHandler.saveException(new AssertionError(pMessage), Thread.currentThread(), new CrashListener());
                    }
                });

        // Gets one name per analytics back end whose resource flag is on. For example, with only
        // aria_enabled true the set is {"aria"}.
        HashSet<String> services = new HashSet<>();

        if(getResources().getBoolean(R.bool.aria_enabled)) services.add("aria");
        if(getResources().getBoolean(R.bool.localytics_enabled)) services.add("localytics");

        Analytics.getInstance().initialize(
                this,
                resources.getBoolean(R.bool.allow_logging_personally_identifiable_information),
                services);

        Analytics.getInstance().setUserProperty("BuildType", "release");
        Analytics.getInstance().setUserProperty("Platform", "Android");
        // The three integer resources go to RatingsConfig in constructor order: a screen count and
        // then two day counts.
        RatingsPreferences.initialize(
                this,
                new RatingsConfig(
                    getResources().getInteger(R.integer.ratings_num_screens_requirement),
                    getResources().getInteger(R.integer.ratings_num_days_requirement),
                    getResources().getInteger(R.integer.ratings_num_days_between_prompts_requirement)));

        registerActivityLifecycleCallbacks(new m(this));
        registerActivityLifecycleCallbacks(new ac());

        initUserVoice(this, dataSharingAllowed, resources.getBoolean(R.bool.allow_user_voice_screenshots));

        // The flag is false on a fresh process, so the support SDK is installed here on each
        // start. It can only be true if an install already succeeded in this process.
        if(!helpShiftReady) {
            initHelpShift();
        }

        // A new random UUID on every process start, so each launch gets its own service session
        // id.
        ShiftrDataService.setSessionId(DateHelper.generateUuid());

        O365Auth.initialize(this, new AdalConfig(this), User.class);

        // Runs last, so the earlier initializers see null fonts.
        loadFonts();
    }

    public ITimedEvent getStartupTrace() { return startupTrace; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Logs "TRUE" only for HARDKEYBOARDHIDDEN_NO, meaning a keyboard is attached. Both
        // HARDKEYBOARDHIDDEN_YES and HARDKEYBOARDHIDDEN_UNDEFINED log "FALSE".
        Analytics.getInstance()
                .logEventWithProperty("UserConfiguration", "HardKeyboardAttached", (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? "TRUE" : "FALSE");
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Logs the same keyboard event as onConfigurationChanged for each context built from an
        // override configuration, before delegating to super.
        Analytics.getInstance()
                .logEventWithProperty("UserConfiguration", "HardKeyboardAttached", (overrideConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) ? "TRUE" : "FALSE");

        return super.createConfigurationContext(overrideConfiguration);
    }

    public void initHelpShift() {
        // In-app notifications are turned on and use the regular text font's asset name and the
        // notification drawable.
        InstallConfig defaultConfig = new InstallConfig.Builder()
                .setEnableInAppNotification(true)
                .setFont(getString(R.string.segoeui_regular))
                .setNotificationIcon(R.drawable.ic_notification)
                .build();

        // Core is bound to the Support implementation before install is called.
        Core.init(Support.getInstance());
        try {
            // If install throws InstallException, helpShiftReady stays false and the exception is
            // logged, but onCreate carries on.
            Core.install(this, getString(R.string.help_shift_api_key), getString(R.string.help_shift_domain),  getString(R.string.help_shift_app_id), defaultConfig);
            helpShiftReady = true;
        }
        catch(InstallException exception) {
            Logger.logInfo("GifHeaderParser", "Invalid HelpShift Install Credentials");
            ols.microsoft.com.sharedhelperutils.logging.Logger.logException(exception, 1);
        }

        // Set whether or not the install succeeded.
        Support.setDelegate(new HelpShiftListener());
    }

    /**
     * Turns each support SDK callback into one analytics event name. Arguments are ignored, except
     * the reply text, which picks one of three events.
     */
    private class HelpShiftListener implements Support.Delegate {
        @Override
        public void sessionBegan() {
            Analytics.getInstance().logEvent("HelpShiftSessionBegin");
        }

        @Override
        public void sessionEnded() {
            Analytics.getInstance().logEvent("HelpShiftSessionEnd");
        }

        @Override
        public void newConversationStarted(String s) {
            Analytics.getInstance().logEvent("HelpShiftNewConversationStarted");
        }

        @Override
        public void conversationEnded() {
            // Only session, conversation start, reply, survey, attachment and notification events
            // are logged.
        }

        @Override
        public void userRepliedToConversation(String s) {
            // An exact, case-sensitive match against two fixed reply texts. Any other reply,
            // including null, logs the generic reply event.
            if (TextUtils.equals(s, "User accepted the solution")) {
                Analytics.getInstance().logEvent("HelpShiftNewMessageUserAcceptedSolution");
            } else if (TextUtils.equals(s, "User rejected the solution")) {
                Analytics.getInstance().logEvent("HelpShiftNewMessageUserRejectedSolution");
            } else {
                Analytics.getInstance().logEvent("HelpShiftUserRepliedToConversationWithMessage");
            }
        }

        @Override
        public void userCompletedCustomerSatisfactionSurvey(int i, String s) {
            Analytics.getInstance().logEvent("HelpShiftUserCompletedCustomerSatisfactionSurvey");
        }

        @Override
        public void displayAttachmentFile(File file) {
            Analytics.getInstance().logEvent("HelpShiftDisplayAttachment");
        }

        @Override
        public void didReceiveNotification(int i) {
            Analytics.getInstance().logEvent("HelpShiftUserReceivedInAppNotification");
        }
    }

    /**
     * Static so it can be called with any Context. Its domain and client key strings come from
     * that context's resources, and both flags are passed through unchanged.
     */
    public static void initUserVoice(Context context, boolean enabled, boolean screenshots) {
        UserVoiceHelper.initialize(context.getString(R.string.user_voice_domain),
            context.getString(R.string.user_voice_client_key),
            context.getString(R.string.user_voice_client_secret),
            context,
            enabled,
            screenshots);
    }

    /**
     * Each asset path comes from a string resource. Typeface.createFromAsset throws if an asset is
     * missing, which would end onCreate at this point.
     */
    private void loadFonts() {
        AssetManager assets = getAssets();
        Resources resources = this.getResources();

        iconFont        = Typeface.createFromAsset(assets, resources.getString(R.string.icon_font));
        segoeRegularFont   = Typeface.createFromAsset(assets, resources.getString(R.string.segoeui_regular));
        segoeLightFont  = Typeface.createFromAsset(assets, resources.getString(R.string.segoeui_light));
        segoeSemiboldFont = Typeface.createFromAsset(assets, resources.getString(R.string.segoeui_semibold));
        segoeBoldFont    = Typeface.createFromAsset(assets, resources.getString(R.string.segoeui_bold));
    }

    public static Activity getCurrentActivity()
    {
        // Returns null both when no activity was ever set and when the weakly held one has been
        // collected or cleared.
        return currentActivity == null ? null : currentActivity.get();
    }

    public static void setCurrentActivity(Activity pActivity)
    {
        // Passing null still wraps it, so getCurrentActivity returns null afterward.
        currentActivity = new WeakReference<>(pActivity);
    }

    /**
     * Called from each activity's onStart; the crash reporter checks for updates for it.
     */
    public void onActivityStarted(Activity activity)
    {
        hockeyConfig.registerForUpdates(activity);
    }

    /**
     * Called from each activity's onResume; the crash reporter registers it for crash reports.
     */
    public static void onActivityResumed(Activity activity)
    {
        hockeyConfig.registerForCrashes(activity);
    }

    /**
     * Called from each activity's onPause: no activity is current until the next one starts, and
     * update checks stop.
     */
    public void clearCurrentActivity()
    {
        setCurrentActivity(null);
        hockeyConfig.unregisterForUpdates();
    }

    /**
     * Whether the network service checks the connection before its calls. True on each new process
     * until setNetworkCheckEnabled changes it.
     */
    public static boolean isNetworkCheckEnabled() { return networkCheckEnabled; }
    public static void setNetworkCheckEnabled(boolean enabled) { networkCheckEnabled = enabled; }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files once super has attached the base context, before onCreate
        // runs.
        MultiDex.install(this);
    }
}
