// Stands in for the maker's contact picker library (contactpicker): a RecyclerView adapter listing
// contacts, with selection, a selection limit and filtering.
package com.microsoft.ols.shared.contactpicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.microsoft.ols.shared.contactpicker.listener.ContactPickerListener;
import com.microsoft.ols.shared.contactpicker.model.ContactItem;
import com.microsoft.ols.shared.contactpicker.viewholder.ContactViewHolder;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.image.ImageLoader;

/**
 * Rows are headerItemCount rows of the subclass, then the displayed contacts, then footerItemCount
 * rows of the subclass. The displayed contacts are those matching the filter; without a filter, all
 * contacts (or none, if the adapter was made not to show them unfiltered). Clicking a contact
 * toggles its selection, as far as the selection limit allows, and tells the listener.
 */
public abstract class BaseContactAdapter<T extends ContactItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Selection limits: no contact can be selected, one (a new pick replaces the old), or any
     * number.
     */
    public static final int SELECTION_NONE = 0;
    public static final int SELECTION_SINGLE = 1;
    public static final int SELECTION_MULTIPLE = 2;

    protected int headerItemCount = 0;
    protected int footerItemCount = 0;
    /**
     * In the order they were selected.
     */
    protected final List<T> selectedContacts = new ArrayList<>();
    protected final List<T> displayedItems = new ArrayList<>();

    private final Context context;
    private final List<T> contacts;
    private final boolean showAllUnfiltered;
    private final ContactPickerListener listener;
    private final ImageLoader imageLoader;
    private final int selectionLimit;
    private String filterQuery;

    public BaseContactAdapter(Context context, List<T> contacts, boolean showAllUnfiltered,
                              ContactPickerListener listener, ImageLoader imageLoader, int selectionLimit) {
        this.context = context;
        this.contacts = contacts == null ? new ArrayList<T>() : new ArrayList<>(contacts);
        this.showAllUnfiltered = showAllUnfiltered;
        this.listener = listener;
        this.imageLoader = imageLoader;
        this.selectionLimit = selectionLimit;
        applyFilter();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The layout of a contact row (see ContactViewHolder for the ids it holds).
     */
    protected abstract int getItemLayout();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayout(), parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int index = position - headerItemCount;
        if (index >= 0 && index < displayedItems.size()) {
            bindContact(holder, displayedItems.get(index));
        }
    }

    @Override
    public int getItemViewType(int position) {
        int index = position - headerItemCount;
        return index >= 0 && index < displayedItems.size() ? displayedItems.get(index).getItemType() : 0;
    }

    @Override
    public int getItemCount() {
        return headerItemCount + displayedItems.size() + footerItemCount;
    }

    protected void bindContact(RecyclerView.ViewHolder viewHolder, T contact) {
        setupItemView(viewHolder.itemView, contact);
        if (viewHolder instanceof ContactViewHolder) {
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            holder.pictureView.setImageLoader(imageLoader);
            holder.pictureView.setData(contact);
            holder.pictureView.setSelected(selectedContacts.contains(contact));
            holder.nameText.setText(contact.getName(context));
            String subtitle = contact.getSubtitle();
            holder.secondLineText.setText(subtitle);
            holder.secondLineText.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Ties a row's view to its contact: the tag, the content description and the click that toggles
     * the selection. A null contact (a row of the subclass) leaves the view without a click handler.
     */
    protected void setupItemView(View itemView, final T contact) {
        itemView.setTag(contact);
        if (contact == null) {
            itemView.setContentDescription(null);
            itemView.setOnClickListener(null);
        } else {
            itemView.setContentDescription(contact.getDescription(context));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContactClicked(contact);
                }
            });
        }
    }

    private void onContactClicked(T contact) {
        boolean selected = false;
        if (selectionLimit != SELECTION_NONE) {
            selected = !selectedContacts.contains(contact);
            if (selected) {
                selectContact(contact);
            } else {
                deselectContact(contact);
            }
        }
        if (listener != null) {
            listener.onContactCheckedChanged(contact, selected);
        }
    }

    /**
     * Selects the contact without telling the listener. With a single selection, it replaces the
     * selected contact; a list that allows no selection stays unselected.
     */
    public void selectContact(T contact) {
        if (selectionLimit == SELECTION_NONE || selectedContacts.contains(contact)) {
            return;
        }
        if (selectionLimit == SELECTION_SINGLE) {
            selectedContacts.clear();
        }
        selectedContacts.add(contact);
        notifyDataSetChanged();
    }

    /**
     * Selects each contact whose getContactId is the id.
     */
    public void selectContactById(String id) {
        for (T contact : contacts) {
            if (TextUtils.equals(contact.getContactId(), id)) {
                selectContact(contact);
            }
        }
    }

    /**
     * Deselects the contact without telling the listener.
     */
    public void deselectContact(T contact) {
        if (selectedContacts.remove(contact)) {
            notifyDataSetChanged();
        }
    }

    public List<T> getSelectedContacts() {
        return new ArrayList<>(selectedContacts);
    }

    /**
     * All contacts, whatever the filter shows.
     */
    public List<T> getContacts() {
        return contacts;
    }

    /**
     * Replaces the contacts; the current filter applies to them.
     */
    public void setContacts(List<T> newContacts) {
        contacts.clear();
        contacts.addAll(newContacts);
        applyFilter();
    }

    /**
     * Adds contacts (such as search results) and displays them.
     */
    public void addContacts(List<T> newContacts) {
        contacts.addAll(newContacts);
        displayedItems.addAll(newContacts);
        notifyDataSetChanged();
    }

    /**
     * Displays the contacts whose matches accepts the query; null displays them unfiltered.
     */
    public void filter(String query) {
        filterQuery = query;
        applyFilter();
    }

    private void applyFilter() {
        displayedItems.clear();
        if (filterQuery == null) {
            if (showAllUnfiltered) {
                displayedItems.addAll(contacts);
            }
        } else {
            for (T contact : contacts) {
                if (contact.matches(filterQuery)) {
                    displayedItems.add(contact);
                }
            }
        }
        notifyDataSetChanged();
    }
}
