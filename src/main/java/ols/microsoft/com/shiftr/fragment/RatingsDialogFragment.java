/*
 * Asks for a rating and then animates to a follow-up scene whose text and buttons depend on the
 * score. Tapping a rating enables submit. Submitting logs the rating as a metric and picks one of
 * three outcomes: 6 or less asks for improvement ideas, 9 or more points to the store, and 7 or 8
 * just thanks the user with the buttons hidden. The end scene is inflated up front so its buttons
 * can be wired before the transition swaps it in. Both end buttons close the dialog, and "no
 * thanks" also records a dismissal in RatingsPreferences.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.transition.Scene;
import android.support.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.util.HashMap;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.RatingsPreferences;
import ols.microsoft.com.shiftr.view.FontTextView;
import ols.microsoft.com.shiftr.view.RatingScaleView;

import org.greenrobot.eventbus.EventBus;

/**
 * This DialogFragment displays a dialog prompting the user for a rating and allowing them to
 * dismiss the dialog or submit rating. This fragment uses the {@link Scene}
 * to animate the contents of the dialog.
 *
 */
public class RatingsDialogFragment extends DialogFragment {
    private ViewGroup buttonsContainer;
    private FontTextView promptTextView;
    private Button noThanksButton;
    private Button actionButton;
    private Button submitButton;
    private RatingScaleView ratingScale;

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() can return null when the fragment is not shown as a dialog, so the window is
        // only resized when a dialog exists.
        Dialog d = getDialog();
        // Stretch the dialog to the full width.
        if (d != null) {
            d.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel runs on back press or a touch outside the dialog, not on an explicit dismiss().
        super.onCancel(dialog);
        Analytics.getInstance().logEvent("ClickOutsideDialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_ratings, container, false);

        final ViewGroup scene1 = (ViewGroup) v.findViewById(R.id.ratings_layout_container);
        // Inflated without attaching, so scene2 stays off screen until TransitionManager.go puts
        // it into scene1.
        final View scene2 = inflater.inflate(R.layout.fragment_dialog_ratings_end, container, false);
        // The end scene replaces the contents of scene1 with scene2 while keeping the dialog root.
        final Scene endScene = new Scene(scene1, scene2);

        ratingScale = (RatingScaleView) v.findViewById(R.id.ratings_view);
        submitButton = (Button) v.findViewById(R.id.submit_button);
        // These views are looked up in scene2, not in v, because they belong only to the end
        // scene.
        actionButton = (Button) scene2.findViewById(R.id.action_button);
        noThanksButton = (Button) scene2.findViewById(R.id.no_thanks_button);
        buttonsContainer = (ViewGroup)(scene2.findViewById(R.id.buttons_container));
        promptTextView = (FontTextView)scene2.findViewById(R.id.prompt_text_view);

        ratingScale.setRatingsOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButton.setEnabled(true);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is read at submit time, so later taps on the scale before submitting
                // are reflected.
                int eventRating = ratingScale.getRating();
                // Report the chosen rating as a metric.
                HashMap<String, Double> metrics = new HashMap<>();
                metrics.put("Rating", (double)eventRating);
                Analytics.getInstance().sendEventWithPropertiesAndMetrics("RecommendRating", null, metrics);

                // A rating of 6 shows the improve prompt and the suggest button, 9 or 10 shows the
                // store prompt, and 7 or 8 hides the buttons container.
                if (eventRating <= 6) {
                    promptTextView.setText(getString(R.string.ratings_end_prompt_improve));
                    actionButton.setText(getString(R.string.ratings_end_suggest_button));
                } else if (eventRating >= 9) {
                    promptTextView.setText(getString(R.string.ratings_end_prompt_play_store));
                    actionButton.setText(getString(R.string.ratings_end_play_store));

                } else {
                    promptTextView.setText(getString(R.string.ratings_end_prompt_thanks));
                    buttonsContainer.setVisibility(View.GONE);
                }

                android.support.transition.AutoTransition changeFragment = new android.support.transition.AutoTransition();
                // AutoTransition animates the switch from the rating view to the end scene.
                TransitionManager.go(endScene, changeFragment);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the same threshold of 6 as submit, so the action matches the prompt
                // shown; 7 or 8 never reaches here because the buttons are hidden.
                if (isLowScore()) {
                    EventBus.getDefault().post(new UIEvent(506));
                    Analytics.getInstance().logEvent("ClickSendFeedback");
                } else {
                    EventBus.getDefault().post(new UIEvent(570));
                    Analytics.getInstance().logEvent("ClickGoToAppStore");
                }
                RatingsDialogFragment.this.dismiss();
            }
        });

        noThanksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLowScore()) {
                    Analytics.getInstance().logEvent("ClickNoThanksFromLowScore");
                } else {
                    Analytics.getInstance().logEvent("ClickNoThanksFromHighScore");
                }
                // The dismissal is recorded before the dialog closes.
                RatingsPreferences.getInstance().dismiss();
                RatingsDialogFragment.this.dismiss();
            }
        });

        return v;
    }

    public boolean isLowScore() {
        // The null check comes before unboxing, and a missing rating counts as not low.
        return ratingScale.getRating() != null && ratingScale.getRating() <= 6;
    }
}
