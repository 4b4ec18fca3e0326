/*
 * A horizontal row of a day name and a text check mark, where the whole row is the tap target.
 * setDaySelected keeps the flag, the mark's glyph and the view's selected state in step. A click
 * runs it with the flipped flag and then calls the listener if one is set, while calls from code,
 * reset included, never call the listener.
 */
package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;

/**
 * One day of the week with a check box. A tap toggles the day and tells the listener; setting the
 * day from code does not.
 */
public class WorkPreferencesDayView extends LinearLayout {

    public interface OnSelectionUpdatedListener {
        void onSelectionUpdated();
    }

    private final TextView dayView;
    private final TextView checkboxView;
    private boolean daySelected;
    private OnSelectionUpdatedListener listener;

    public WorkPreferencesDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Attaching to this puts the layout's views inside the row, where the lookups below find
        // them.
        LayoutInflater.from(context).inflate(R.layout.view_work_preferences_day, this, true);

        dayView = (TextView) findViewById(R.id.work_preferences_day_name);
        checkboxView = (TextView) findViewById(R.id.work_preferences_day_checkbox);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state changes before the listener runs, so isDaySelected already returns the
                // new value there.
                setDaySelected(!daySelected);
                if (listener != null) {
                    listener.onSelectionUpdated();
                }
            }
        });

        setDaySelected(false);
    }

    public void setDay(String day) {
        dayView.setText(day);
    }

    public boolean isDaySelected() {
        return daySelected;
    }

    public void setDaySelected(boolean selected) {
        daySelected = selected;
        checkboxView.setText(selected ? R.string.icon_checkbox_checked : R.string.icon_checkbox_empty);
        // Also passed on to the child views, so state-based drawables in the layout can follow it.
        setSelected(selected);
    }

    /**
     * Clears the selection.
     */
    public void reset() {
        setDaySelected(false);
    }

    public void setOnSelectionUpdatedListener(OnSelectionUpdatedListener listener) {
        this.listener = listener;
    }
}
