/*
 * Holds the sync progress persisted by SyncDataDao: the current user id and currentUpn, a team id,
 * the last sync time, two cursor strings and a set of flags for parts of the data.
 * isSyncDataComplete and the other query methods combine these flags. Several names map onto the
 * single teamDataReady field: hasFetchedShiftAndNotesData, isShiftsSynced and isNotesSynced. The
 * greenDAO session is supplied through setDaoSession when SyncDataDao attaches the entity, and it
 * is never persisted.
 */
package microsoft.com.shiftr.model;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

/**
 * The sync progress of the signed-in user, stored in a single row under key 0. teamId holds the
 * key of the sync feed to continue from. Each flag records one part of the team data as fetched.
 */
public class SyncState {

    /**
     * Sync feed methods that concern the user beyond the current team. They are applied even when
     * they name another team.
     */
    public static final HashSet<String> teamWideMethods = new HashSet<>(Arrays.asList("new_team", "team_updated", "team_deleted",
            "new_invite", "new_user_conversation", "new_user_message", "new_user_participants", "user_participant_left",
            "user_conversation_read", "user_conversation_title_updated", "user_conversation_options_updated"));

    private Long id;
    private String currentUserId;
    private String currentUpn;
    private boolean inSync;
    private String teamId;
    private boolean filesSynced;
    private boolean conversationsCompleted;
    /**
     * This is null until set, and SyncDataDao stores it as epoch milliseconds.
     */
    private Date lastSyncTime;
    /**
     * This field is also read and written through hasFetchedShiftAndNotesData, and read through
     * isShiftsSynced and isNotesSynced; none of those has a separate field.
     */
    private boolean teamDataReady;
    private boolean teamsSynced;
    private boolean membersSynced;
    private boolean rolesSynced;
    private boolean roleMembersSynced;
    private boolean tagsSynced;
    private boolean tagMembersSynced;
    private boolean timeOffReasonsSynced;
    private boolean usersSynced;
    private boolean shiftRequestsFullyFetched;
    /**
     * The two cursor strings are kept as given and persisted in their own columns; this class
     * never reads their content.
     */
    private String conversationCursor;
    private String shiftRequestCursor;

    /**
     * transient keeps the session and DAO out of Java serialization, and they have no SYNC_DATA
     * columns either.
     */
    private transient DaoSession daoSession;
    private transient SyncDataDao syncDataDao;

    public SyncState() {
    }

    /**
     * This takes values for the first 18 SYNC_DATA columns in column order, as
     * SyncDataDao.readEntity passes them. shiftRequestsFullyFetched starts at false and the two
     * cursor strings start at null, and all three are set separately.
     */
    public SyncState(Long id, String currentUserId, String currentUpn, boolean inSync, String teamId, boolean filesSynced,
                     boolean conversationsCompleted, Date lastSyncTime, boolean teamDataReady, boolean teamsSynced,
                     boolean membersSynced, boolean rolesSynced, boolean roleMembersSynced, boolean tagsSynced,
                     boolean tagMembersSynced, boolean timeOffReasonsSynced, boolean usersSynced,
                     boolean hasFetchedShiftAndNotesData) {
        this.id = id;
        this.currentUserId = currentUserId;
        this.currentUpn = currentUpn;
        this.inSync = inSync;
        this.teamId = teamId;
        this.filesSynced = filesSynced;
        this.conversationsCompleted = conversationsCompleted;
        this.lastSyncTime = lastSyncTime;
        this.teamDataReady = teamDataReady;
        this.teamsSynced = teamsSynced;
        this.membersSynced = membersSynced;
        this.rolesSynced = rolesSynced;
        this.roleMembersSynced = roleMembersSynced;
        this.tagsSynced = tagsSynced;
        this.tagMembersSynced = tagMembersSynced;
        this.timeOffReasonsSynced = timeOffReasonsSynced;
        this.usersSynced = usersSynced;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears the DAO reference.
        this.syncDataDao = daoSession != null ? daoSession.getSyncDataDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public String getCurrentUpn() {
        return currentUpn;
    }

    public void setCurrentUpn(String currentUpn) {
        this.currentUpn = currentUpn;
    }

    public boolean isInSync() {
        return inSync;
    }

    public void setInSync(boolean inSync) {
        this.inSync = inSync;
    }

    /**
     * The key of the sync feed to continue from.
     */
    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public boolean isFilesSynced() {
        return filesSynced;
    }

    /**
     * The Boolean parameter is unboxed on assignment, so passing null throws a
     * NullPointerException.
     */
    public void setFilesSynced(Boolean filesSynced) {
        this.filesSynced = filesSynced;
    }

    public boolean isConversationsCompleted() {
        return conversationsCompleted;
    }

    /**
     * As with setFilesSynced, a null argument throws a NullPointerException when it is unboxed.
     */
    public void setConversationsCompleted(Boolean conversationsCompleted) {
        this.conversationsCompleted = conversationsCompleted;
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isTeamDataReady() {
        return teamDataReady;
    }

    public void setTeamDataReady(boolean teamDataReady) {
        this.teamDataReady = teamDataReady;
    }

    public boolean isTeamsSynced() {
        return teamsSynced;
    }

    public void setTeamsSynced(boolean teamsSynced) {
        this.teamsSynced = teamsSynced;
    }

    public boolean isMembersSynced() {
        return membersSynced;
    }

    public void setMembersSynced(boolean membersSynced) {
        this.membersSynced = membersSynced;
    }

    public boolean isRolesSynced() {
        return rolesSynced;
    }

    public void setRolesSynced(boolean rolesSynced) {
        this.rolesSynced = rolesSynced;
    }

    public boolean isRoleMembersSynced() {
        return roleMembersSynced;
    }

    public void setRoleMembersSynced(boolean roleMembersSynced) {
        this.roleMembersSynced = roleMembersSynced;
    }

    public boolean isTagsSynced() {
        return tagsSynced;
    }

    public void setTagsSynced(boolean tagsSynced) {
        this.tagsSynced = tagsSynced;
    }

    public boolean isTagMembersSynced() {
        return tagMembersSynced;
    }

    public void setTagMembersSynced(boolean tagMembersSynced) {
        this.tagMembersSynced = tagMembersSynced;
    }

    public boolean isTimeOffReasonsSynced() {
        return timeOffReasonsSynced;
    }

    public void setTimeOffReasonsSynced(boolean timeOffReasonsSynced) {
        this.timeOffReasonsSynced = timeOffReasonsSynced;
    }

    public boolean isUsersSynced() {
        return usersSynced;
    }

    public void setUsersSynced(boolean usersSynced) {
        this.usersSynced = usersSynced;
    }

    /**
     * The team data is ready once its shifts and notes are fetched: one flag under both names.
     */
    public boolean hasFetchedShiftAndNotesData() {
        // This returns teamDataReady, so it always equals isTeamDataReady.
        return teamDataReady;
    }

    public void setHasFetchedShiftAndNotesData(boolean hasFetchedShiftAndNotesData) {
        // This changes teamDataReady, which isTeamDataReady, isShiftsSynced and isNotesSynced also
        // return.
        this.teamDataReady = hasFetchedShiftAndNotesData;
    }

    public boolean isShiftRequestsFullyFetched() {
        return shiftRequestsFullyFetched;
    }

    public void setShiftRequestsFullyFetched(boolean shiftRequestsFullyFetched) {
        this.shiftRequestsFullyFetched = shiftRequestsFullyFetched;
    }

    public String getConversationCursor() {
        return conversationCursor;
    }

    public void setConversationCursor(String conversationCursor) {
        this.conversationCursor = conversationCursor;
    }

    public String getShiftRequestCursor() {
        return shiftRequestCursor;
    }

    public void setShiftRequestCursor(String shiftRequestCursor) {
        this.shiftRequestCursor = shiftRequestCursor;
    }

    /**
     * Shifts and notes are fetched together, so both read the same flag.
     */
    public boolean isShiftsSynced() {
        return teamDataReady;
    }

    public boolean isNotesSynced() {
        return teamDataReady;
    }

    /**
     * The team, its members, roles, tags, time-off reasons and users are all fetched.
     */
    public boolean isSyncDataComplete() {
        // All nine flags must be true; with every flag set except tagMembersSynced, the result is
        // false. filesSynced, conversationsCompleted, shiftRequestsFullyFetched and inSync do not
        // take part.
        return teamDataReady && teamsSynced && membersSynced && rolesSynced && roleMembersSynced && tagsSynced
                && tagMembersSynced && timeOffReasonsSynced && usersSynced;
    }

    /**
     * The team data, shifts and notes are all fetched.
     */
    public boolean isInitialSyncComplete() {
        // This gives the same result as isSyncDataComplete in every case.
        return isSyncDataComplete();
    }

    /**
     * A sync is pending until one has brought the local data in sync.
     */
    public boolean hasPendingSync() {
        // This is true whenever inSync is false, which includes a new SyncState whose flags all
        // default to false.
        return !inSync;
    }

    public boolean areMessagesLoaded() {
        // This reports conversationsCompleted unchanged.
        return conversationsCompleted;
    }
}
