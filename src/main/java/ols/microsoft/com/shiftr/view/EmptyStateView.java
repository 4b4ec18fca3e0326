package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;

/**
 * Shows what an empty screen would hold: an icon glyph, a title and a detail line, taken from the
 * emptyStateIcon, emptyStateTitle and emptyStateDetail attributes. The detail can be replaced
 * later.
 */
public class EmptyStateView extends LinearLayout {

    private final View contentView;
    private final TextView detailView;

    public EmptyStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_empty_state, this, true);

        contentView = findViewById(R.id.empty_state_content);
        TextView iconView = (TextView) findViewById(R.id.empty_state_icon);
        TextView titleView = (TextView) findViewById(R.id.empty_state_title);
        detailView = (TextView) findViewById(R.id.empty_state_detail);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EmptyStateView);
        iconView.setText(array.getString(R.styleable.EmptyStateView_emptyStateIcon));
        titleView.setText(array.getString(R.styleable.EmptyStateView_emptyStateTitle));
        detailView.setText(array.getString(R.styleable.EmptyStateView_emptyStateDetail));
        array.recycle();
    }

    public void setEmptyStateDetailText(String text) {
        detailView.setText(text);
    }

    /**
     * Makes the view visible and plays its entrance.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        onShown();
    }

    /**
     * Called when the screen holding this view comes into sight: the content fades in. The
     * visibility is left to the caller.
     */
    public void onShown() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        contentView.startAnimation(fadeIn);
    }
}
