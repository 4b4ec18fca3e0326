// Stands in for the maker's messaging library (ols.microsoft.com.messaging): a RecyclerView adapter
// listing a conversation's messages, newest first, each in the row of its kind (own message, other
// user's message, system feed comment).
package ols.microsoft.com.messaging.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.chat.model.ChatMessage;
import ols.microsoft.com.messaging.viewholder.MessageViewHolder;

public abstract class MessageListAdapter<VH extends MessageViewHolder, M extends ChatMessage> extends RecyclerView.Adapter<VH> {

    private static final int VIEW_TYPE_MY_MESSAGE = 0;
    private static final int VIEW_TYPE_OTHER_MESSAGE = 1;
    private static final int VIEW_TYPE_FEED_COMMENT = 2;

    /**
     * The messages by position: index 0 is the newest.
     */
    protected final List<M> items = new ArrayList<>();

    private final Context context;

    public MessageListAdapter(Context context, List<M> messages) {
        this.context = context;
        if (messages != null) {
            items.addAll(messages);
        }
    }

    public Context getContext() {
        return context;
    }

    public abstract VH createMyMessageViewHolder(View myMessageView);

    public abstract VH createOtherMessageViewHolder(View otherMessageView);

    public abstract VH createFeedCommentViewHolder(View feedCommentView);

    protected abstract int getMyMessageLayout();

    protected abstract int getOtherMessageLayout();

    protected abstract int getFeedCommentLayout();

    /**
     * Replaces the messages; the list is newest first.
     */
    public void setMessages(List<M> messages) {
        items.clear();
        items.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Adds a new message at position 0.
     */
    public void addMessage(M message) {
        items.add(0, message);
        notifyItemInserted(0);
    }

    /**
     * Replaces the message equal to the given one and redraws its row; one not listed is ignored.
     */
    public void updateMessage(M message) {
        int position = items.indexOf(message);
        if (position >= 0) {
            items.set(position, message);
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        M message = items.get(position);
        if (message.isSystemMessage()) {
            return VIEW_TYPE_FEED_COMMENT;
        }
        return message.isOwnMessage() ? VIEW_TYPE_MY_MESSAGE : VIEW_TYPE_OTHER_MESSAGE;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_MY_MESSAGE:
                return createMyMessageViewHolder(inflater.inflate(getMyMessageLayout(), parent, false));
            case VIEW_TYPE_OTHER_MESSAGE:
                return createOtherMessageViewHolder(inflater.inflate(getOtherMessageLayout(), parent, false));
            default:
                return createFeedCommentViewHolder(inflater.inflate(getFeedCommentLayout(), parent, false));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
