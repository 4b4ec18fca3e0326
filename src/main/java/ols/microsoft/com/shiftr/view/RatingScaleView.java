/*
 * Builds eleven equal-width score cells in code, keeps the picked score in a nullable field, and
 * restyles every cell whenever that score changes.
 */
package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;

/**
 * A row of the scores 0 to 10. A tap picks a score, marks it and then calls the listener.
 */
public class RatingScaleView extends LinearLayout {

    /**
     * Inclusive top score, so the cell array holds MAX_RATING + 1 entries and each index equals
     * its score.
     */
    private static final int MAX_RATING = 10;

    private final TextView[] scoreViews = new TextView[MAX_RATING + 1];
    /**
     * Boxed so that "nothing picked" (null) stays distinct from a picked score of 0.
     */
    private Integer rating;
    private View.OnClickListener ratingsOnClickListener;

    public RatingScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // 12 dp in pixels; at density 2 this gives 24 px above and below each number.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        for (int score = 0; score <= MAX_RATING; score++) {
            // Final copy of the loop counter for the anonymous listener to capture.
            final int value = score;
            TextView scoreView = new FontTextView(context);
            scoreView.setText(String.valueOf(score));
            scoreView.setGravity(Gravity.CENTER);
            scoreView.setPadding(0, padding, 0, padding);
            scoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The score is stored before the outside listener runs, so that listener
                    // already sees the new value through getRating.
                    setRating(value);
                    if (ratingsOnClickListener != null) {
                        ratingsOnClickListener.onClick(v);
                    }
                }
            });
            // Zero width with weight 1 splits the row's width evenly among the eleven cells.
            addView(scoreView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            scoreViews[score] = scoreView;
        }

        showRating();
    }

    public void setRatingsOnClickListener(View.OnClickListener listener) {
        this.ratingsOnClickListener = listener;
    }

    /**
     * @return the picked score, or null before one is picked.
     */
    public Integer getRating() {
        return rating;
    }

    private void setRating(int rating) {
        this.rating = rating;
        showRating();
    }

    private void showRating() {
        Context context = getContext();
        for (int score = 0; score <= MAX_RATING; score++) {
            // The null check comes first because comparing a null Integer with an int would throw
            // when it unboxes.
            boolean picked = rating != null && rating == score;
            scoreViews[score].setSelected(picked);
            scoreViews[score].setBackgroundColor(ContextCompat.getColor(context, picked ? R.color.interactive_color : R.color.white));
            scoreViews[score].setTextColor(ContextCompat.getColor(context, picked ? R.color.white : R.color.text_color_primary));
        }
    }
}
