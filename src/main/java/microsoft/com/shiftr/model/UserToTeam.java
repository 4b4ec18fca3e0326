/*
 * Links one user to one team with a role, as a greenDAO entity whose fields are public and also
 * reachable through getters and setters. attach stores the session and looks up its DAO, and
 * joinIds builds a key by concatenating two ids.
 */
package microsoft.com.shiftr.model;

public class UserToTeam {

    public String id;
    public String teamId;
    public String userId;
    public String role;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    private transient UserToTeamDao userToTeamDao;

    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        userToTeamDao = daoSession != null ? daoSession.getUserToTeamDao() : null;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getTeamId() {
        return teamId;
    }
    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getId() {
        return this.id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public UserToTeam(String id, String teamId, String userId, String role) {
        this.id = id;
        this.teamId = teamId;
        this.userId = userId;
        this.role = role;
    }

    public UserToTeam() {
    }

    /**
     * No separator is inserted, e.g. "t1" and "u2" give "t1u2"; a null part becomes the text
     * "null".
     */
    public static String joinIds(String primaryId, String relatedId) {
        return primaryId + relatedId;
    }
}
