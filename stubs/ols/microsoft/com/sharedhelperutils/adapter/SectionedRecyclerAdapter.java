// Stands in for the maker's shared helper library (sharedhelperutils): a RecyclerView adapter that
// lists items under section labels (the app's shift request list).
package ols.microsoft.com.sharedhelperutils.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.list.ListItem;

/**
 * Rows are the items in list order; with sections, a header row (the item's getLabel) goes before
 * each item whose label differs from the item before it.
 */
public abstract class SectionedRecyclerAdapter<T extends ListItem, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Context context;
    private final List<Object> rows = new ArrayList<>();

    public SectionedRecyclerAdapter(Context context, List<T> items, boolean includeSections) {
        this.context = context;
        String lastLabel = null;
        if (items != null) {
            for (T item : items) {
                if (includeSections) {
                    String label = item.getLabel(context);
                    if (!TextUtils.isEmpty(label) && !TextUtils.equals(label, lastLabel)) {
                        rows.add(label);
                    }
                    lastLabel = label;
                }
                rows.add(item);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    protected abstract int getHeaderLayout();

    protected abstract int getItemLayout();

    protected abstract VH createViewHolder(View view, boolean isHeader);

    protected abstract void bindHeader(VH holder, String label);

    protected abstract void bindItem(VH holder, T item);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean isHeader = viewType == VIEW_TYPE_HEADER;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(isHeader ? getHeaderLayout() : getItemLayout(), parent, false);
        return createViewHolder(view, isHeader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        Object row = rows.get(position);
        if (row instanceof String) {
            bindHeader(holder, (String) row);
        } else {
            bindItem(holder, (T) row);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
