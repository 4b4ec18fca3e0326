package ols.microsoft.com.shiftr.network.model.request;

/**
 * One person invited to a conversation, by the member's cid or by email. Either may be null.
 */
public class InviteeRequest {
    public String cid;
    public String email;

    public InviteeRequest(String cid, String email) {
        this.cid = cid;
        this.email = email;
    }
}
