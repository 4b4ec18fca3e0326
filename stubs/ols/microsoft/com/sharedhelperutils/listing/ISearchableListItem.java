// Stands in for the maker's shared helper library (sharedhelperutils): the item type of
// adapter.SectionedListAdapter (the app's Shift implements it).
package ols.microsoft.com.sharedhelperutils.listing;

import android.content.Context;

public interface ISearchableListItem {

    /**
     * The section header the item is listed under.
     */
    String getListHeader(Context context);

    /**
     * Whether the item passes a filter condition (for shifts, a Date: the shift's day).
     */
    boolean matchesSearchCondition(Object condition);

    String getUniqueId();
}
