// Stands in for the maker's shared helper library (sharedhelperutils): the item type of
// adapter.SectionedRecyclerAdapter (the app's ShiftRequest implements it).
package ols.microsoft.com.sharedhelperutils.list;

import android.content.Context;

public interface ListItem {

    /**
     * The section label the item is listed under.
     */
    String getLabel(Context context);

    boolean isSameAs(Object other);

    String getKey();
}
