package ols.microsoft.com.shiftr.network.model.response;

/**
 * A role of the team; members holding an admin role manage the team.
 */
public class RoleResponse {
    public String id;
    public String tenantId;
    public String teamId;
    public String name;
    public Boolean isAdmin;
    public String state;
    public String eTag;

    public String getState() {
        return state;
    }
}
