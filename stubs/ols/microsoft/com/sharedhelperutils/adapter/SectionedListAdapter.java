// Stands in for the maker's shared helper library (sharedhelperutils): a RecyclerView adapter that
// lists items under section headers, with the list operations and the date filter the app's shift
// lists call.
package ols.microsoft.com.sharedhelperutils.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.listing.ISearchableListItem;

/**
 * Rows are the displayed items in list order; with headers shown, a header row (the item's
 * getListHeader) goes before each item whose header differs from the item before it. The displayed
 * items are all items, or those matching the filter set by filterByDate. Subclasses may put
 * itemOffset rows of their own ahead of these rows; getItemViewType is asked with positions that
 * leave those rows out, onBindViewHolder with adapter positions.
 */
public abstract class SectionedListAdapter<T extends ISearchableListItem, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected static final int VIEW_TYPE_HEADER = 0;
    protected static final int VIEW_TYPE_ITEM = 1;

    /**
     * Rows a subclass shows ahead of the sectioned rows.
     */
    protected int itemOffset = 0;

    private final Context context;
    private final boolean showHeaders;
    private List<T> shifts;
    private final List<T> items = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    private Object filterCondition;

    public SectionedListAdapter(Context context, List<T> shifts, boolean showHeaders) {
        this.context = context;
        this.showHeaders = showHeaders;
        this.shifts = shifts == null ? new ArrayList<T>() : new ArrayList<>(shifts);
        refresh();
    }

    public Context getContext() {
        return context;
    }

    protected abstract int getHeaderLayoutId();

    protected abstract int getItemLayoutId();

    protected abstract VH createHolderForView(View itemView, boolean isHeader);

    protected abstract void bindHeader(VH holder, String header);

    protected abstract void bindShift(VH holder, T shift);

    /**
     * Prepares a row's view for binding: it is tagged with the item it shows, null for a row that
     * shows none (such as a summary row), so a recycled view never keeps another row's item.
     */
    protected void setupItemView(View itemView, T item) {
        itemView.setTag(item);
    }

    /**
     * Builds header and item rows; returns null for any other view type.
     */
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != VIEW_TYPE_HEADER && viewType != VIEW_TYPE_ITEM) {
            return null;
        }
        boolean isHeader = viewType == VIEW_TYPE_HEADER;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(isHeader ? getHeaderLayoutId() : getItemLayoutId(), parent, false);
        return createHolderForView(view, isHeader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        Object row = rows.get(position - itemOffset);
        if (row instanceof String) {
            bindHeader(holder, (String) row);
        } else {
            setupItemView(holder.itemView, (T) row);
            bindShift(holder, (T) row);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return rows.size() + itemOffset;
    }

    /**
     * Replaces all items and clears the filter.
     */
    public void setShifts(List<T> shifts) {
        this.shifts = shifts == null ? new ArrayList<T>() : new ArrayList<>(shifts);
        filterCondition = null;
        refresh();
    }

    /**
     * Replaces all items with the given ones in the comparator's order, and clears the filter.
     */
    public void setShifts(List<T> shifts, Comparator<T> comparator) {
        List<T> sorted = shifts == null ? new ArrayList<T>() : new ArrayList<>(shifts);
        Collections.sort(sorted, comparator);
        setShifts(sorted);
    }

    /**
     * All items, whatever the filter shows.
     */
    public List<T> getShifts() {
        return shifts;
    }

    /**
     * The items the list displays: all items, or those matching the filter.
     */
    public List<T> getItems() {
        return items;
    }

    public void addShifts(List<T> newShifts) {
        shifts.addAll(newShifts);
        refresh();
    }

    /**
     * Adds the items and puts all items in the comparator's order.
     */
    public void addSortedShifts(List<T> newShifts, Comparator<T> comparator) {
        shifts.addAll(newShifts);
        Collections.sort(shifts, comparator);
        refresh();
    }

    /**
     * Inserts the item at index in the list of all items (see getShifts).
     */
    public void insertShift(T shift, int index) {
        shifts.add(index, shift);
        refresh();
    }

    /**
     * Removes the items whose getUniqueId is the given id.
     */
    public void removeShift(String id) {
        for (int i = shifts.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(shifts.get(i).getUniqueId(), id)) {
                shifts.remove(i);
            }
        }
        refresh();
    }

    /**
     * Displays only the items whose matchesSearchCondition accepts the date, until the items are
     * replaced.
     */
    public void filterByDate(Date date) {
        filterCondition = date;
        refresh();
    }

    private void refresh() {
        items.clear();
        rows.clear();
        String lastHeader = null;
        for (T shift : shifts) {
            if (filterCondition != null && !shift.matchesSearchCondition(filterCondition)) {
                continue;
            }
            items.add(shift);
            if (showHeaders) {
                String header = shift.getListHeader(context);
                if (!TextUtils.isEmpty(header) && !TextUtils.equals(header, lastHeader)) {
                    rows.add(header);
                }
                lastHeader = header;
            }
            rows.add(shift);
        }
        notifyDataSetChanged();
    }
}
