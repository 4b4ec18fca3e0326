/*
 * Tests of the ratings prompt. Each prompt is forced by writing the ratings shared preferences so
 * that the next screen reaches the screen count, with enough earlier days of use and no last
 * prompt date. The test then resets the RatingsPreferences singleton by reflection, initializes it
 * again from the app's thresholds, and opens a screen. rate clicks the score's child in the score
 * row and submits. The After hook clears the singleton so state does not carry over between tests.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.AppTestBase;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.DateListSerializer;
import ols.microsoft.com.shiftr.ratings.RatingsConfig;
import ols.microsoft.com.shiftr.ratings.RatingsPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ratings prompt shows on the screen that reaches the screen and day counts, and a score leads
 * to the store, to feedback or to no more prompts.
 */
public class RatingsPromptTest extends AppTestBase {

    @After
    public void forgetRatingsState() throws Exception {
        // Setting the static instance to null makes the next initialize build a fresh object from
        // the stored preferences.
        Field instance = RatingsPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aHighScoreLeadsToTheStore() throws Exception {
        signInAndLoad("bob@contoso.com");
        Activity screen = screenWithDuePrompt();
        View prompt = rate(screen, 10);
        assertEquals(app.getString(R.string.ratings_end_play_store), ((TextView) prompt.findViewById(R.id.action_button)).getText());

        prompt.findViewById(R.id.action_button).performClick();
        // The store button starts an activity whose data is the app's store link.
        assertEquals("market://details?id=ols.microsoft.com.shiftr", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void aLowScoreAsksForFeedbackWhichNeedsTheNetwork() throws Exception {
        signInAndLoad("bob@contoso.com");
        Activity screen = screenWithDuePrompt();
        View prompt = rate(screen, 3);

        // With no active network, the feedback action shows the no-network snackbar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prompt.findViewById(R.id.action_button).performClick();
        waitFor("the feedback message", () -> app.getString(R.string.error_no_network_uservoice)
                .equals(DeveloperSettingsTest.snackbarText(screen)));
    }

    @Test
    public void noThanksEndsThePrompts() throws Exception {
        signInAndLoad("bob@contoso.com");
        // a score of 7 or 8 only thanks
        View prompt = rate(screenWithDuePrompt(), 8);
        // A thanks-only score hides the action buttons.
        assertEquals(View.GONE, prompt.findViewById(R.id.buttons_container).getVisibility());
        prompt = rate(screenWithDuePrompt(), 5);
        prompt.findViewById(R.id.no_thanks_button).performClick();

        Activity later = screenWithDuePrompt();
        // screenWithDuePrompt resets the count, the days and the last prompt date, so the prompt
        // stays away only because of what No thanks stored.
        assertNull(promptOf(later));
    }

    /**
     * Stores one screen short of the prompt and enough earlier days of use, as the app's
     * thresholds ask, and opens a screen.
     */
    private Activity screenWithDuePrompt() throws Exception {
        Resources resources = app.getResources();
        int screens = resources.getInteger(R.integer.ratings_num_screens_requirement);
        int days = resources.getInteger(R.integer.ratings_num_days_requirement);
        List<Date> earlierDays = new ArrayList<>();
        // Worked example: if days is 3, the dates are the day starts of 3, 2 and 1 days ago,
        // oldest first, and today is left out. 24L makes the product a long.
        for (int day = days; day > 0; day--) {
            earlierDays.add(DateHelper.getDayStart(new Date(System.currentTimeMillis() - day * 24L * 60 * 60 * 1000)));
        }
        // Storing screens - 1 makes the screen opened below the one that reaches the count. commit
        // writes synchronously, so the values are stored before initialize reads them.
        app.getSharedPreferences("ols.microsoft.com.shiftr.common.RatingsPreferences", Context.MODE_PRIVATE).edit()
                .putInt("numScreensKey", screens - 1)
                .putString("lastAppOpenedDateListKey", DateListSerializer.toJson(earlierDays))
                .remove("lastPromptDateKey")
                .commit();
        forgetRatingsState();
        RatingsPreferences.initialize(app, new RatingsConfig(screens, days,
                resources.getInteger(R.integer.ratings_num_days_between_prompts_requirement)));
        return start(SingleFragmentActivity.class, SingleFragmentActivity.createIntent(app, 13));
    }

    /** Picks the score in the prompt on the screen and submits it; returns the prompt's view. */
    private View rate(Activity screen, int score) {
        RatingsDialogFragment prompt = promptOf(screen);
        View view = prompt.getView();
        ((ViewGroup) view.findViewById(R.id.ratings_view)).getChildAt(score).performClick();
        view.findViewById(R.id.submit_button).performClick();
        return view;
    }

    private static RatingsDialogFragment promptOf(Activity screen) {
        // Scans the activity's fragments for the prompt dialog and returns null when there is
        // none.
        for (android.app.Fragment fragment : screen.getFragmentManager().getFragments()) {
            if (fragment instanceof RatingsDialogFragment) {
                return (RatingsDialogFragment) fragment;
            }
        }
        return null;
    }
}
