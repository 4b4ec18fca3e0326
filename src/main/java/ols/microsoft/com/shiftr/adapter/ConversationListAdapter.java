/*
 * Shows conversations in a RecyclerView and keeps the backing list sorted with
 * Conversation.comparator(). Each insert, move, change or removal is reported through the matching
 * notify call. The constructor sorts the caller's list in place and caches a group icon and three
 * text colors. bindConversation then combines that list, the session's current user and these
 * cached values to fill each row. A long press opens a dialog whose option list depends on the
 * conversation type and mute state. Each option is forwarded, with the row view tagged by
 * conversation id, to one of the six listeners that setOptionsListener copies from a
 * ConversationOptionsListener.
 */
package ols.microsoft.com.shiftr.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;

/**
 * recyclerView adapter used for displaying conversations
 */
public class ConversationListAdapter extends RecyclerView.Adapter {

    /**
     * The caller's own list, sorted in place by the constructor and changed by the add, update and
     * remove methods; an index into it is the adapter position.
     */
    private List<Conversation> conversations;
    /**
     * The same order is used for the initial sort and for finding the insertion point in
     * updateConversation.
     */
    private Comparator<Conversation> comparator;
    private Context context;
    /**
     * Read once from SessionManager at construction and never refreshed; its id decides unread
     * state, the other participants and mute state on every bind.
     */
    private User currentPerson;
    /**
     * Filled only when the constructor gets a non-null context; otherwise the icon stays null and
     * the colors stay 0.
     */
    private Drawable groupIcon;
    private int primaryTextColor;
    private int greyTextColor;
    private int secondaryTextColor;

    /**
     * Filled by setOptionsListener and null until then; the item click listener is attached to
     * each row on bind, and the rest are called from the long-press dialog.
     */
    private View.OnClickListener itemClickListener;
    private View.OnClickListener muteListener;
    private View.OnClickListener unmuteListener;
    private View.OnClickListener secondOptionListener;
    private View.OnClickListener thirdOptionListener;
    private View.OnClickListener fourthOptionListener;


    /**
     * Collections.sort reorders data in place, so the caller sees the same order as the adapter.
     */
    public ConversationListAdapter(Context context, List<Conversation> data) {

        this.context = context;
        this.conversations = data;

        currentPerson = SessionManager.getInstance().getCurrentUser();
        comparator = Conversation.comparator();

        Collections.sort(conversations, comparator);

        // we don't want to resolve these every time we bind a conversation
        if (this.context != null) {
            groupIcon = ContextCompat.getDrawable(context, R.drawable.ic_group);
            primaryTextColor = ContextCompat.getColor(context, R.color.text_color_primary);
            greyTextColor = ContextCompat.getColor(context, R.color.grey4);
            secondaryTextColor = ContextCompat.getColor(context, R.color.secondary_grey_text);
        }
    }

    /**
     * Adds a list of conversations to the end of the list.
     */
    public void addConversations(List<Conversation> conversationsToAdd) {

        // Appends without re-sorting, so the list stays sorted only if the new items already
        // follow the last one. Example: 10 existing and 5 added gives notifyItemRangeInserted(10, 5).
        int length = conversations.size();
        conversations.addAll(length, conversationsToAdd);

        // The inserted range starts at the old size, so existing rows keep their positions and are
        // not rebound.
        notifyItemRangeInserted(length, conversationsToAdd.size());
    }

    /**
     * Updates the list for a single conversation.
     * @param conversation The conversation to update
     */
    public void updateConversation(Conversation conversation, boolean animate) {
        // A null conversation is logged through Logger and then ignored by the check below, so the
        // list and view stay unchanged.
        Logger.assertNotNull("Conversation cannot be null", conversation, 1);
        if (conversation != null) {

            // Check to see if we are already in the list.
            int conversationPosition = conversations.indexOf(conversation);

            // indexOf relies on Conversation.equals, so an updated object that equals a listed one
            // is handled as already present rather than inserted twice.
            boolean inserted = false;
            if (conversationPosition == -1) {

                // Insert the conversation at its sorted position.
                int length = conversations.size();
                // Linear scan for the first item that sorts after the new one; inserting in front
                // of it keeps the order. Example: for [A, C] and a new B, compare(C, B) > 0 at i =
                // 1, so B goes to 1 and notifyItemInserted(1) is sent.
                for (int i = 0; i < length; i++) {

                    Conversation iConversation = conversations.get(i);
                    if (comparator.compare(iConversation, conversation) > 0) {

                        conversations.add(i, conversation);

                        // Add the conversation at it's position and notify at i.
                        notifyItemInserted(i);

                        inserted = true;
                        break;
                    }
                }

                // No item sorted after it, for example because the list is empty, so it is
                // appended at the old size and that index is notified.
                if (!inserted) {

                    conversations.add(conversation);
                    notifyItemInserted(length);
                }
            } else if (animate) {

                // The conversation moved, but everything else updated in place.
                int length = conversations.size();
                for (int i = 0; i < length; i++) {

                    // Case 1 - We've bumped into ourself and changing in place.
                    if (i == conversationPosition) {

                        conversations.set(conversationPosition, conversation);
                        notifyItemChanged(conversationPosition);
                        break;
                    }

                    Conversation iConversation = conversations.get(i);
                    if (comparator.compare(iConversation, conversation) > 0) {

                        // i > conversation.
                        // Case 2 - We go back a bit if we are after our current position.
                        if ((i > conversationPosition) && (i > 0)) {
                            i -= 1;
                        }

                        // Example: for [A, B, C, X], if X now sorts before B, X is removed from 3
                        // and inserted at 1, then notifyItemMoved(3, 1) and notifyItemChanged(1).
                        if (i != conversationPosition) {

                            conversations.remove(conversationPosition);
                            conversations.add(i, conversation);
                            notifyItemMoved(conversationPosition, i);

                            // notifyItemMoved only relocates the row, so this call redraws it with
                            // the new preview, time and unread state.
                            notifyItemChanged(i);
                        }

                        break;
                    } else if (i == (length - 1)) {

                        // Case 3 - we are the end of the list.
                        conversations.add(conversation);
                        notifyItemMoved(conversationPosition, length);
                        break;
                    }
                }
            } else {

                // Simply update in place - don't let it jump around
                conversations.set(conversationPosition, conversation);
                // With animate false the item keeps its index even if its new sort key belongs
                // elsewhere, so the list can drift from comparator order.
                notifyItemChanged(conversationPosition);
            }
        }
    }

    /**
     * Removes only the first conversation whose id matches. TextUtils.equals treats two null ids
     * as equal, and when nothing matches, the list and view are unchanged.
     */
    public void removeConversation(String id) {
        int length = conversations.size();
        for (int i = 0; i < length; i++) {
            Conversation iConversation = conversations.get(i);
            if (TextUtils.equals(iConversation.getId(), id)) {
                conversations.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Every row uses the same layout, so viewType is not consulted.
        return createConversationHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder returns only ConversationViewHolder instances.
        bindConversation((ConversationViewHolder) holder, position);
    }

    public ConversationViewHolder createConversationHolder(ViewGroup parent, final int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the view itself while still
        // using the parent's layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_conversation_item, parent, false);

        return new ConversationViewHolder(itemView);
    }

    public void bindConversation(final ConversationViewHolder holder, final int position) {

        // position indexes the backing list directly because this adapter has no header or footer
        // rows.
        final Conversation conversation = conversations.get(position);
        Logger.assertNotNull("Conversation should never be null", conversation, 1);
        if (conversation != null) {

            // currentPerson must be non-null here; its id is used for the unread flag, the
            // participant list and the mute lookup below.
            String currentEmployeeId = currentPerson.getUserId();
            boolean isUnread = conversation.hasUnreadFor(currentEmployeeId);

            holder.pictureView.setImageLoader(ImageLoaders.getDefault());

            // getUsers receives the current user's id. When it returns no one, the avatar falls
            // back to the current user; a private chat shows its first user; any other chat shows
            // the cached group icon.
            final List<User> users = conversation.getUsers(currentEmployeeId);
            if (users.isEmpty()) {

                holder.pictureView.setData(currentPerson);
            } else if (conversation.isPrivate()) {

                User otherEmployee = users.get(0);
                holder.pictureView.setData(otherEmployee);
            } else {

                holder.pictureView.setDrawable(groupIcon);
            }

            String groupTitle = conversation.getDisplayName(context);

            holder.nameView.setText(groupTitle);
            // Unread state sets fonts and colors on the name, time and preview together. Each call
            // sets a value in both cases, so a recycled holder never keeps the previous row's
            // style.
            holder.nameView.setTypeface(isUnread ? ShiftrApplication.segoeBoldFont : ShiftrApplication.segoeRegularFont);

            String relativeTime = DateHelper.formatRelativeDate(context, conversation.getLastModifiedTime(), true);
            holder.timeView.setText(relativeTime);
            holder.timeView.setTextColor(isUnread ? primaryTextColor : secondaryTextColor);
            holder.timeView.setTypeface(isUnread ? ShiftrApplication.segoeSemiboldFont : ShiftrApplication.segoeRegularFont);

            holder.previewView.setText(conversation.getPreviewText(context));
            holder.previewView.setTextColor(isUnread ? primaryTextColor : greyTextColor);
            holder.previewView.setTypeface(isUnread ? ShiftrApplication.segoeSemiboldFont : ShiftrApplication.segoeRegularFont);
            holder.unreadIndicator.setVisibility(isUnread ? View.VISIBLE : View.INVISIBLE);

            holder.itemView.setOnClickListener(itemClickListener);
            // The shared listeners receive only the view, so this tag is how they learn which
            // conversation was tapped.
            holder.itemView.setTag(conversation.getId());

            // Show mute icon, if conversation is muted
            boolean isMuted = false;
            ConversationToUser conversationToUser = conversation.getConversationToUser(currentEmployeeId);
            // A missing ConversationToUser entry for the current user counts as not muted.
            if (conversationToUser != null && conversationToUser.isMuted()) {
                isMuted = true;
            }

            // GONE rather than INVISIBLE frees the icon's space in unmuted rows.
            holder.muteIconView.setVisibility(isMuted ? View.VISIBLE: View.GONE);

            // Attach long click listener, to prepare for the context menu dialog appearance
            final boolean finalIsMuted = isMuted;
            // The listener captures this bind's conversation, holder and mute flag; each rebind
            // replaces it, so it reflects the latest bind.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    int optionsId;

                    // Update long click menu based on current conversation's conversation type
                    if (finalIsMuted) {

                        // "Group", "Private" and "TeamChat" map to 0 to 2. "Unspecified" maps to 3
                        // and any other string to -1; both reach the default below, which logs an
                        // error and uses the team chat list.
                        int conversationType;
                        switch (conversation.getConversationType()) {

                            case "Group":
                                conversationType = 0;
                                break;
                            case "Private":
                                conversationType = 1;
                                break;
                            case "TeamChat":
                                conversationType = 2;
                                break;
                            case "Unspecified":
                                conversationType = 3;
                                break;
                            default:
                                conversationType = -1;
                        }

                        // Context menu for muted conversation
                        switch (conversationType) {

                            case 0:
                                optionsId = R.array.group_chat_conversation_options_list_with_unmute;
                                break;
                            case 1:
                                optionsId = R.array.private_chat_conversation_options_list_with_unmute;
                                break;
                            case 2:
                                optionsId = R.array.team_chat_conversation_options_list_with_unmute;
                                break;
                            default:
                                Logger.logError("Unexpected conversation type of type " + conversation.getConversationType(), 2);
                                optionsId = R.array.team_chat_conversation_options_list_with_unmute;
                                break;
                        }
                    } else {

                        // Same type mapping as the muted branch, but every case picks the list
                        // variant that offers mute instead of unmute.
                        int conversationType;
                        switch (conversation.getConversationType()) {

                            case "Group":
                                conversationType = 0;
                                break;
                            case "Private":
                                conversationType = 1;
                                break;
                            case "TeamChat":
                                conversationType = 2;
                                break;
                            case "Unspecified":
                                conversationType = 3;
                                break;
                            default:
                                conversationType = -1;
                        }

                        // Context menu for unmuted conversation
                        switch (conversationType) {

                            case 0:
                                optionsId = R.array.group_chat_conversation_options_list_with_mute;
                                break;
                            case 1:
                                optionsId = R.array.private_chat_conversation_options_list_with_mute;
                                break;
                            case 2:
                                optionsId = R.array.team_chat_conversation_options_list_with_mute;
                                break;
                            default:
                                Logger.logError("Unexpected conversation type of type " + conversation.getConversationType(), 2);
                                optionsId = R.array.team_chat_conversation_options_list_with_mute;
                                break;
                        }
                    }

                    // Prepare the dialog
                    AlertDialog.Builder longClickDialog = new AlertDialog.Builder(context);
                    // which is the tapped index in the chosen array. Index 0 calls unmute or mute
                    // according to the captured flag, and 1 to 3 call the second, third and fourth
                    // listeners.
                    longClickDialog.setItems(optionsId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // In private chats, item 1 maps to the fourth option listener.
                            if (TextUtils.equals(conversation.getConversationType(), "Private") && which == 1) {
                                fourthOptionListener.onClick(holder.itemView);
                            } else {

                                switch (which) {

                                    case 0:
                                        if (finalIsMuted) {
                                            unmuteListener.onClick(holder.itemView);
                                        } else {
                                            muteListener.onClick(holder.itemView);
                                        }
                                        break;
                                    case 1:
                                        secondOptionListener.onClick(holder.itemView);
                                        break;
                                    case 2:
                                        thirdOptionListener.onClick(holder.itemView);
                                        break;
                                    case 3:
                                        fourthOptionListener.onClick(holder.itemView);
                                        break;
                                    default:
                                        // Indices above 3 are only logged, and no listener is
                                        // called.
                                        Logger.logError("Unhandled click positon " + which, 1);
                                }
                            }
                        }
                    });
                    AlertDialog dialog = longClickDialog.create();
                    dialog.show();
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Sets the listener for the conversation list. The listener provides click listeners for every item.
     * @param listener A listener that provides click listeners for each item.
     */
    public void setOptionsListener(ConversationOptionsListener listener) {

        // A null listener clears every handler. Either way notifyDataSetChanged() is called afterwards.
        if (listener == null) {
            itemClickListener = null;
            muteListener = null;
            unmuteListener = null;
            secondOptionListener = null;
            thirdOptionListener = null;
            fourthOptionListener = null;
        } else {

            // Each getter is read once here. A listener object that later returns different values
            // has no effect until setOptionsListener is called again.
            itemClickListener = listener.getItemClickListener();
            muteListener = listener.getMuteListener();
            unmuteListener = listener.getUnmuteListener();
            secondOptionListener = listener.getSecondOptionListener();
            thirdOptionListener = listener.getThirdOptionListener();
            fourthOptionListener = listener.getFourthOptionListener();
        }
        // Rebinding every row is what pushes the new item click listener onto visible holders,
        // since bindConversation attaches it.
        notifyDataSetChanged();
    }

    /**
     * Interface providing the click listeners used by the conversation view holders.
     */
    public interface ConversationOptionsListener {

        View.OnClickListener getItemClickListener();

        View.OnClickListener getMuteListener();

        View.OnClickListener getUnmuteListener();

        View.OnClickListener getSecondOptionListener();

        View.OnClickListener getThirdOptionListener();

        View.OnClickListener getFourthOptionListener();
    }

    /**
     * Looks up the row's child views once per holder, so binding does not search the view tree
     * each time.
     */
    public class ConversationViewHolder extends RecyclerView.ViewHolder {
        public ContactPictureView pictureView;
        public TextView nameView;
        public TextView timeView;
        public TextView previewView;
        public View unreadIndicator;
        public TextView muteIconView;

        public ConversationViewHolder(View itemView) {
            super(itemView);

            pictureView = (ContactPictureView) itemView.findViewById(R.id.conversation_item_group_contact_picture);
            nameView = (TextView) itemView.findViewById(R.id.conversation_item_conversation_name);
            timeView = (TextView) itemView.findViewById(R.id.conversation_item_last_modified_time);
            previewView = (TextView) itemView.findViewById(R.id.conversation_item_preview_message);
            unreadIndicator = itemView.findViewById(R.id.conversation_item_unread_indicator);
            muteIconView = (TextView) itemView.findViewById(R.id.conversation_item_mute);

            pictureView.setDisableBadge(true);
        }
    }
}
