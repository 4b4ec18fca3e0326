package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText in one of the app's fonts, chosen by the same shiftrFont attribute as FontTextView.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.applyFont(this, context, attrs);
    }
}
