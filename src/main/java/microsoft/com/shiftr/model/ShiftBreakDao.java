/*
 * Maps ShiftBreak objects to rows of the SHIFT_BREAK table, keyed by the string serverId. It
 * follows the same pattern as the other DAOs: bindValues writes fields in Property-ordinal order,
 * and readEntity reads them back from a cursor starting at an offset. findByShiftId adds a lookup
 * by the _SHIFT_ID column. It builds one parameterised query lazily under a lock, then gives each
 * thread its own copy to fill in and run.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;
import java.util.List;

/**
 * DAO for table "SHIFT_BREAK".
*/
public class ShiftBreakDao extends org.greenrobot.greendao.AbstractDao<ShiftBreak, String> {

    /**
     * Must match the table name used in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "SHIFT_BREAK";

    /**
     * Properties of entity ShiftBreak.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * The ordinal sets the cursor column (offset+ordinal) and the bind index (ordinal+1).
         * serverId is the only primary-key property.
         */
        public final static org.greenrobot.greendao.Property serverId = new org.greenrobot.greendao.Property(0, String.class, "serverId", true, "SERVER_ID");
        public final static org.greenrobot.greendao.Property duration = new org.greenrobot.greendao.Property(1, Integer.class, "duration", false, "DURATION");
        public final static org.greenrobot.greendao.Property breakType = new org.greenrobot.greendao.Property(2, String.class, "breakType", false, "BREAK_TYPE");
        public final static org.greenrobot.greendao.Property startTime = new org.greenrobot.greendao.Property(3, Date.class, "startTime", false, "START_TIME");
        /**
         * The Java property name "_shiftId" and the column _SHIFT_ID are what findByShiftId
         * filters on.
         */
        public final static org.greenrobot.greendao.Property shiftId = new org.greenrobot.greendao.Property(4, String.class, "_shiftId", false, "_SHIFT_ID");
    }

    /**
     * Cached query for findByShiftId; it is null until the first call builds it.
     */
    private org.greenrobot.greendao.query.Query<ShiftBreak> query;

    public ShiftBreakDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must match the Property ordinals. startTime is stored as INTEGER epoch
        // milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "\"SHIFT_BREAK\" (" + //
                "\"SERVER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: serverId
                "\"DURATION\" INTEGER," + // 1: duration
                "\"BREAK_TYPE\" TEXT," + // 2: breakType
                "\"START_TIME\" INTEGER," + // 3: startTime
                "\"_SHIFT_ID\" TEXT);"); // 4: shiftId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHIFT_BREAK\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ShiftBreak entity) {
        // Clearing first keeps a reused statement from carrying a previous break's values into
        // null fields.
        stmt.clearBindings();

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }

        Integer duration = entity.getDuration();
        if (duration != null) {
            // The Integer duration is unboxed and bound as a long.
            stmt.bindLong(2, duration);
        }

        String breakType = entity.getBreakType();
        if (breakType != null) {
            stmt.bindString(3, breakType);
        }

        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            // Stored as getTime() milliseconds; a Date of 60000 ms is stored as 60000.
            stmt.bindLong(4, startTime.getTime());
        }

        String shiftId = entity.getShiftId();
        if (shiftId != null) {
            stmt.bindString(5, shiftId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ShiftBreak entity) {
        // Mirror of the overload above for Android's SQLiteStatement; both must use the same
        // indexes.
        stmt.clearBindings();

        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }

        Integer duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(2, duration);
        }

        String breakType = entity.getBreakType();
        if (breakType != null) {
            stmt.bindString(3, breakType);
        }

        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(4, startTime.getTime());
        }

        String shiftId = entity.getShiftId();
        if (shiftId != null) {
            stmt.bindString(5, shiftId);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, found at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ShiftBreak readEntity(Cursor cursor, int offset) {
        // Reads the five columns at offset+0 through offset+4. A NULL column becomes a null field.
        ShiftBreak entity = new ShiftBreak( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // serverId
                cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // duration
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // breakType
                cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // startTime
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // shiftId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ShiftBreak entity, int offset) {
        // Refills an existing entity in the same column order as the overload above.
        entity.setServerId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setDuration(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setBreakType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setShiftId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ShiftBreak entity, long rowId) {
        // The key is the text serverId, so the SQLite rowId is ignored.
        return entity.getServerId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(ShiftBreak entity) {
        // A null entity gives a null key.
        if (entity != null) {
            return entity.getServerId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected final boolean hasKey(ShiftBreak entity) {
        // A break without a serverId is treated as having no key.
        return entity.getServerId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Allows updates of ShiftBreak rows.
        return true;
    }

    /** Lists the breaks stored for the given shift id; the query is built once and reused. */
    public List<ShiftBreak> findByShiftId(String shiftId) {
        // The lock ensures only one thread builds and stores the shared query on first use.
        synchronized (this) {
            if (query == null) {
                org.greenrobot.greendao.query.QueryBuilder<ShiftBreak> builder = queryBuilder();
                // The null here is only a placeholder for parameter 0, which each call replaces
                // with its own shift id.
                builder.where(Properties.shiftId.eq((Object) null));
                query = builder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter does
        // not change the one other threads use.
        org.greenrobot.greendao.query.Query<ShiftBreak> query = this.query.forCurrentThread();
        // Parameter 0 is the placeholder from the where clause. For example, passing a shift id
        // lists the breaks whose _SHIFT_ID equals it.
        query.setParameter(0, shiftId);
        return query.list();
    }

}
