/*
 * Maps Shift objects to and from rows of the SHIFT SQLite table through greenDAO's AbstractDao,
 * keyed by a string id. The column order is fixed in one place and repeated everywhere else. The
 * Properties ordinals, the CREATE TABLE column list, the 1-based bind indices in both bindValues
 * overloads and the cursor offsets in both readEntity methods all follow the same sequence, so
 * adding or moving a field means editing all of them together. createTable must run before any
 * insert or query. The session passed to the constructor is handed to every entity the base class
 * attaches.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "SHIFT".
*/
public class ShiftDao extends org.greenrobot.greendao.AbstractDao<Shift, String> {

    /**
     * createTable and dropTable spell this table name out again inside their SQL strings instead
     * of using this constant, so a rename has to change all three.
     */
    public static final String TABLENAME = "SHIFT";
    /**
     * Kept so that attachEntity can give each attached Shift the same session this DAO was built
     * with.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity Shift.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinal 0 is also the key's cursor offset and its bind index 1. The true flag marks it
         * as the primary key, matching ID TEXT PRIMARY KEY in createTable.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property TenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        /**
         * The Java constant is Type, but the entity property is shiftType and the column is
         * SHIFT_TYPE, so queries built from this constant target SHIFT_TYPE.
         */
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(2, String.class, "shiftType", false, "SHIFT_TYPE");
        public final static org.greenrobot.greendao.Property Title = new org.greenrobot.greendao.Property(3, String.class, "title", false, "TITLE");
        /**
         * This property is a Date stored as INTEGER milliseconds, so query conditions on it
         * compare numbers. For example, a Date whose getTime() is 1500 is stored and compared as
         * 1500.
         */
        public final static org.greenrobot.greendao.Property StartTime = new org.greenrobot.greendao.Property(4, java.util.Date.class, "startTime", false, "START_TIME");
        public final static org.greenrobot.greendao.Property EndTime = new org.greenrobot.greendao.Property(5, java.util.Date.class, "endTime", false, "END_TIME");
        public final static org.greenrobot.greendao.Property Notes = new org.greenrobot.greendao.Property(6, String.class, "notes", false, "NOTES");
        public final static org.greenrobot.greendao.Property ShiftTheme = new org.greenrobot.greendao.Property(7, String.class, "shiftTheme", false, "SHIFT_THEME");
        public final static org.greenrobot.greendao.Property ETag = new org.greenrobot.greendao.Property(8, String.class, "eTag", false, "E_TAG");
        /**
         * This has the same naming split as Type: the constant State maps property shiftState to
         * column SHIFT_STATE.
         */
        public final static org.greenrobot.greendao.Property State = new org.greenrobot.greendao.Property(9, String.class, "shiftState", false, "SHIFT_STATE");
        public final static org.greenrobot.greendao.Property MemberId = new org.greenrobot.greendao.Property(10, String.class, "memberId", false, "MEMBER_ID");
        public final static org.greenrobot.greendao.Property TeamId = new org.greenrobot.greendao.Property(11, String.class, "teamId", false, "TEAM_ID");
        public final static org.greenrobot.greendao.Property TimeOffReasonId = new org.greenrobot.greendao.Property(12, String.class, "timeOffReasonId", false, "TIME_OFF_REASON_ID");
    }

    /**
     * Passes the config and session to the base class and also keeps the session for attachEntity.
     */
    public ShiftDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing. With false, SQLite raises an error if SHIFT exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ID is the only constrained column, being NOT NULL and PRIMARY KEY. A Shift with a null
        // id, which bindValues leaves unbound, is therefore rejected on insert, and a second
        // insert with an existing id conflicts. Dates are INTEGER columns holding Date.getTime()
        // milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"SHIFT\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"SHIFT_TYPE\" TEXT," + // 2: shiftType
                "\"TITLE\" TEXT," + // 3: title
                "\"START_TIME\" INTEGER," + // 4: startTime
                "\"END_TIME\" INTEGER," + // 5: endTime
                "\"NOTES\" TEXT," + // 6: notes
                "\"SHIFT_THEME\" TEXT," + // 7: shiftTheme
                "\"E_TAG\" TEXT," + // 8: eTag
                "\"SHIFT_STATE\" TEXT," + // 9: shiftState
                "\"MEMBER_ID\" TEXT," + // 10: memberId
                "\"TEAM_ID\" TEXT," + // 11: teamId
                "\"TIME_OFF_REASON_ID\" TEXT);"); // 12: timeOffReasonId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a missing table fails; with true it is a no-op. Either
        // way, every stored shift is removed along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHIFT\"";
        db.execSQL(sql);
    }

    /**
     * Copies the entity into statement parameters for an insert or update. Parameter n receives
     * the property with ordinal n-1; for example, title (ordinal 3) goes to index 4.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Shift entity) {
        // A statement can be reused across entities. Clearing first means that every field skipped
        // below because it is null is bound as SQL NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String shiftType = entity.getShiftType();
        if (shiftType != null) {
            stmt.bindString(3, shiftType);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            // The Date is converted to epoch milliseconds, and readEntity rebuilds it with new
            // Date(long), so a value of 1500 round-trips as 1500.
            stmt.bindLong(5, startTime.getTime());
        }

        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(6, endTime.getTime());
        }

        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(7, notes);
        }

        String shiftTheme = entity.getShiftTheme();
        if (shiftTheme != null) {
            stmt.bindString(8, shiftTheme);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(9, eTag);
        }

        String shiftState = entity.getShiftState();
        if (shiftState != null) {
            stmt.bindString(10, shiftState);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(11, memberId);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(12, teamId);
        }

        String timeOffReasonId = entity.getTimeOffReasonId();
        if (timeOffReasonId != null) {
            stmt.bindString(13, timeOffReasonId);
        }
    }

    /**
     * Binds exactly as the overload above, but for Android's SQLiteStatement rather than
     * greenDAO's DatabaseStatement. The two must stay identical, or rows written through one path
     * would differ from rows written through the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Shift entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String shiftType = entity.getShiftType();
        if (shiftType != null) {
            stmt.bindString(3, shiftType);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(5, startTime.getTime());
        }

        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(6, endTime.getTime());
        }

        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(7, notes);
        }

        String shiftTheme = entity.getShiftTheme();
        if (shiftTheme != null) {
            stmt.bindString(8, shiftTheme);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(9, eTag);
        }

        String shiftState = entity.getShiftState();
        if (shiftState != null) {
            stmt.bindString(10, shiftState);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(11, memberId);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(12, teamId);
        }

        String timeOffReasonId = entity.getTimeOffReasonId();
        if (timeOffReasonId != null) {
            stmt.bindString(13, timeOffReasonId);
        }
    }

    /**
     * Calls the base hook first, then sets this DAO's session on the entity.
     */
    @Override
    protected final void attachEntity(Shift entity) {
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    /**
     * The key is read from column offset + 0 alone, and SQL NULL gives a null key.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * Builds a new Shift from 13 consecutive cursor columns starting at offset, so the same code
     * serves plain queries (offset 0) and rows where these columns follow others. With offset 5,
     * for example, id comes from column 5 and timeOffReasonId from column 17. Each column is
     * null-checked first, so SQL NULL becomes Java null rather than whatever getString or getLong
     * return for NULL.
     */
    @Override
    public Shift readEntity(Cursor cursor, int offset) {
        Shift entity = new Shift( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // shiftType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // startTime
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // endTime
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // notes
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // shiftTheme
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // eTag
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // shiftState
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // memberId
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // teamId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // timeOffReasonId
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing Shift in place, using the same column layout as the
     * constructor-based readEntity. A NULL column sets its field to null rather than leaving the
     * old value.
     */
    @Override
    public void readEntity(Cursor cursor, Shift entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShiftType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setEndTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setNotes(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setShiftTheme(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setETag(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setShiftState(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMemberId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTeamId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setTimeOffReasonId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    /**
     * The key is the string id the entity already carries. SQLite's rowId is ignored because it is
     * not the primary key value for this table.
     */
    @Override
    protected final String updateKeyAfterInsert(Shift entity, long rowId) {
        return entity.getId();
    }

    /**
     * This is null-safe: a null entity yields a null key instead of an exception.
     */
    @Override
    public String getKey(Shift entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this dereferences entity without a check, so a null argument throws
     * NullPointerException. Any non-null id counts as a key, whatever its content.
     */
    @Override
    protected final boolean hasKey(Shift entity) {
        return entity.getId() != null;
    }

    /**
     * Returns a constant true, so the base class gets the same answer for every Shift rather than
     * one that depends on the instance.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
