package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;

/**
 * Shows how a request changes a member's time: the signed change, red for a loss and green for a
 * gain, and the new total.
 */
public class TimeChangeView extends LinearLayout {

    private final TextView changeView;
    private final TextView totalView;

    public TimeChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_time_change, this, true);

        changeView = (TextView) findViewById(R.id.time_change_change);
        totalView = (TextView) findViewById(R.id.time_change_total);
    }

    /**
     * @param change the change, for example -8.
     * @param total the total after the change.
     * @param pluralsId plurals that format a count with its unit, for example "%d hrs".
     */
    public void setTimeChange(int change, int total, int pluralsId) {
        Resources resources = getResources();
        String changeText = resources.getQuantityString(pluralsId, Math.abs(change), change);
        changeView.setText(change > 0 ? "+" + changeText : changeText);
        changeView.setTextColor(ContextCompat.getColor(getContext(), change < 0 ? R.color.status_dark_red : R.color.status_dark_green));
        totalView.setText(resources.getString(R.string.time_change_new_total,
                resources.getQuantityString(pluralsId, Math.abs(total), total)));
    }
}
