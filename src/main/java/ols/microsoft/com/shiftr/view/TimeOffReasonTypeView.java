package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import microsoft.com.shiftr.model.TimeOffReason;

/**
 * Shows the icon and the name of a time-off request's reason.
 */
public class TimeOffReasonTypeView extends LabeledIconView {

    public TimeOffReasonTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A request whose reason is not known locally hides the view.
     */
    public void showReasonType(Context context, TimeOffReason reason) {
        if (reason == null) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);
        setIcon(reason.getIconText(context));
        setText(TimeOffReason.getDisplayName(reason, context));
    }
}
