/*
 * Tracks progress toward a ratings prompt: screen views, distinct days the app was opened, the
 * last prompt date, and a flag that stops prompting. Each value is mirrored in a field and written
 * to shared preferences by its private setter. The singleton must be created through initialize
 * before getInstance is used. recordAppOpen and incrementScreenCount build up the counts, and
 * showPromptIfDue compares them with RatingsConfig thresholds and resets them when it prompts.
 * dismiss freezes both counters and blocks prompting until resetRatingsState is called while
 * enabled.
 */
package ols.microsoft.com.shiftr.ratings;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;

/**
 * An API for managing state related to the Ratings Prompt.
 */
public class RatingsPreferences extends BasePreferences {
    /**
     * Set once by initialize and never replaced afterwards.
     */
    private static RatingsPreferences instance;

    private int screenCount;
    private Date lastPromptDate;
    private List<Date> appOpenedDates;
    private boolean shouldShowRatingsAgain;

    /**
     * Not persisted and false by default. It gates the diagnostic toasts and resetRatingsState.
     */
    private boolean enabled = false;
    private boolean allowRatingsUi;

    private RatingsConfig config;

    private RatingsPreferences(Context context, RatingsConfig config) {
        super(context);
        // When false, a due prompt still resets the session and logs, but no UI event is posted.
        allowRatingsUi = context.getResources().getBoolean(R.bool.allow_ratings_control_ui);

        // Each threshold is expected to be non-negative.
        ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("No negatives should be used for minScreens.", config.minScreens >= 0, 1);
        ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("No negatives should be used for minDaysOfUse.", config.minDaysOfUse >= 0, 1);
        ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("No negatives should be used for minDaysBetweenPrompts.", config.minDaysBetweenPrompts >= 0, 1);

        this.config = config;
        loadState();
    }

    @Override
    public String getPreferencesName() {
        return "ols.microsoft.com.shiftr.common.RatingsPreferences";
    }

    private void loadState() {
        screenCount = preferences.getInt("numScreensKey", 0);
        // A missing key yields the epoch, so on first use the days since the last prompt are very
        // large.
        lastPromptDate = new Date(preferences.getLong("lastPromptDateKey", 0));
        appOpenedDates = loadAppOpenedDates();
        shouldShowRatingsAgain = preferences.getBoolean("shouldShowRatingsAgainKey", true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    private List<Date> loadAppOpenedDates() {
        Type type = new TypeToken<List<Date>>() {}.getType();
        // Null means nothing has been stored yet, and an empty list takes its place. Sorting keeps
        // the newest date last, which recordAppOpen relies on.
        List<Date> result = getList("lastAppOpenedDateListKey", type);

        if (result == null) {
            result = new ArrayList<>();
        }

        Collections.sort(result);

        return result;
    }

    /**
     * Get the RatingsPreferences singleton.
     * Note: Must be initialized before calling this.
     */
    public static RatingsPreferences getInstance() {
        // The field is returned as it stands after the failure report.
        if (instance == null) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("RatingsPreferences was never properly initialized", 1);
        }

        return instance;
    }

    /**
     * Creates the singleton if it doesn't exist yet.
     *
     * @return An instance of RatingsPreferences.
     */
    public static RatingsPreferences initialize(Context context, RatingsConfig config) {
        // Later calls ignore their arguments, so use setConfig to change the configuration
        // afterwards.
        if (instance == null) {
            instance = new RatingsPreferences(context, config);
        }

        return instance;
    }

    /**
     * Shows the ratings prompt if it is due.
     */
    public void showPromptIfDue() {
        if (shouldPrompt()) {
            if (allowRatingsUi) {
                // Code 571 is posted only when the resource allows the ratings UI. The reset below
                // runs either way.
                EventBus.getDefault().post(new UIEvent(571));
            }

            // Reset the session
            setAppOpenedDates(new ArrayList<>());
            setScreenCount(0);
            setLastPromptDate(new Date());

            Analytics.getInstance().logEvent("RatingsMockPromptAppeared");
            Logger.logVerbose(tag, "User was prompted to provide an NPS score");
        }
    }

    /**
     * Resets the prompting schedule.
     */
    public void resetRatingsState() {
        // Does nothing unless enabled is set.
        if (getEnabled()) {
            setLastPromptDate(new Date());
            setScreenCount(0);
            setShouldShowRatingsAgain(true);
            setAppOpenedDates(new ArrayList<>());
        }
    }

    private void setAppOpenedDates(List<Date> value) {
        appOpenedDates = value;
        putString("lastAppOpenedDateListKey", DateListSerializer.toJson(value));
    }

    private void setShouldShowRatingsAgain(boolean value) {
        shouldShowRatingsAgain = value;
        putBoolean("shouldShowRatingsAgainKey", value);
    }

    /**
     * Turns off all future prompts.
     */
    public void dismiss() {
        // If they dismiss, never prompt them again
        setShouldShowRatingsAgain(false);
    }

    /**
     * Call on app open.
     */
    public void recordAppOpen() {
        if (shouldShowRatingsAgain) {
            // Comparing day starts counts each day once. For example, opens at 9:00 and 17:00 on
            // one day add a single entry.
            Date today = DateHelper.getDayStart(new Date());

            if (appOpenedDates.isEmpty() || appOpenedDates.get(appOpenedDates.size() - 1).before(today)) {
                // App has been opened for the first time today
                addAppOpenDate(today);

                if (getEnabled()) {
                    EventBus.getDefault().post(
                            new UIEvent.ShowToast("App has now been launched: " + getAppOpenCount()));
                }
            }
        }
    }

    /**
     * Call on new screen view.
     */
    public void incrementScreenCount() {
        // After dismiss the count stays frozen and nothing is persisted.
        if (shouldShowRatingsAgain) {
            ++screenCount;
            setScreenCount(screenCount);

            if (getEnabled()) {
                EventBus.getDefault().post(
                        new UIEvent.ShowToast("Screen count is now: " + screenCount + '/' + config.minScreens));
            }
        }
    }

    /**
     * Sets the current configuration.
     *
     * @param config The configuration to use
     */
    public void setConfig(RatingsConfig config) {
        this.config = config;
    }

    private boolean shouldPrompt() {
        if (shouldShowRatingsAgain) {
            // All three thresholds must hold. For example, with minimums of 10 screens, 3 days and
            // 7 days, 12 screens, 3 days and a last prompt 8 days ago give true. Math.abs makes
            // the argument order of daysBetween irrelevant.
            boolean result = getScreenCount() >= config.minScreens;
            result = result && getAppOpenCount() >= config.minDaysOfUse;
            result = result && Math.abs(DateHelper.daysBetween(new Date(), getLastPromptDate())) >=
                    config.minDaysBetweenPrompts;

            return result;
        }

        return false;
    }

    public int getScreenCount() {
        return screenCount;
    }

    private void setScreenCount(int value) {
        screenCount = value;
        putInt("numScreensKey", value);
    }

    public Date getLastPromptDate() {
        return lastPromptDate;
    }

    private void setLastPromptDate(Date value) {
        lastPromptDate = value;
        putLong("lastPromptDateKey", value.getTime());
    }

    private void addAppOpenDate(Date date) {
        this.appOpenedDates.add(date);

        // Remove old data
        int diff = appOpenedDates.size() - config.minDaysOfUse;
        if (diff > 0) {
            appOpenedDates.subList(0, diff).clear();
        }

        // Remove dates more than 30 days older than the given date
        for (ListIterator<Date> iterator = appOpenedDates.listIterator();
             iterator.hasNext(); ) {
            Date menu = iterator.next();
            // Entries whose day distance to the new date exceeds 30 are dropped, so old opens stop
            // counting toward minDaysOfUse.
            if (DateHelper.daysBetween(menu, date) > 30) {
                iterator.remove();
            }
        }

        // Save data to SharedPreferences
        putString("lastAppOpenedDateListKey", DateListSerializer.toJson(appOpenedDates));
    }

    /**
     * Counts distinct open days kept in the list, which is capped at minDaysOfUse by
     * addAppOpenDate.
     */
    public int getAppOpenCount() {
        return appOpenedDates.size();
    }
}
