/*
 * Maps ShiftRequestToMember entities to the SHIFT_REQUEST_TO_MEMBER table through greenDAO, keyed
 * by a text id. createTable and dropTable manage the schema. bindValues writes an entity's four
 * fields into a statement in column order, and readKey and the two readEntity methods read them
 * back from a cursor starting at a given column offset. The Properties ordinals, the column order
 * in createTable, the bind indices minus one and the cursor offsets must all agree, so a new
 * column goes at the same position in each. attachEntity hands the DAO session to each entity the
 * base class attaches.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "SHIFT_REQUEST_TO_MEMBER".
*/
public class ShiftRequestToMemberDao extends org.greenrobot.greendao.AbstractDao<ShiftRequestToMember, String> {

    public static final String TABLENAME = "SHIFT_REQUEST_TO_MEMBER";
    /**
     * Set once in the constructor and handed to every entity in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity ShiftRequestToMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, and it is also the cursor offset that readKey reads.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        /**
         * The date is kept as epoch milliseconds in an INTEGER column, not as text.
         */
        public final static org.greenrobot.greendao.Property LastReadTime = new org.greenrobot.greendao.Property(1, java.util.Date.class, "lastReadTime", false, "LAST_READ_TIME");
        public final static org.greenrobot.greendao.Property ShiftRequestId = new org.greenrobot.greendao.Property(2, String.class, "shiftRequestId", false, "SHIFT_REQUEST_ID");
        public final static org.greenrobot.greendao.Property MemberId = new org.greenrobot.greendao.Property(3, String.class, "memberId", false, "MEMBER_ID");
    }

    public ShiftRequestToMemberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"SHIFT_REQUEST_TO_MEMBER\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"LAST_READ_TIME\" INTEGER," + // 1: lastReadTime
                "\"SHIFT_REQUEST_ID\" TEXT," + // 2: shiftRequestId
                "\"MEMBER_ID\" TEXT);"); // 3: memberId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHIFT_REQUEST_TO_MEMBER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ShiftRequestToMember entity) {
        // Clearing first means that any field left unbound below is written as NULL, not as a
        // value bound for an earlier entity.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // Bind indices are one-based, so the property with ordinal n binds at n + 1; for
            // example MemberId, ordinal 3, binds at 4.
            stmt.bindString(1, id);
        }

        java.util.Date lastReadTime = entity.getLastReadTime();
        if (lastReadTime != null) {
            // getTime gives epoch milliseconds; a Date 1000 ms after the epoch binds as 1000, and
            // readEntity turns 1000 back into an equal Date.
            stmt.bindLong(2, lastReadTime.getTime());
        }

        String shiftRequestId = entity.getShiftRequestId();
        if (shiftRequestId != null) {
            stmt.bindString(3, shiftRequestId);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(4, memberId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ShiftRequestToMember entity) {
        // This gives the same bindings as the method above, for the Android statement type; change
        // the two together.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        java.util.Date lastReadTime = entity.getLastReadTime();
        if (lastReadTime != null) {
            stmt.bindLong(2, lastReadTime.getTime());
        }

        String shiftRequestId = entity.getShiftRequestId();
        if (shiftRequestId != null) {
            stmt.bindString(3, shiftRequestId);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(4, memberId);
        }
    }

    @Override
    protected final void attachEntity(ShiftRequestToMember entity) {
        super.attachEntity(entity);
        // The base class registers the entity first, then the entity gets the session.
        entity.attachDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, which is not zero when
        // its columns follow others in the query.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public ShiftRequestToMember readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first, so NULL becomes null, not an empty string or
        // a zero-millisecond Date.
        ShiftRequestToMember entity = new ShiftRequestToMember( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // lastReadTime
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // shiftRequestId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // memberId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ShiftRequestToMember entity, int offset) {
        // This fills an existing entity from the row instead of creating one, with the same
        // offsets as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastReadTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setShiftRequestId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMemberId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(ShiftRequestToMember entity, long rowId) {
        // The key is the text id set before the insert, so the SQLite rowId is ignored and the
        // entity is left as it is.
        return entity.getId();
    }

    @Override
    public String getKey(ShiftRequestToMember entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(ShiftRequestToMember entity) {
        // With a null id the entity has no key; bindValues then leaves ID unbound, and the NOT
        // NULL constraint makes an insert fail.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
