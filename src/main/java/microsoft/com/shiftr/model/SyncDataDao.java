/*
 * Persists SyncState objects in the SYNC_DATA table through greenDAO, with a numeric key in the
 * "_id" column. createTable defines 21 columns, and their order must match the Properties
 * ordinals, the bind indices minus one and the readEntity offsets. Any column change therefore has
 * to be made in all of these places, and in both bindValues methods. Flags are written as 0 or 1
 * into NOT NULL integer columns and read back with any nonzero value as true, and dates are stored
 * as epoch milliseconds. After an insert, updateKeyAfterInsert copies the new rowid into the
 * entity, and attachEntity hands it the DAO session.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "SYNC_DATA".
 * It stores the single SyncState row, under key 0.
*/
public class SyncDataDao extends org.greenrobot.greendao.AbstractDao<SyncState, Long> {

    public static final String TABLENAME = "SYNC_DATA";
    /**
     * Set once in the constructor and passed to each attached SyncState in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity SyncState.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * The key column is "_id", declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid
         * and assigns one when an insert leaves it unbound.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.Property CurrentUserId = new org.greenrobot.greendao.Property(1, String.class, "currentUserId", false, "CURRENT_USER_ID");
        public final static org.greenrobot.greendao.Property CurrentUpn = new org.greenrobot.greendao.Property(2, String.class, "currentUpn", false, "CURRENT_UPN");
        /**
         * Boolean properties use the primitive type, which is why their columns are NOT NULL and
         * are always bound.
         */
        public final static org.greenrobot.greendao.Property InSync = new org.greenrobot.greendao.Property(3, boolean.class, "inSync", false, "IN_SYNC");
        public final static org.greenrobot.greendao.Property TeamId = new org.greenrobot.greendao.Property(4, String.class, "teamId", false, "TEAM_ID");
        public final static org.greenrobot.greendao.Property FilesSynced = new org.greenrobot.greendao.Property(5, boolean.class, "filesSynced", false, "FILES_SYNCED");
        public final static org.greenrobot.greendao.Property ConversationsCompleted = new org.greenrobot.greendao.Property(6, boolean.class, "conversationsCompleted", false, "CONVERSATIONS_COMPLETED");
        /**
         * Stored as milliseconds since the epoch; a null date stays NULL.
         */
        public final static org.greenrobot.greendao.Property LastSyncTime = new org.greenrobot.greendao.Property(7, java.util.Date.class, "lastSyncTime", false, "LAST_SYNC_TIME");
        public final static org.greenrobot.greendao.Property TeamDataReady = new org.greenrobot.greendao.Property(8, boolean.class, "teamDataReady", false, "TEAM_DATA_READY");
        public final static org.greenrobot.greendao.Property TeamsSynced = new org.greenrobot.greendao.Property(9, boolean.class, "teamsSynced", false, "TEAMS_SYNCED");
        public final static org.greenrobot.greendao.Property MembersSynced = new org.greenrobot.greendao.Property(10, boolean.class, "membersSynced", false, "MEMBERS_SYNCED");
        public final static org.greenrobot.greendao.Property RolesSynced = new org.greenrobot.greendao.Property(11, boolean.class, "rolesSynced", false, "ROLES_SYNCED");
        public final static org.greenrobot.greendao.Property RoleMembersSynced = new org.greenrobot.greendao.Property(12, boolean.class, "roleMembersSynced", false, "ROLE_MEMBERS_SYNCED");
        public final static org.greenrobot.greendao.Property TagsSynced = new org.greenrobot.greendao.Property(13, boolean.class, "tagsSynced", false, "TAGS_SYNCED");
        public final static org.greenrobot.greendao.Property TagMembersSynced = new org.greenrobot.greendao.Property(14, boolean.class, "tagMembersSynced", false, "TAG_MEMBERS_SYNCED");
        public final static org.greenrobot.greendao.Property TimeOffReasonsSynced = new org.greenrobot.greendao.Property(15, boolean.class, "timeOffReasonsSynced", false, "TIME_OFF_REASONS_SYNCED");
        public final static org.greenrobot.greendao.Property UsersSynced = new org.greenrobot.greendao.Property(16, boolean.class, "usersSynced", false, "USERS_SYNCED");
        /**
         * The entity stores ordinal 17 in the same field as TeamDataReady at ordinal 8, so a write
         * puts the same value in both columns.
         */
        public final static org.greenrobot.greendao.Property HasFetchedShiftAndNotesData = new org.greenrobot.greendao.Property(17, boolean.class, "hasFetchedShiftAndNotesData", false, "HAS_FETCHED_SHIFT_AND_NOTES_DATA");
        public final static org.greenrobot.greendao.Property ShiftRequestsFullyFetched = new org.greenrobot.greendao.Property(18, boolean.class, "shiftRequestsFullyFetched", false, "SHIFT_REQUESTS_FULLY_FETCHED");
        public final static org.greenrobot.greendao.Property ConversationCursor = new org.greenrobot.greendao.Property(19, String.class, "conversationCursor", false, "CONVERSATION_CURSOR");
        public final static org.greenrobot.greendao.Property ShiftRequestCursor = new org.greenrobot.greendao.Property(20, String.class, "shiftRequestCursor", false, "SHIFT_REQUEST_CURSOR");
    }

    public SyncDataDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists, calling this when the table already exists leaves it untouched instead
        // of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here is the ordinal order used by every bind index and cursor offset in
        // this class.
        db.execSQL("CREATE TABLE " + constraint + "\"SYNC_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CURRENT_USER_ID\" TEXT," + // 1: currentUserId
                "\"CURRENT_UPN\" TEXT," + // 2: currentUpn
                "\"IN_SYNC\" INTEGER NOT NULL ," + // 3: inSync
                "\"TEAM_ID\" TEXT," + // 4: teamId
                "\"FILES_SYNCED\" INTEGER NOT NULL ," + // 5: filesSynced
                "\"CONVERSATIONS_COMPLETED\" INTEGER NOT NULL ," + // 6: conversationsCompleted
                "\"LAST_SYNC_TIME\" INTEGER," + // 7: lastSyncTime
                "\"TEAM_DATA_READY\" INTEGER NOT NULL ," + // 8: teamDataReady
                "\"TEAMS_SYNCED\" INTEGER NOT NULL ," + // 9: teamsSynced
                "\"MEMBERS_SYNCED\" INTEGER NOT NULL ," + // 10: membersSynced
                "\"ROLES_SYNCED\" INTEGER NOT NULL ," + // 11: rolesSynced
                "\"ROLE_MEMBERS_SYNCED\" INTEGER NOT NULL ," + // 12: roleMembersSynced
                "\"TAGS_SYNCED\" INTEGER NOT NULL ," + // 13: tagsSynced
                "\"TAG_MEMBERS_SYNCED\" INTEGER NOT NULL ," + // 14: tagMembersSynced
                "\"TIME_OFF_REASONS_SYNCED\" INTEGER NOT NULL ," + // 15: timeOffReasonsSynced
                "\"USERS_SYNCED\" INTEGER NOT NULL ," + // 16: usersSynced
                "\"HAS_FETCHED_SHIFT_AND_NOTES_DATA\" INTEGER NOT NULL ," + // 17: hasFetchedShiftAndNotesData
                "\"SHIFT_REQUESTS_FULLY_FETCHED\" INTEGER NOT NULL ," + // 18: shiftRequestsFullyFetched
                "\"CONVERSATION_CURSOR\" TEXT," + // 19: conversationCursor
                "\"SHIFT_REQUEST_CURSOR\" TEXT);"); // 20: shiftRequestCursor
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SYNC_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, SyncState entity) {
        // Clearing first means a nullable field left unbound below goes in as NULL, not as a value
        // bound for an earlier row.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // The bind index is the ordinal plus one; with a null id the key stays unbound and
            // SQLite picks the rowid.
            stmt.bindLong(1, id);
        }

        String currentUserId = entity.getCurrentUserId();
        if (currentUserId != null) {
            stmt.bindString(2, currentUserId);
        }

        String currentUpn = entity.getCurrentUpn();
        if (currentUpn != null) {
            stmt.bindString(3, currentUpn);
        }

        boolean inSync = entity.isInSync();
        // Flags are always bound, as 1 for true and 0 for false, to match the NOT NULL integer
        // columns.
        stmt.bindLong(4, inSync ? 1L: 0L);

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(5, teamId);
        }

        boolean filesSynced = entity.isFilesSynced();
        stmt.bindLong(6, filesSynced ? 1L: 0L);

        boolean conversationsCompleted = entity.isConversationsCompleted();
        stmt.bindLong(7, conversationsCompleted ? 1L: 0L);

        java.util.Date lastSyncTime = entity.getLastSyncTime();
        if (lastSyncTime != null) {
            // getTime gives epoch milliseconds; a Date at 1500 ms binds 1500 and reads back as an
            // equal Date.
            stmt.bindLong(8, lastSyncTime.getTime());
        }

        boolean teamDataReady = entity.isTeamDataReady();
        // Index 9 takes the teamDataReady field of the entity.
        stmt.bindLong(9, teamDataReady ? 1L: 0L);

        boolean teamsSynced = entity.isTeamsSynced();
        stmt.bindLong(10, teamsSynced ? 1L: 0L);

        boolean membersSynced = entity.isMembersSynced();
        stmt.bindLong(11, membersSynced ? 1L: 0L);

        boolean rolesSynced = entity.isRolesSynced();
        stmt.bindLong(12, rolesSynced ? 1L: 0L);

        boolean roleMembersSynced = entity.isRoleMembersSynced();
        stmt.bindLong(13, roleMembersSynced ? 1L: 0L);

        boolean tagsSynced = entity.isTagsSynced();
        stmt.bindLong(14, tagsSynced ? 1L: 0L);

        boolean tagMembersSynced = entity.isTagMembersSynced();
        stmt.bindLong(15, tagMembersSynced ? 1L: 0L);

        boolean timeOffReasonsSynced = entity.isTimeOffReasonsSynced();
        stmt.bindLong(16, timeOffReasonsSynced ? 1L: 0L);

        boolean usersSynced = entity.isUsersSynced();
        stmt.bindLong(17, usersSynced ? 1L: 0L);

        boolean hasFetchedShiftAndNotesData = entity.hasFetchedShiftAndNotesData();
        // hasFetchedShiftAndNotesData returns teamDataReady, so this binds the same 0 or 1 as
        // index 9.
        stmt.bindLong(18, hasFetchedShiftAndNotesData ? 1L: 0L);

        boolean shiftRequestsFullyFetched = entity.isShiftRequestsFullyFetched();
        // shiftRequestsFullyFetched has a field of its own, unlike the flag above.
        stmt.bindLong(19, shiftRequestsFullyFetched ? 1L: 0L);

        String conversationCursor = entity.getConversationCursor();
        if (conversationCursor != null) {
            // Indices 20 and 21 are the last two columns; a null cursor string is left unbound and
            // stored as NULL.
            stmt.bindString(20, conversationCursor);
        }

        String shiftRequestCursor = entity.getShiftRequestCursor();
        if (shiftRequestCursor != null) {
            stmt.bindString(21, shiftRequestCursor);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SyncState entity) {
        // This mirrors the method above for the Android SQLiteStatement; the two binding lists
        // must stay identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String currentUserId = entity.getCurrentUserId();
        if (currentUserId != null) {
            stmt.bindString(2, currentUserId);
        }

        String currentUpn = entity.getCurrentUpn();
        if (currentUpn != null) {
            stmt.bindString(3, currentUpn);
        }

        boolean inSync = entity.isInSync();
        stmt.bindLong(4, inSync ? 1L: 0L);

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(5, teamId);
        }

        boolean filesSynced = entity.isFilesSynced();
        stmt.bindLong(6, filesSynced ? 1L: 0L);

        boolean conversationsCompleted = entity.isConversationsCompleted();
        stmt.bindLong(7, conversationsCompleted ? 1L: 0L);

        java.util.Date lastSyncTime = entity.getLastSyncTime();
        if (lastSyncTime != null) {
            stmt.bindLong(8, lastSyncTime.getTime());
        }

        boolean teamDataReady = entity.isTeamDataReady();
        stmt.bindLong(9, teamDataReady ? 1L: 0L);

        boolean teamsSynced = entity.isTeamsSynced();
        stmt.bindLong(10, teamsSynced ? 1L: 0L);

        boolean membersSynced = entity.isMembersSynced();
        stmt.bindLong(11, membersSynced ? 1L: 0L);

        boolean rolesSynced = entity.isRolesSynced();
        stmt.bindLong(12, rolesSynced ? 1L: 0L);

        boolean roleMembersSynced = entity.isRoleMembersSynced();
        stmt.bindLong(13, roleMembersSynced ? 1L: 0L);

        boolean tagsSynced = entity.isTagsSynced();
        stmt.bindLong(14, tagsSynced ? 1L: 0L);

        boolean tagMembersSynced = entity.isTagMembersSynced();
        stmt.bindLong(15, tagMembersSynced ? 1L: 0L);

        boolean timeOffReasonsSynced = entity.isTimeOffReasonsSynced();
        stmt.bindLong(16, timeOffReasonsSynced ? 1L: 0L);

        boolean usersSynced = entity.isUsersSynced();
        stmt.bindLong(17, usersSynced ? 1L: 0L);

        boolean hasFetchedShiftAndNotesData = entity.hasFetchedShiftAndNotesData();
        // As in the method above, this is the teamDataReady field again, so indices 9 and 18
        // receive the same value.
        stmt.bindLong(18, hasFetchedShiftAndNotesData ? 1L: 0L);

        boolean shiftRequestsFullyFetched = entity.isShiftRequestsFullyFetched();
        stmt.bindLong(19, shiftRequestsFullyFetched ? 1L: 0L);

        String conversationCursor = entity.getConversationCursor();
        if (conversationCursor != null) {
            stmt.bindString(20, conversationCursor);
        }

        String shiftRequestCursor = entity.getShiftRequestCursor();
        if (shiftRequestCursor != null) {
            stmt.bindString(21, shiftRequestCursor);
        }
    }

    @Override
    protected final void attachEntity(SyncState entity) {
        super.attachEntity(entity);
        // After the base class registers the entity, the entity gets the session and, through it,
        // its DAO.
        entity.setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // isNull is checked first, so a NULL key gives null instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SyncState readEntity(Cursor cursor, int offset) {
        // The constructor takes the first 18 columns, offsets 0 to 17, in column order. Flags are
        // read with getShort, and any nonzero value counts as true, so a stored 1 gives true and 0
        // gives false.
        SyncState entity = new SyncState( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // currentUserId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // currentUpn
            cursor.getShort(offset + 3) != 0, // inSync
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // teamId
            cursor.getShort(offset + 5) != 0, // filesSynced
            cursor.getShort(offset + 6) != 0, // conversationsCompleted
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // lastSyncTime
            cursor.getShort(offset + 8) != 0, // teamDataReady
            cursor.getShort(offset + 9) != 0, // teamsSynced
            cursor.getShort(offset + 10) != 0, // membersSynced
            cursor.getShort(offset + 11) != 0, // rolesSynced
            cursor.getShort(offset + 12) != 0, // roleMembersSynced
            cursor.getShort(offset + 13) != 0, // tagsSynced
            cursor.getShort(offset + 14) != 0, // tagMembersSynced
            cursor.getShort(offset + 15) != 0, // timeOffReasonsSynced
            cursor.getShort(offset + 16) != 0, // usersSynced
            cursor.getShort(offset + 17) != 0 // hasFetchedShiftAndNotesData
        );
        // Columns 18 to 20 have no constructor parameters, so they are set here before the entity
        // is returned.
        entity.setShiftRequestsFullyFetched(cursor.getShort(offset + 18) != 0);
        entity.setConversationCursor(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setShiftRequestCursor(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SyncState entity, int offset) {
        // Every field of an existing entity is overwritten from the row, using the same offsets as
        // the method above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCurrentUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCurrentUpn(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setInSync(cursor.getShort(offset + 3) != 0);
        entity.setTeamId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFilesSynced(cursor.getShort(offset + 5) != 0);
        entity.setConversationsCompleted(cursor.getShort(offset + 6) != 0);
        entity.setLastSyncTime(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setTeamDataReady(cursor.getShort(offset + 8) != 0);
        entity.setTeamsSynced(cursor.getShort(offset + 9) != 0);
        entity.setMembersSynced(cursor.getShort(offset + 10) != 0);
        entity.setRolesSynced(cursor.getShort(offset + 11) != 0);
        entity.setRoleMembersSynced(cursor.getShort(offset + 12) != 0);
        entity.setTagsSynced(cursor.getShort(offset + 13) != 0);
        entity.setTagMembersSynced(cursor.getShort(offset + 14) != 0);
        entity.setTimeOffReasonsSynced(cursor.getShort(offset + 15) != 0);
        entity.setUsersSynced(cursor.getShort(offset + 16) != 0);
        // setHasFetchedShiftAndNotesData writes the same field as setTeamDataReady, so this call
        // decides the final value because it runs after the one for offset 8.
        entity.setHasFetchedShiftAndNotesData(cursor.getShort(offset + 17) != 0);
        entity.setShiftRequestsFullyFetched(cursor.getShort(offset + 18) != 0);
        entity.setConversationCursor(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setShiftRequestCursor(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
    }

    @Override
    protected final Long updateKeyAfterInsert(SyncState entity, long rowId) {
        // Example: an insert into an empty table with no id bound gets rowId 1 from SQLite, and
        // storing it here lets later updates and deletes find the row by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SyncState entity) {
        // A null entity gives null instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(SyncState entity) {
        // A new entity has no id, and so no key, until updateKeyAfterInsert sets one after the
        // insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
