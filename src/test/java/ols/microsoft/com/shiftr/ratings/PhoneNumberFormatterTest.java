package ols.microsoft.com.shiftr.ratings;

import android.app.Application;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Live formatting of the phone number field: digits are formatted for the region as they are
 * typed, and a separator the user edits stops formatting until the field is emptied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneNumberFormatterTest {

    private SpannableStringBuilder text;

    @Before
    public void setUp() {
        text = new SpannableStringBuilder();
        Selection.setSelection(text, 0);
        text.setSpan(new PhoneNumberFormatter("US"), 0, 0, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Test
    public void typedDigitsAreFormattedForTheRegion() {
        type("6505");
        assertEquals("650-5", text.toString());

        type("551234");
        assertEquals("(650) 555-1234", text.toString());
        assertEquals(text.length(), Selection.getSelectionEnd(text));
    }

    @Test
    public void editingASeparatorStopsFormattingUntilTheFieldIsEmptied() {
        type("6505");
        text.delete(3, 4);
        type("5");
        assertEquals("65055", text.toString());

        text.clear();
        Selection.setSelection(text, 0);
        type("6505551234");
        assertEquals("(650) 555-1234", text.toString());
    }

    /**
     * Inserts each character at the cursor, as the keyboard does.
     */
    private void type(String characters) {
        for (char character : characters.toCharArray()) {
            int cursor = Selection.getSelectionEnd(text);
            text.insert(cursor < 0 ? text.length() : cursor, String.valueOf(character));
        }
    }
}
