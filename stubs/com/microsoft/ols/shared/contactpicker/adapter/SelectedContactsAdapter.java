// Stands in for the maker's contact picker library (contactpicker): a RecyclerView adapter showing
// the selected contacts as pictures with names; tapping one removes it from the selection.
package com.microsoft.ols.shared.contactpicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.model.ContactItem;
import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.image.ImageLoader;

public class SelectedContactsAdapter<T extends ContactItem> extends RecyclerView.Adapter<SelectedContactsAdapter.SelectedContactViewHolder> {

    /**
     * Hears every change of the selection, whether made here or by the app.
     */
    public interface SelectionChangedListener {
        void onSelectionChanged();
    }

    private final Context context;
    private final ImageLoader imageLoader;
    private final List<T> items = new ArrayList<>();
    private SelectionChangedListener selectionChangedListener;

    public SelectedContactsAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void setSelectionChangedListener(SelectionChangedListener listener) {
        selectionChangedListener = listener;
    }

    /**
     * The selected contacts, in the order they were added.
     */
    public List<T> getItems() {
        return new ArrayList<>(items);
    }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
        selectionChanged();
    }

    public void addItem(T item) {
        if (!items.contains(item)) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
            selectionChanged();
        }
    }

    public void removeItem(T item) {
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
            selectionChanged();
        }
    }

    private void selectionChanged() {
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged();
        }
    }

    @Override
    public SelectedContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectedContactViewHolder(context);
    }

    @Override
    public void onBindViewHolder(SelectedContactViewHolder holder, int position) {
        final T item = items.get(position);
        holder.pictureView.setImageLoader(imageLoader);
        holder.pictureView.setData(item);
        holder.nameText.setText(item.getName(context));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeItem(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A picture above a name, built in code since the library has no layouts of its own.
     */
    public static class SelectedContactViewHolder extends RecyclerView.ViewHolder {
        public final ContactPictureView pictureView;
        public final TextView nameText;

        SelectedContactViewHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout layout = (LinearLayout) itemView;
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            int padding = dp(context, 4);
            layout.setPadding(padding, padding, padding, padding);

            pictureView = new ContactPictureView(context);
            layout.addView(pictureView, new LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)));

            nameText = new TextView(context);
            nameText.setMaxLines(1);
            nameText.setEllipsize(TextUtils.TruncateAt.END);
            nameText.setMaxWidth(dp(context, 72));
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            layout.addView(nameText);
        }

        private static int dp(Context context, int value) {
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
        }
    }
}
