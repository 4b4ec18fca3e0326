package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;

/**
 * Two tabs side by side, labelled by the firstToggleText and secondToggleText attributes. One tab
 * is selected at a time, the first one to begin with. A tap selects its tab and runs that tab's
 * click listener.
 */
public class ToggleControlView extends LinearLayout {

    /**
     * Hands out the click listener of each tab.
     */
    public interface OnClickToggleListener {
        View.OnClickListener getFirstClickListener();

        View.OnClickListener getSecondClickListener();
    }

    private final TextView firstTab;
    private final TextView secondTab;
    private OnClickToggleListener listener;

    public ToggleControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_toggle_control, this, true);

        firstTab = (TextView) findViewById(R.id.toggle_control_first);
        secondTab = (TextView) findViewById(R.id.toggle_control_second);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ToggleControlView);
        firstTab.setText(array.getString(R.styleable.ToggleControlView_firstToggleText));
        secondTab.setText(array.getString(R.styleable.ToggleControlView_secondToggleText));
        array.recycle();

        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstSelected(true);
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstSelected(false);
            }
        });

        showSelection(true);
    }

    public void setOnClickToggleListener(OnClickToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Selects a tab and runs its listener, as a tap on it would, so the screen follows the tab.
     */
    public void setFirstSelected(boolean firstSelected) {
        showSelection(firstSelected);

        if (listener != null) {
            View.OnClickListener clickListener = firstSelected
                    ? listener.getFirstClickListener()
                    : listener.getSecondClickListener();
            if (clickListener != null) {
                clickListener.onClick(firstSelected ? firstTab : secondTab);
            }
        }
    }

    private void showSelection(boolean firstSelected) {
        styleTab(firstTab, firstSelected);
        styleTab(secondTab, !firstSelected);
    }

    private void styleTab(TextView tab, boolean selected) {
        Context context = getContext();
        tab.setSelected(selected);
        tab.setBackgroundColor(ContextCompat.getColor(context, selected ? R.color.interactive_color : R.color.white));
        tab.setTextColor(ContextCompat.getColor(context, selected ? R.color.white : R.color.interactive_color));
    }
}
