// Stands in for the maker's contact picker library (contactpicker): the contact that its lists,
// pictures and listeners work with. The app's Member and User implement it.
package com.microsoft.ols.shared.contactpicker.model;

import android.content.Context;

public interface ContactItem {

    /**
     * The id that BaseContactAdapter.selectContactById looks for.
     */
    String getContactId();

    /**
     * The name shown in a contact row.
     */
    String getName(Context context);

    /**
     * The second line of a contact row; empty for none.
     */
    String getSubtitle();

    /**
     * Shown by ContactPictureView when there is no picture.
     */
    String getInitials();

    String getPictureUrl();

    /**
     * The view type of the contact's row.
     */
    int getItemType();

    /**
     * The row's content description; null for none.
     */
    String getDescription(Context context);

    /**
     * Whether the contact passes the list's filter (the text typed in the search field).
     */
    boolean matches(Object condition);
}
