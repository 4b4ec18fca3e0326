/*
 * Holds one team row and builds teams from server TeamResponse objects. fromResponse copies the
 * id, tenant, name and file storage fields and leaves the time zone, start day and the three
 * counts null; the two-argument form carries those five values over from a stored team, so taking
 * the server's copy does not wipe them. getComparator sorts teams by name.
 */
package microsoft.com.shiftr.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.TeamResponse;

/**
 * A team the user belongs to. The server sends its name and file storage; the time zone and the
 * first day of the week come from the team's settings, and the counts from the sync feed.
 */
public class Team {

    /**
     * Primary key of the TEAM table; TeamDao reads and writes it as column 0.
     */
    private String id;
    private String tenantId;
    private String name;
    private String timeZone;
    private String startDayOfWeek;
    private String fileStorageUrl;
    private String fileStorageId;
    /**
     * The three counts are nullable Integers, so a team never given a count stores NULL rather
     * than 0.
     */
    private Integer unreadUserCount;
    private Integer unreadConversations;
    private Integer memberCount;

    /**
     * Set by TeamDao when it attaches the team; null for teams just built from responses.
     */
    private transient DaoSession daoSession;
    private transient TeamDao teamDao;

    public Team() {
    }

    public Team(String id, String tenantId, String name, String timeZone, String startDayOfWeek, String fileStorageUrl, String fileStorageId, Integer unreadUserCount, Integer unreadConversations, Integer memberCount) {
        this.id = id;
        this.tenantId = tenantId;
        this.name = name;
        this.timeZone = timeZone;
        this.startDayOfWeek = startDayOfWeek;
        this.fileStorageUrl = fileStorageUrl;
        this.fileStorageId = fileStorageId;
        this.unreadUserCount = unreadUserCount;
        this.unreadConversations = unreadConversations;
        this.memberCount = memberCount;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.teamDao = daoSession != null ? daoSession.getTeamDao() : null;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The team's Olson time zone code, such as "America/Los_Angeles".
     */
    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getStartDayOfWeek() {
        return startDayOfWeek;
    }

    public void setStartDayOfWeek(String startDayOfWeek) {
        this.startDayOfWeek = startDayOfWeek;
    }

    public String getFileStorageUrl() {
        return fileStorageUrl;
    }

    public void setFileStorageUrl(String fileStorageUrl) {
        this.fileStorageUrl = fileStorageUrl;
    }

    public String getFileStorageId() {
        return fileStorageId;
    }

    public void setFileStorageId(String fileStorageId) {
        this.fileStorageId = fileStorageId;
    }

    public Integer getUnreadUserCount() {
        return unreadUserCount;
    }

    public void setUnreadUserCount(Integer unreadUserCount) {
        this.unreadUserCount = unreadUserCount;
    }

    public Integer getUnreadConversations() {
        return unreadConversations;
    }

    public void setUnreadConversations(Integer unreadConversations) {
        this.unreadConversations = unreadConversations;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public static List<Team> fromResponses(List<TeamResponse> responses) {
        List<Team> teams = new ArrayList<>();
        // A null list gives an empty list; each response maps to one team, in the same order.
        if (responses != null) {
            for (TeamResponse response : responses) {
                teams.add(fromResponse(response));
            }
        }
        return teams;
    }

    public static Team fromResponse(TeamResponse response) {
        // The null arguments are the time zone, start day of week and the three counts, which this
        // mapping does not take from the response.
        return new Team(response.id, response.tenantId, response.name, null, null, response.fileStorageUrl, response.fileStorageId,
                null, null, null);
    }

    /**
     * The server's copy of a stored team: the settings and counts kept locally stay, the rest
     * comes from the response. A null team gives the response's team alone.
     */
    public static Team fromResponse(Team team, TeamResponse response) {
        // With no stored team there is nothing to keep, so the result matches the one-argument
        // form.
        if (team == null) {
            return fromResponse(response);
        }
        // Example: a stored team with time zone "Europe/Paris" and memberCount 12 keeps both,
        // while its name and file storage fields are replaced by the response's.
        return new Team(response.id, response.tenantId, response.name, team.getTimeZone(), team.getStartDayOfWeek(),
                response.fileStorageUrl, response.fileStorageId, team.getUnreadUserCount(), team.getUnreadConversations(),
                team.getMemberCount());
    }

    /**
     * Orders teams by name, ignoring case; teams without a name come last.
     */
    public static Comparator<Team> getComparator() {
        return new Comparator<Team>() {
            @Override
            public int compare(Team lhs, Team rhs) {
                // Null names are handled before compareToIgnoreCase, which cannot be called on or
                // given a null.
                if (lhs.getName() == null || rhs.getName() == null) {
                    // Trace: lhs null and rhs "A" gives 1, so lhs sorts after; lhs "A" and rhs
                    // null gives -1; both null gives 0.
                    return lhs.getName() == null ? (rhs.getName() == null ? 0 : 1) : -1;
                }
                // Case is ignored, so "alpha" sorts before "Beta" even though plain String order
                // puts uppercase letters first.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        };
    }
}
