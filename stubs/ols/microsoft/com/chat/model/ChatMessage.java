// Stands in for the maker's chat library (ols.microsoft.com.chat): a message as the messaging
// adapter lists it. The app's Message2 implements it.
package ols.microsoft.com.chat.model;

import android.content.Context;

import java.util.Date;

public interface ChatMessage {

    String getMessageText();

    String getSenderName(Context context);

    Date getMessageDate();

    String getFormattedDate(Context context);

    /**
     * Written by the current user: listed with the "my message" row.
     */
    boolean isOwnMessage();

    /**
     * Written by the system: listed with the feed comment row.
     */
    boolean isSystemMessage();
}
