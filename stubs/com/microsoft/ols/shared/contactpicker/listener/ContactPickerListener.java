// Stands in for the maker's contact picker library (contactpicker): hears clicks on the contacts of
// a BaseContactAdapter.
package com.microsoft.ols.shared.contactpicker.listener;

import com.microsoft.ols.shared.contactpicker.model.ContactItem;

public interface ContactPickerListener {

    /**
     * Called for every click on a contact row, with whether the contact is now selected (always
     * false in a list that allows no selection).
     */
    void onContactCheckedChanged(ContactItem contact, boolean isChecked);
}
