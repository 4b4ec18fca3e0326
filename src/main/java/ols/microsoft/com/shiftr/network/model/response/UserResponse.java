package ols.microsoft.com.shiftr.network.model.response;

import java.io.Serializable;
import java.util.List;

/**
 * A user account; teamNames lists the teams of a user found by a search.
 */
public class UserResponse implements Serializable {
    public String userId;
    public String tenantId;
    public String firstName;
    public String lastName;
    public String displayName;
    public String primaryEmail;
    public String verifiedPhoneNumber;
    public String pictureUrl;
    public String locale;
    public String authMechanism;
    public List<String> teamNames;
}
