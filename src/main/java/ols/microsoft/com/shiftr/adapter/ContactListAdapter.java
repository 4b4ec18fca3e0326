/*
 * Adapts a list of users for a contact picker and adds up to two special rows around the base
 * adapter's contacts. The first is an optional add-contact row at position 0. The second is an
 * all-teams chat row right after the last contact, shown when the session settings enable
 * user-based conversations. getItemViewType marks these rows as types 2 and 3, onCreateViewHolder
 * inflates matching holders for them, and onBindViewHolder binds them here while passing every
 * other position to the base class. bindContact adds a selection background and a second line
 * showing either the member's positions or a cross-team note; the inherited headerItemCount and
 * footerItemCount track the extra rows.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.adapter.BaseContactAdapter;
import com.microsoft.ols.shared.contactpicker.listener.ContactPickerListener;
import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;
import com.microsoft.ols.shared.contactpicker.viewholder.ContactViewHolder;

import java.util.HashMap;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.image.ImageLoader;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.interfaces.ItemMarker;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.DateHelper;

/**
 * Basic ContactAdapter.
 */
public class ContactListAdapter extends BaseContactAdapter<User> {

    //used only for AddContactViewHolder
    private static ImageLoader imageLoader;

    /**
     * Position tags keyed by member id. bindContact reads the list for each contact that has a
     * member and calls isEmpty on it, so every such id needs an entry, even if it is an empty
     * list.
     */
    private HashMap<String, List<Tag>> positionsByMemberId;
    private boolean userBasedConversations;
    private boolean showAddContact;
    private View.OnClickListener addContactClickListener;
    /**
     * Starts false, so the constructor always computes footerItemCount as 0; only
     * setAddContactSelected can turn the footer on.
     */
    private boolean addContactSelected = false;
    /**
     * When true, contacts outside the team get a second line naming their teams instead of a
     * generic outside-your-team note.
     */
    private boolean crossTeamHeader = false;

    public ContactListAdapter(Context context,
                              List<User> items,
                              HashMap<String, List<Tag>> positionsByMemberId,
                              boolean initTeamMapWithAllEntriesForTeamId,
                              ContactPickerListener contactSelectionListener,
                              ImageLoader imageLoader,
                              int selectionLimit,
                              boolean showAddContact,
                              boolean crossTeamHeader) {
        super(context, items, initTeamMapWithAllEntriesForTeamId, contactSelectionListener, imageLoader, selectionLimit);
        // The setting is read once here, so later changes to it do not reach an existing adapter.
        this.userBasedConversations = SessionManager.getInstance().getSettings().useUserBasedConversations;
        this.showAddContact = showAddContact;
        // With showAddContact true, the add-contact row takes position 0 and every contact moves
        // down by one; for example, the first contact is then at position 1.
        headerItemCount = this.showAddContact ? 1 : 0; //the add contact item gets the first position
        footerItemCount = addContactSelected && userBasedConversations ? 1 : 0;
        // The field is static and shared by all instances. Each construction replaces it, and
        // AddContactViewHolder reads it when it is created.
        this.imageLoader = imageLoader;
        this.positionsByMemberId = positionsByMemberId;
        this.crossTeamHeader = crossTeamHeader;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.view_holder_contact_item;
    }

    @Override
    protected void bindContact(RecyclerView.ViewHolder viewHolder, User contact) {
        super.bindContact(viewHolder, contact);

        Context context = getContext();
        // The background is set in both branches because holders are reused; without the else, a
        // recycled row could keep the selected color.
        if (selectedContacts.contains(contact)) {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_color));
        } else {
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

        if (viewHolder instanceof ContactViewHolder) {
            TextView secondLine = ((ContactViewHolder) viewHolder).secondLineText;

            if (contact.getMember() == null) { //user does not belong to my team
                secondLine.setVisibility(View.VISIBLE);

                List<String> teams = contact.getTeamNames();
                // A null team list counts as zero teams and gets the no-team text.
                int teamCount = teams == null ? 0 : teams.size();
                String secondLineString;
                if (crossTeamHeader) {
                    if (teamCount == 0) {
                        secondLineString = context.getString(R.string.recipient_list_cross_team_second_line_header_no_team);
                    } else {
                        Resources res = context.getResources();
                        String formattedTeamList = DateHelper.joinList(teams, false, context);
                        // The plural form is chosen by teamCount, and the joined names are passed
                        // as the format argument. For example, two teams select the quantity
                        // string for 2 with both names joined.
                        secondLineString = res.getQuantityString(R.plurals.recipient_list_cross_team_second_line_header, teamCount, formattedTeamList);
                    }

                } else {
                    secondLineString = context.getString(R.string.recipient_list_cross_team_second_line_header_outside_your_team);
                }
                secondLine.setText(secondLineString);
                secondLine.setTextColor(ContextCompat.getColor(context, R.color.primary_background));
            } else {
                // Contacts on the user's team show their position names in grey; the map lookup
                // must not return null here.
                List<Tag> memberPositions = this.positionsByMemberId.get(contact.getMember().getId());
                if (!memberPositions.isEmpty()) {
                    secondLine.setText(Tag.joinNames(memberPositions, context));
                    secondLine.setVisibility(View.VISIBLE);
                    secondLine.setTextColor(ContextCompat.getColor(context, R.color.grey4));
                } else { //if there are no positions assigned, display nothing.
                    secondLine.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setAddContactClickListener(View.OnClickListener listener) {
        this.addContactClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 2 and 3 come from getItemViewType; every other type, including 0, is built by the
        // base adapter.
        if (viewType == 2) { //add contact view holder
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_add_contact_item, parent, false);
            holder = new AddContactViewHolder(view);

        } else if (viewType == 3) { //all-teams chat
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_cross_team_search_item, parent, false);
            holder = new CrossTeamChatViewHolder(view);

        } else {
            // all other cases
            holder = super.onCreateViewHolder(parent, viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This is checked before the cross-team case, so position 0 is always the add-contact row
        // whenever that row is shown.
        if (showAddContact && position == 0) { //new Group chat
            if (holder instanceof AddContactViewHolder) {
                setupItemView(holder.itemView, null);
                holder.itemView.setOnClickListener(addContactClickListener);
                ((AddContactViewHolder) holder).pictureView.setText(getContext().getString(R.string.add_contact_icon_text));

            } else {
                // A mismatched holder is logged and left unbound rather than throwing.
                Logger.reportError("First item must be of type AddContactViewHolder", 1);
            }

        } else if (userBasedConversations && position == getCrossTeamPosition()) {
            if (holder instanceof CrossTeamChatViewHolder) {
                setupItemView(holder.itemView, null);
                // Removes any click listener left from an earlier binding of this reused holder.
                holder.itemView.setOnClickListener(null);
            } else {
                Logger.reportError("Last item must be of type CrossTeamChatViewHolder", 1);
            }

        } else {
            super.onBindViewHolder(holder, position);
        }

    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // headerItemCount is 1 exactly when showAddContact is true, so only position 0 can match.
        if (showAddContact && position < headerItemCount) { //the add contact position shows only for group chat
            viewType = 2; //add contact view type

        } else if (userBasedConversations && position == getCrossTeamPosition()) { //all teams chat
            viewType = 3;
        }
        return viewType;
    }

    /**
     * The slot right after the last contact. For example, with the add-contact row and 5 displayed
     * contacts, the contacts fill positions 1 to 5 and this returns 6.
     */
    protected int getCrossTeamPosition() {
        return displayedItems.size() + headerItemCount;
    }

    public void setAddContactSelected(boolean addContactSelected) {
        // An unchanged value returns early, which avoids a full list rebind.
        if (addContactSelected == this.addContactSelected) {
            return;
        }
        this.addContactSelected = addContactSelected;
        // The footer row exists only when add-contact is selected and user-based conversations are
        // on.
        footerItemCount = this.addContactSelected && userBasedConversations ? 1 : 0;
        notifyDataSetChanged();
    }

    public void removeContact(User contact) {
        // A contact that is not selected is left untouched.
        if (getSelectedContacts().contains(contact)) {
            deselectContact(contact);
        }
    }

    /* ---------------------- View Holders ----------------------- */

    public static class AddContactViewHolder extends RecyclerView.ViewHolder {
        public ContactPictureView pictureView;

        public AddContactViewHolder(View v) {
            super(v);
            // Reads the static imageLoader, so an adapter must have been constructed before the
            // first of these holders is created.
            this.pictureView = (ContactPictureView) v.findViewById(R.id.add_contact_picture_icon);
            pictureView.setImageLoader(imageLoader);
        }
    }

    /**
     * Holds no views of its own; onBindViewHolder only sets up its item view and clears its click
     * listener.
     */
    public static class CrossTeamChatViewHolder extends RecyclerView.ViewHolder implements ItemMarker {

        public CrossTeamChatViewHolder(View v) {
            super(v);
        }
    }

    /* ---------------------- Contact Selection Listener ----------------------- */

    public interface ContactSelectionListener extends ContactPickerListener {}

}
