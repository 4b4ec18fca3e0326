package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;

/**
 * TextView in one of the app's fonts, chosen by the shiftrFont attribute: regular (the default),
 * light, semibold, bold or icon. The icon font draws the glyphs of the icon_* strings.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this, context, attrs);
    }

    /**
     * Shared with FontEditText. The fonts stay null until ShiftrApplication has loaded them, and
     * then the view keeps its default typeface.
     */
    static void applyFont(TextView view, Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        int font = array.getInt(R.styleable.FontTextView_shiftrFont, 0);
        array.recycle();

        Typeface typeface;
        switch (font) {
            case 1:
                typeface = ShiftrApplication.segoeLightFont;
                break;
            case 2:
                typeface = ShiftrApplication.segoeSemiboldFont;
                break;
            case 3:
                typeface = ShiftrApplication.segoeBoldFont;
                break;
            case 4:
                typeface = ShiftrApplication.iconFont;
                break;
            default:
                typeface = ShiftrApplication.segoeRegularFont;
                break;
        }

        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }
}
