package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.ratings.DateHelper;

/**
 * A shift's colour, day and time range, with an optional "view shift" link.
 */
public class ShiftInfoView extends LinearLayout {

    private final View themeColorView;
    private final TextView dateView;
    private final TextView timeRangeView;
    private final TextView viewShiftLink;

    public ShiftInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_shift_info, this, true);

        themeColorView = findViewById(R.id.shift_info_theme_color);
        dateView = (TextView) findViewById(R.id.shift_info_date);
        timeRangeView = (TextView) findViewById(R.id.shift_info_time_range);
        viewShiftLink = (TextView) findViewById(R.id.shift_info_view_shift);
        viewShiftLink.setVisibility(View.GONE);
    }

    /**
     * A working shift shows its start and end times; any other shift shows its range the way
     * events are shown, as whole days where it covers them.
     */
    public void setShiftData(Shift shift) {
        Context context = getContext();
        shift.applyColorTheme(context, themeColorView, false);
        dateView.setText(DateHelper.formatWeekdayDate(context, shift.getStartTime()));
        if (TextUtils.equals(shift.getShiftType(), "Working")) {
            timeRangeView.setText(DateHelper.formatDateRange(context, shift.getStartTime(), shift.getEndTime()));
        } else {
            timeRangeView.setText(DateHelper.formatEventRange(context, null, shift.getStartTime(), shift.getEndTime()));
        }
    }

    /**
     * A null listener hides the link.
     */
    public void setViewShiftClickListener(View.OnClickListener listener) {
        viewShiftLink.setOnClickListener(listener);
        viewShiftLink.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }
}
