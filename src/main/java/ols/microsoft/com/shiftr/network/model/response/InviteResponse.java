/*
 * Holds an invite as the server sends it, and implements Serializable. Equality and hashing both
 * use inviteCode alone.
 */
package ols.microsoft.com.shiftr.network.model.response;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * An invite to a team; two invites with the same code are the same invite.
 */
public class InviteResponse implements Serializable {
    public String inviteCode;
    public String email;
    public String tenantId;
    public String tenantDomain;
    public String teamId;
    public String teamName;
    public String senderFirstName;
    public String senderLastName;
    public String receiverFirstName;
    public String receiverLastName;
    public String identityProviderType;
    public boolean canCreateAccount;

    @Override
    public boolean equals(Object o) {
        // Two invites whose codes are both null also count as equal, since TextUtils.equals treats
        // two nulls as equal. Email, team and the other fields never take part.
        return o instanceof InviteResponse && TextUtils.equals(inviteCode, ((InviteResponse) o).inviteCode);
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0, which keeps hashCode consistent with equals for hash sets and
        // maps.
        return inviteCode == null ? 0 : inviteCode.hashCode();
    }
}
