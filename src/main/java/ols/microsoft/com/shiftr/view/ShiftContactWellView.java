package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.listener.ContactPickerSelectionListener;

import java.util.ArrayList;
import java.util.List;

import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.R;

/**
 * The picked contacts, one chip each, above a search box. Tapping a chip removes that contact and
 * tells the listener it was deselected; typing in the box tells the listener the new search text.
 */
public class ShiftContactWellView extends LinearLayout {

    private final LinearLayout contactsContainer;
    private final EditText searchEditText;
    private final List<User> contacts = new ArrayList<>();
    private ContactPickerSelectionListener<User> listener;

    public ShiftContactWellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_shift_contact_well, this, true);

        contactsContainer = (LinearLayout) findViewById(R.id.contact_well_contacts);
        searchEditText = (EditText) findViewById(R.id.contact_well_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onSearchTextChanged(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do
            }
        });
    }

    public void setContactWellViewListener(ContactPickerSelectionListener<User> listener) {
        this.listener = listener;
    }

    /**
     * Adds a chip for the contact unless it already has one.
     *
     * @param clearSearch whether to empty the search box, which the listener hears as a new
     *                    search text.
     */
    public void addContact(final User contact, boolean clearSearch) {
        if (!contacts.contains(contact)) {
            Context context = getContext();
            TextView chip = new FontTextView(context);
            chip.setText(contact.getName(context));
            chip.setTextColor(ContextCompat.getColor(context, R.color.white));
            chip.setBackgroundColor(ContextCompat.getColor(context, R.color.interactive_color));
            int padding = Math.round(6 * getResources().getDisplayMetrics().density);
            chip.setPadding(padding * 2, padding, padding * 2, padding);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeContact(contact);
                    if (listener != null) {
                        listener.onContactSelectionChanged(contact, false);
                    }
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(padding);
            contactsContainer.addView(chip, params);
            contacts.add(contact);
        }

        if (clearSearch) {
            searchEditText.setText("");
        }
    }

    public void removeContact(User contact) {
        int index = contacts.indexOf(contact);
        if (index >= 0) {
            contacts.remove(index);
            contactsContainer.removeViewAt(index);
        }
    }

    /**
     * Removes every contact chip; the search box stays.
     */
    @Override
    public void removeAllViews() {
        contacts.clear();
        contactsContainer.removeAllViews();
    }
}
