// Stands in for the maker's messaging library (ols.microsoft.com.messaging): the holder of one
// message row.
package ols.microsoft.com.messaging.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ols.microsoft.com.chat.model.ChatMessage;

public abstract class MessageViewHolder<M extends ChatMessage> extends RecyclerView.ViewHolder {

    private final Context context;

    public MessageViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Shows the message in the row.
     */
    public abstract void bind(M message);
}
