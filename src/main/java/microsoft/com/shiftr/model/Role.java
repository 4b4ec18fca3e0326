/*
 * A database entity for a team role, created from network RoleResponse objects. fromResponses maps
 * a list in order, and fromResponse copies one response field by field. attach stores the
 * DaoSession and its role DAO.
 */
package microsoft.com.shiftr.model;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.RoleResponse;

public class Role {
    private transient DaoSession session;

    private String id;

    private String tenantId;

    private String state;

    private String name;

    /**
     * A boxed Boolean, so it may hold null, and unboxing a null from getAdmin throws
     * NullPointerException.
     */
    private Boolean isAdmin;

    private String eTag;

    private String teamId;

    private transient RoleDao myDao;

    public Role() {
    }

    public Role(String id, String tenantId, String state, String name, Boolean isAdmin, String eTag, String teamId) {
        this.id = id;
        this.tenantId = tenantId;
        this.state = state;
        this.name = name;
        this.isAdmin = isAdmin;
        this.eTag = eTag;
        this.teamId = teamId;
    }

    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        // A null session clears myDao too.
        myDao = daoSession != null ? daoSession.getRoleDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The getter and setter names differ (getAdmin and setIsAdmin), but both read and write the
     * same isAdmin field.
     */
    public Boolean getAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return this.eTag;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamId() {
        return this.teamId;
    }

    public static List<Role> fromResponses(List<RoleResponse> roleResponses) {
        List<Role> roles = new ArrayList<>();

        // There is no null check, so a null list throws NullPointerException, while an empty list
        // gives an empty result.
        for (RoleResponse roleResponse : roleResponses) {
            roles.add(Role.fromResponse(roleResponse));
        }

        return roles;
    }

    /**
     * State comes from response.getState() rather than a raw field, and everything else, including
     * teamId and eTag, is copied directly.
     */
    public static Role fromResponse(RoleResponse response) {
        return new Role(
                response.id,
                response.tenantId,
                response.getState(),
                response.name,
                response.isAdmin,
                response.eTag,
                response.teamId
        );
    }
}
