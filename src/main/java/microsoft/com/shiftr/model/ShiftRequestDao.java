/*
 * Maps ShiftRequest objects to and from the 22-column SHIFT_REQUEST table through greenDAO's
 * AbstractDao, keyed by a string id. The Properties ordinals, the CREATE TABLE column list, the
 * 1-based bind indices in both bindValues overloads and the cursor offsets in both readEntity
 * methods follow one shared order, so any schema change has to touch all of them in step. Seven
 * fields are Dates kept as INTEGER milliseconds, and the rest are TEXT. The constructor's session
 * is stored and given to each entity the base class attaches. createTable must have run before
 * rows are written or read.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "SHIFT_REQUEST".
*/
public class ShiftRequestDao extends org.greenrobot.greendao.AbstractDao<ShiftRequest, String> {

    /**
     * createTable and dropTable repeat "SHIFT_REQUEST" inside their SQL instead of using this
     * constant, so a rename needs all three to change.
     */
    public static final String TABLENAME = "SHIFT_REQUEST";
    /**
     * Held only so that attachEntity can pass it to each attached ShiftRequest.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity ShiftRequest.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinal 0 and the true primary-key flag line up with the ID TEXT PRIMARY KEY NOT NULL
         * column, cursor offset 0 and bind index 1.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property TenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        /**
         * The constant Type maps to column TYPE here, whereas ShiftDao's Type maps to SHIFT_TYPE.
         * Queries must use the constant from the DAO of the table being queried.
         */
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(2, String.class, "type", false, "TYPE");
        /**
         * This is the first of seven Date properties, along with EndTime, CreationTime,
         * LastModifiedTime, ReceiverResponseTime, OtherStartTime and OtherEndTime. Each maps to an
         * INTEGER column, so query conditions on them compare millisecond numbers.
         */
        public final static org.greenrobot.greendao.Property StartTime = new org.greenrobot.greendao.Property(3, java.util.Date.class, "startTime", false, "START_TIME");
        public final static org.greenrobot.greendao.Property EndTime = new org.greenrobot.greendao.Property(4, java.util.Date.class, "endTime", false, "END_TIME");
        public final static org.greenrobot.greendao.Property SenderMessage = new org.greenrobot.greendao.Property(5, String.class, "senderMessage", false, "SENDER_MESSAGE");
        public final static org.greenrobot.greendao.Property ReceiverMessage = new org.greenrobot.greendao.Property(6, String.class, "receiverMessage", false, "RECEIVER_MESSAGE");
        public final static org.greenrobot.greendao.Property ManagerMessage = new org.greenrobot.greendao.Property(7, String.class, "managerMessage", false, "MANAGER_MESSAGE");
        /**
         * State maps to column STATE here but to SHIFT_STATE in ShiftDao, so the two constants are
         * not interchangeable.
         */
        public final static org.greenrobot.greendao.Property State = new org.greenrobot.greendao.Property(8, String.class, "state", false, "STATE");
        public final static org.greenrobot.greendao.Property CreationTime = new org.greenrobot.greendao.Property(9, java.util.Date.class, "creationTime", false, "CREATION_TIME");
        public final static org.greenrobot.greendao.Property LastModifiedTime = new org.greenrobot.greendao.Property(10, java.util.Date.class, "lastModifiedTime", false, "LAST_MODIFIED_TIME");
        public final static org.greenrobot.greendao.Property ReceiverResponseTime = new org.greenrobot.greendao.Property(11, java.util.Date.class, "receiverResponseTime", false, "RECEIVER_RESPONSE_TIME");
        /**
         * ETag sits at ordinal 12, between the time columns, so bind index 13 and cursor offset 12
         * belong to a string rather than a Date.
         */
        public final static org.greenrobot.greendao.Property ETag = new org.greenrobot.greendao.Property(12, String.class, "eTag", false, "E_TAG");
        public final static org.greenrobot.greendao.Property OtherStartTime = new org.greenrobot.greendao.Property(13, java.util.Date.class, "otherStartTime", false, "OTHER_START_TIME");
        public final static org.greenrobot.greendao.Property OtherEndTime = new org.greenrobot.greendao.Property(14, java.util.Date.class, "otherEndTime", false, "OTHER_END_TIME");
        /**
         * The shift and member ids are plain TEXT columns. createTable declares no foreign keys,
         * so the database does not check that the referenced rows exist.
         */
        public final static org.greenrobot.greendao.Property ShiftId = new org.greenrobot.greendao.Property(15, String.class, "shiftId", false, "SHIFT_ID");
        public final static org.greenrobot.greendao.Property OtherShiftId = new org.greenrobot.greendao.Property(16, String.class, "otherShiftId", false, "OTHER_SHIFT_ID");
        public final static org.greenrobot.greendao.Property TeamId = new org.greenrobot.greendao.Property(17, String.class, "teamId", false, "TEAM_ID");
        public final static org.greenrobot.greendao.Property SenderMemberId = new org.greenrobot.greendao.Property(18, String.class, "senderMemberId", false, "SENDER_MEMBER_ID");
        public final static org.greenrobot.greendao.Property ReceiverMemberId = new org.greenrobot.greendao.Property(19, String.class, "receiverMemberId", false, "RECEIVER_MEMBER_ID");
        public final static org.greenrobot.greendao.Property ManagerMemberId = new org.greenrobot.greendao.Property(20, String.class, "managerMemberId", false, "MANAGER_MEMBER_ID");
        public final static org.greenrobot.greendao.Property TimeOffReasonId = new org.greenrobot.greendao.Property(21, String.class, "timeOffReasonId", false, "TIME_OFF_REASON_ID");
    }

    /**
     * Passes the config and session to the base class and keeps the session for attachEntity.
     */
    public ShiftRequestDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the call does nothing on a database that already has
        // SHIFT_REQUEST. With false, SQLite fails in that case.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ID is the only constrained column. A request with a null id therefore fails the NOT NULL
        // check on insert, and a repeated id violates the primary key. Every Date is stored as
        // INTEGER via getTime().
        db.execSQL("CREATE TABLE " + constraint + "\"SHIFT_REQUEST\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"TYPE\" TEXT," + // 2: type
                "\"START_TIME\" INTEGER," + // 3: startTime
                "\"END_TIME\" INTEGER," + // 4: endTime
                "\"SENDER_MESSAGE\" TEXT," + // 5: senderMessage
                "\"RECEIVER_MESSAGE\" TEXT," + // 6: receiverMessage
                "\"MANAGER_MESSAGE\" TEXT," + // 7: managerMessage
                "\"STATE\" TEXT," + // 8: state
                "\"CREATION_TIME\" INTEGER," + // 9: creationTime
                "\"LAST_MODIFIED_TIME\" INTEGER," + // 10: lastModifiedTime
                "\"RECEIVER_RESPONSE_TIME\" INTEGER," + // 11: receiverResponseTime
                "\"E_TAG\" TEXT," + // 12: eTag
                "\"OTHER_START_TIME\" INTEGER," + // 13: otherStartTime
                "\"OTHER_END_TIME\" INTEGER," + // 14: otherEndTime
                "\"SHIFT_ID\" TEXT," + // 15: shiftId
                "\"OTHER_SHIFT_ID\" TEXT," + // 16: otherShiftId
                "\"TEAM_ID\" TEXT," + // 17: teamId
                "\"SENDER_MEMBER_ID\" TEXT," + // 18: senderMemberId
                "\"RECEIVER_MEMBER_ID\" TEXT," + // 19: receiverMemberId
                "\"MANAGER_MEMBER_ID\" TEXT," + // 20: managerMemberId
                "\"TIME_OFF_REASON_ID\" TEXT);"); // 21: timeOffReasonId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // This removes the table and every stored request. With ifExists false, a missing table
        // makes SQLite fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHIFT_REQUEST\"";
        db.execSQL(sql);
    }

    /**
     * Writes each field into statement parameter ordinal + 1. For example, state (ordinal 8) goes
     * to index 9, and timeOffReasonId (ordinal 21) goes to index 22.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ShiftRequest entity) {
        // Clearing first makes every parameter NULL, so fields skipped below because they are null
        // are stored as NULL even if the statement last held a different entity's values.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            // A Date is bound as getTime() milliseconds, and readEntity restores it with new
            // Date(long), so 1500 goes out and comes back as 1500.
            stmt.bindLong(4, startTime.getTime());
        }

        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(5, endTime.getTime());
        }

        String senderMessage = entity.getSenderMessage();
        if (senderMessage != null) {
            stmt.bindString(6, senderMessage);
        }

        String receiverMessage = entity.getReceiverMessage();
        if (receiverMessage != null) {
            stmt.bindString(7, receiverMessage);
        }

        String managerMessage = entity.getManagerMessage();
        if (managerMessage != null) {
            stmt.bindString(8, managerMessage);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }

        java.util.Date creationTime = entity.getCreationTime();
        if (creationTime != null) {
            stmt.bindLong(10, creationTime.getTime());
        }

        java.util.Date lastModifiedTime = entity.getLastModifiedTime();
        if (lastModifiedTime != null) {
            stmt.bindLong(11, lastModifiedTime.getTime());
        }

        java.util.Date receiverResponseTime = entity.getReceiverResponseTime();
        if (receiverResponseTime != null) {
            stmt.bindLong(12, receiverResponseTime.getTime());
        }

        // ETag is bound with bindString at index 13, between the Date bindings at 12 and 14. The
        // index and the binding method must both match the column order in createTable.
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(13, eTag);
        }

        // The bind index for otherStartTime is 14 because it is ordinal 13, just after ETag. A
        // miscount here would write this value into the wrong column.
        java.util.Date otherStartTime = entity.getOtherStartTime();
        if (otherStartTime != null) {
            stmt.bindLong(14, otherStartTime.getTime());
        }

        java.util.Date otherEndTime = entity.getOtherEndTime();
        if (otherEndTime != null) {
            stmt.bindLong(15, otherEndTime.getTime());
        }

        String shiftId = entity.getShiftId();
        if (shiftId != null) {
            stmt.bindString(16, shiftId);
        }

        String otherShiftId = entity.getOtherShiftId();
        if (otherShiftId != null) {
            stmt.bindString(17, otherShiftId);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(18, teamId);
        }

        String senderMemberId = entity.getSenderMemberId();
        if (senderMemberId != null) {
            stmt.bindString(19, senderMemberId);
        }

        String receiverMemberId = entity.getReceiverMemberId();
        if (receiverMemberId != null) {
            stmt.bindString(20, receiverMemberId);
        }

        String managerMemberId = entity.getManagerMemberId();
        if (managerMemberId != null) {
            stmt.bindString(21, managerMemberId);
        }

        String timeOffReasonId = entity.getTimeOffReasonId();
        if (timeOffReasonId != null) {
            stmt.bindString(22, timeOffReasonId);
        }
    }

    /**
     * Mirrors the DatabaseStatement overload but for Android's SQLiteStatement. Both must bind the
     * same index for each field, or rows would depend on which statement type wrote them.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ShiftRequest entity) {
        // Resets leftover values for the same reason as the other overload, so null fields end up
        // as NULL.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }

        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(4, startTime.getTime());
        }

        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(5, endTime.getTime());
        }

        String senderMessage = entity.getSenderMessage();
        if (senderMessage != null) {
            stmt.bindString(6, senderMessage);
        }

        String receiverMessage = entity.getReceiverMessage();
        if (receiverMessage != null) {
            stmt.bindString(7, receiverMessage);
        }

        String managerMessage = entity.getManagerMessage();
        if (managerMessage != null) {
            stmt.bindString(8, managerMessage);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }

        java.util.Date creationTime = entity.getCreationTime();
        if (creationTime != null) {
            stmt.bindLong(10, creationTime.getTime());
        }

        java.util.Date lastModifiedTime = entity.getLastModifiedTime();
        if (lastModifiedTime != null) {
            stmt.bindLong(11, lastModifiedTime.getTime());
        }

        java.util.Date receiverResponseTime = entity.getReceiverResponseTime();
        if (receiverResponseTime != null) {
            stmt.bindLong(12, receiverResponseTime.getTime());
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(13, eTag);
        }

        java.util.Date otherStartTime = entity.getOtherStartTime();
        if (otherStartTime != null) {
            stmt.bindLong(14, otherStartTime.getTime());
        }

        java.util.Date otherEndTime = entity.getOtherEndTime();
        if (otherEndTime != null) {
            stmt.bindLong(15, otherEndTime.getTime());
        }

        String shiftId = entity.getShiftId();
        if (shiftId != null) {
            stmt.bindString(16, shiftId);
        }

        String otherShiftId = entity.getOtherShiftId();
        if (otherShiftId != null) {
            stmt.bindString(17, otherShiftId);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(18, teamId);
        }

        String senderMemberId = entity.getSenderMemberId();
        if (senderMemberId != null) {
            stmt.bindString(19, senderMemberId);
        }

        String receiverMemberId = entity.getReceiverMemberId();
        if (receiverMemberId != null) {
            stmt.bindString(20, receiverMemberId);
        }

        String managerMemberId = entity.getManagerMemberId();
        if (managerMemberId != null) {
            stmt.bindString(21, managerMemberId);
        }

        String timeOffReasonId = entity.getTimeOffReasonId();
        if (timeOffReasonId != null) {
            stmt.bindString(22, timeOffReasonId);
        }
    }

    /**
     * Calls the base hook first, then gives the entity this DAO's session through
     * attachDaoSession, which differs from the setDaoSession call that ShiftDao uses.
     */
    @Override
    protected final void attachEntity(ShiftRequest entity) {
        super.attachEntity(entity);
        entity.attachDaoSession(daoSession);
    }

    /**
     * Reads only the key column at offset, and SQL NULL yields a null key.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * Creates a ShiftRequest from 22 consecutive columns starting at offset, so with offset 0 the
     * last column read is 21. With offset 3, when another entity's columns come first, id comes
     * from column 3 and timeOffReasonId from column 24. Every column is null-checked, so SQL NULL
     * becomes Java null rather than whatever getString or getLong return for NULL.
     */
    @Override
    public ShiftRequest readEntity(Cursor cursor, int offset) {
        ShiftRequest entity = new ShiftRequest( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // startTime
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // endTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // senderMessage
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // receiverMessage
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // managerMessage
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // state
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // creationTime
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // lastModifiedTime
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // receiverResponseTime
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // eTag
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // otherStartTime
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // otherEndTime
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // shiftId
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // otherShiftId
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // teamId
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // senderMemberId
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // receiverMemberId
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // managerMemberId
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // timeOffReasonId
        );
        return entity;
    }

    /**
     * Refills an existing instance from the same column layout and sets every field, including the
     * id. A NULL column sets its field to null, so no earlier value survives.
     */
    @Override
    public void readEntity(Cursor cursor, ShiftRequest entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setEndTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setSenderMessage(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setReceiverMessage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setManagerMessage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setState(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // The creation, last-modified and receiver-response times come back as new Date objects
        // built from the stored milliseconds, or null when the column is NULL.
        entity.setCreationTime(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setLastModifiedTime(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setReceiverResponseTime(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setETag(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        // otherStartTime and otherEndTime are read from offsets 13 and 14, right after the ETag
        // string at 12, which matches their bind indices 14 and 15.
        entity.setOtherStartTime(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setOtherEndTime(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setShiftId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setOtherShiftId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setTeamId(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setSenderMemberId(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setReceiverMemberId(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setManagerMemberId(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setTimeOffReasonId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
    }

    /**
     * The string id is the key, so SQLite's rowId from the insert is ignored and the entity's own
     * id is returned unchanged.
     */
    @Override
    protected final String updateKeyAfterInsert(ShiftRequest entity, long rowId) {
        return entity.getId();
    }

    /**
     * Returns null for a null entity rather than throwing.
     */
    @Override
    public String getKey(ShiftRequest entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * There is no null check on entity, so a null argument throws NullPointerException. Only a
     * non-null id counts as a key.
     */
    @Override
    protected final boolean hasKey(ShiftRequest entity) {
        return entity.getId() != null;
    }

    /**
     * Returns a constant true, so the base class gets the same answer for the whole entity type,
     * never one that depends on a particular instance.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
