package ols.microsoft.com.shiftr.network.model.response;

import java.util.Date;

/**
 * When a member last read a conversation or a shift request.
 */
public class MemberReadResponse {
    public String memberId;
    public Date userLastReadTime;
}
