/*
 * Holds one member's ids, names, contact details, state, eTag, optional index and role ids. Its
 * one method reads back the state string.
 */
package ols.microsoft.com.shiftr.network.model.response;

import java.util.List;

/**
 * A team member as the server sends it.
 */
public class MemberResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String userId;
    public String displayName;
    public String firstName;
    public String lastName;
    public String pictureUrl;
    public String phoneNumber;
    public String email;
    public String state;
    public String eTag;
    public Integer index;
    public List<String> roleIds;

    /**
     * Returns state unchanged, or null when the server sent none.
     */
    public String getMemberState() {
        return state;
    }
}
