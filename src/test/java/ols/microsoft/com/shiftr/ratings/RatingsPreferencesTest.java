/*
 * Tests RatingsPreferences by seeding its shared-preferences file with earlier days of use and a
 * last-prompt time, creating a fresh singleton and counting the prompt events it posts on the
 * default EventBus. Each test records app opens and screens and then calls showPromptIfDue, and
 * the number of events received shows whether the prompt fired. setUp and tearDown clear the
 * static instance by reflection so each test's initialize reads its own seeded values, and the
 * test class is registered on the bus only for the length of one test.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.session.SessionManager;

import static org.junit.Assert.assertEquals;

/**
 * When the ratings prompt is due: enough screens, enough days of use and enough days since the
 * last prompt, never after the user dismissed it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RatingsPreferencesTest {

    /**
     * One day in milliseconds, used to place the last prompt and the day before now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application application;
    /**
     * Counts UIEvents of type 571 received, which the assertions compare with the number of
     * prompts expected.
     */
    private int prompts;

    @Subscribe
    public void onEvent(UIEvent event) {
        if (event.getType() == 571) {
            prompts++;
        }
    }

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        SessionManager.initialize(application);
        forgetInstance();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        forgetInstance();
    }

    @Test
    public void dueOnceScreensDaysOfUseAndGapAreReached() {
        // Yesterday plus today's open make two days of use; with one screen the count is below the
        // 2-screen threshold, and the second screen makes the prompt due.
        RatingsPreferences preferences = start(Collections.singletonList(yesterday()), null);
        preferences.recordAppOpen();
        preferences.incrementScreenCount();
        preferences.showPromptIfDue();
        assertEquals(0, prompts);

        preferences.incrementScreenCount();
        preferences.showPromptIfDue();
        assertEquals(1, prompts);
    }

    @Test
    public void opensOnOneDayCountAsOneDayOfUse() {
        // Two opens on the same day count as one day of use, below the 2-day threshold, so two
        // screens are not enough.
        RatingsPreferences preferences = start(new ArrayList<Date>(), null);
        preferences.recordAppOpen();
        preferences.recordAppOpen();
        preferences.incrementScreenCount();
        preferences.incrementScreenCount();
        preferences.showPromptIfDue();

        assertEquals(1, preferences.getAppOpenCount());
        assertEquals(0, prompts);
    }

    @Test
    public void notDueSoonAfterTheLastPrompt() {
        // A prompt 5 days ago falls inside the 30-day gap, so the prompt stays off even though
        // screens and days are enough.
        RatingsPreferences preferences = start(Collections.singletonList(yesterday()),
                new Date(System.currentTimeMillis() - 5 * DAY));
        preferences.recordAppOpen();
        preferences.incrementScreenCount();
        preferences.incrementScreenCount();
        preferences.showPromptIfDue();

        assertEquals(0, prompts);
    }

    @Test
    public void aPromptStartsTheCountsAndTheGapAnew() {
        // With thresholds of one screen and one day, a single open and a single screen make it due
        // at once; the prompt resets both counts and starts the 30-day gap, so the same steps
        // right after do not prompt again.
        RatingsPreferences preferences = start(new ArrayList<Date>(), null, new RatingsConfig(1, 1, 30));
        preferences.recordAppOpen();
        preferences.incrementScreenCount();
        preferences.showPromptIfDue();
        assertEquals(1, prompts);
        assertEquals(0, preferences.getScreenCount());
        assertEquals(0, preferences.getAppOpenCount());

        preferences.recordAppOpen();
        preferences.incrementScreenCount();
        preferences.showPromptIfDue();
        assertEquals(1, prompts);
    }

    @Test
    public void neverDueAfterDismissal() {
        RatingsPreferences preferences = start(Collections.singletonList(yesterday()), null);
        // Dismissing before any use keeps the prompt off even when every threshold is then met.
        preferences.dismiss();
        preferences.recordAppOpen();
        preferences.incrementScreenCount();
        preferences.incrementScreenCount();
        preferences.showPromptIfDue();

        assertEquals(0, prompts);
    }

    /**
     * Thresholds of 2 screens, 2 days of use and 30 days between prompts.
     */
    private RatingsPreferences start(List<Date> earlierDaysOfUse, Date lastPrompt) {
        return start(earlierDaysOfUse, lastPrompt, new RatingsConfig(2, 2, 30));
    }

    /**
     * Stores the earlier days of use and the last prompt, then creates the preferences.
     */
    private RatingsPreferences start(List<Date> earlierDaysOfUse, Date lastPrompt, RatingsConfig config) {
        // The file and key names must match the ones RatingsPreferences reads, and commit writes
        // synchronously so initialize sees the values.
        SharedPreferences.Editor editor = application
                .getSharedPreferences("ols.microsoft.com.shiftr.common.RatingsPreferences", Context.MODE_PRIVATE)
                .edit();
        editor.putString("lastAppOpenedDateListKey", DateListSerializer.toJson(earlierDaysOfUse));
        // A null last prompt leaves no stored last-prompt time.
        if (lastPrompt != null) {
            editor.putLong("lastPromptDateKey", lastPrompt.getTime());
        }
        editor.commit();
        return RatingsPreferences.initialize(application, config);
    }

    private static Date yesterday() {
        // The start of the previous day, so it is a different day from today's recorded open.
        return DateHelper.getDayStart(new Date(System.currentTimeMillis() - DAY));
    }

    /**
     * Clears the singleton so the next initialize builds a new instance from the stored values.
     */
    private static void forgetInstance() throws Exception {
        Field instance = RatingsPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
