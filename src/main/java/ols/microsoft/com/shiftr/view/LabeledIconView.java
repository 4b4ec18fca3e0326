package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;

/**
 * An icon glyph (in the icon font) followed by a label.
 */
public class LabeledIconView extends LinearLayout {

    private final TextView iconView;
    private final TextView textView;

    public LabeledIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_labeled_icon, this, true);

        iconView = (TextView) findViewById(R.id.labeled_icon_icon);
        textView = (TextView) findViewById(R.id.labeled_icon_text);
    }

    /**
     * @param icon the glyph to draw, one of the icon_* strings.
     */
    public void setIcon(String icon) {
        iconView.setText(icon);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }
}
