package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;

/**
 * Covers its parent with a spinner and an optional message. While shown it takes every touch, so
 * the screen under it can't be used. It starts hidden.
 */
public class BlockingProgressView extends FrameLayout {

    private final TextView messageView;

    public BlockingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_blocking_progress, this, true);
        messageView = (TextView) findViewById(R.id.blocking_progress_message);

        setBackgroundColor(ContextCompat.getColor(context, R.color.blocking_progress_background));
        setClickable(true);
        setVisibility(View.GONE);
    }

    public void show() {
        show(null);
    }

    /**
     * An empty or null message shows the spinner alone.
     */
    public void show(String message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
