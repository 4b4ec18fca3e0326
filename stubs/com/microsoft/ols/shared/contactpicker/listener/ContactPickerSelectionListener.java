// Stands in for the maker's contact picker library (contactpicker): what a picker screen hears from
// its selected-contacts well and search field.
package com.microsoft.ols.shared.contactpicker.listener;

import com.microsoft.ols.shared.contactpicker.model.ContactItem;

public interface ContactPickerSelectionListener<T extends ContactItem> {

    /**
     * A contact was added to or removed from the selection outside the contact list.
     */
    void onContactSelectionChanged(T contact, boolean isChecked);

    /**
     * The search text changed; null or empty when cleared.
     */
    void onSearchTextChanged(String query);
}
