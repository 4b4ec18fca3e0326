/*
 * Pairs a user id with that user's last read time; the empty constructor leaves both null, and the
 * other constructor sets both.
 */
package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * When a user last read a conversation.
 */
public class UserReadResponse {
    public String userId;
    public Date userLastReadTime;

    public UserReadResponse() {
    }

    public UserReadResponse(String userId, Date userLastReadTime) {
        this.userId = userId;
        this.userLastReadTime = userLastReadTime;
    }
}
