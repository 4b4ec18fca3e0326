/*
 * Reformats a phone number field as the user types, acting as a TextWatcher on an editable text.
 * afterTextChanged replays every non-separator character through a libphonenumber
 * AsYouTypeFormatter for the given region. It then replaces the whole text with the result and
 * puts the cursor back at the formatter's remembered position. The before and on callbacks turn
 * formatting off when an edit removes or inserts a separator, and it stays off until the field is
 * emptied. isFormatting stops the watcher from reacting to its own replacement.
 */
package ols.microsoft.com.shiftr.ratings;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneNumberFormatter implements TextWatcher {

    private AsYouTypeFormatter formatter;
    private boolean isFormatting = false;
    private boolean skipNextChange;

    public PhoneNumberFormatter(final String countryCode) {
        // A null region is rejected before a formatter is built.
        if (countryCode == null) {
            throw new IllegalArgumentException();
        }
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Here count is the number of characters about to be replaced, so deleting a separator the
        // user sees triggers the reset.
        if (!isFormatting && !skipNextChange && count > 0
                && containsSeparator(s, start, count)) {
            reset();
        }
    } // beforeTextChanged

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Here count is the number of characters just inserted, so typing or pasting a separator
        // triggers the reset.
        if (!isFormatting && !skipNextChange && count > 0
                && containsSeparator(s, start, count)) {
            reset();
        }

    } // onTextChanged

    @Override
    public synchronized void afterTextChanged(Editable text) {

        if (skipNextChange) {
            // Skipping continues until the text is empty. For example, deleting the "-" in
            // "555-1234" leaves 7 characters, so formatting stays off.
            skipNextChange = (text.length() != 0);
        } else if (!isFormatting) {
            final int originalCursor = Selection.getSelectionEnd(text);
            final String formatted = getFormattedText(text, originalCursor);
            if (formatted != null) {
                final int newCursor = formatter.getRememberedPosition();
                // text.replace fires this watcher again on the same text; the flag makes those
                // nested calls do nothing.
                isFormatting = true;
                text.replace(0, text.length(), formatted, 0, formatted.length());
                // The cursor is moved only when the editable now holds exactly the formatted
                // string.
                if (formatted.equals(text.toString())) {
                    Selection.setSelection(text, newCursor);
                }
                isFormatting = false;
            } // if (formatted != null)
        } // else !skipNextChange, !isFormatting
    } // afterTextChanged

    private String getFormattedText(CharSequence value, int cursorPos) {

        final int maxPos = value.length();
        cursorPos--; // convert from a length value to an offset (the two values differ by 1)

        String formatted = null;
        char nextChar;
        char pendingChar = 0;
        boolean isCursorSet = false;

        formatter.clear(); // reset state

        for (int curPos = 0; curPos < maxPos; curPos++) {
            nextChar = value.charAt(curPos);
            if (PhoneNumberUtils.isNonSeparator(nextChar)) {
                // Each character is fed one step late, so a cursor flag set at a position applies
                // to the last non-separator at or before it. For "123" with the cursor at the end
                // (offset 2), '1' and '2' are fed plainly and '3' with its position remembered.
                if (pendingChar != 0) {
                    formatted = formatDigit(pendingChar, isCursorSet);
                    isCursorSet = false;
                } // if (pendingChar != 0)
                pendingChar = nextChar;
            } // if (PhoneNumberUtils.isNonSeparator(nextChar))
            if (curPos == cursorPos) {
                isCursorSet = true;
            } // if (curPos == cursorPos)
        } // for curPos

        // Flushes the last pending character; with no non-separators at all, formatted stays null
        // and the text is left alone.
        if (pendingChar != 0) {
            formatted = formatDigit(pendingChar, isCursorSet);
        } // if (pendingChar != 0)

        return formatted;

    } // getFormattedText

    private String formatDigit(char ch, boolean isCursorPos) {
        return isCursorPos ? formatter.inputDigitAndRememberPosition(ch) : formatter.inputDigit(ch);
    } // formatDigit


    /**
     * The formatter is cleared here as well as at the start of each format pass.
     */
    private void reset() {
        skipNextChange = true;
        formatter.clear();
    } // reset

    private boolean containsSeparator(CharSequence value, int start, int count) {
        for (int pos = start; pos < (start + count); pos++)
            if (!PhoneNumberUtils.isNonSeparator(value.charAt(pos)))
                return true;
        return false;
    } // containsSeparator


}
