/*
 * Persists Note entities in a nine-column SQLite table keyed by a text id, using greenDAO's
 * AbstractDao. Creating and dropping the table are static calls. The base DAO calls bindValues for
 * writes and readEntity or readKey for reads, and attachEntity hands the session to each attached
 * Note. Two columns hold java.util.Date values as INTEGER milliseconds since the epoch, converted
 * with getTime on write and new Date on read; the rest are TEXT. Ordinals in Properties, the
 * CREATE column list, bind positions and cursor offsets all follow one order and must change
 * together.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "NOTE".
*/
public class NoteDao extends org.greenrobot.greendao.AbstractDao<Note, String> {

    /**
     * Table name matching the identifier quoted in the SQL below.
     */
    public static final String TABLENAME = "NOTE";
    private DaoSession daoSession;

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property TenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        /**
         * The constant is named Type but refers to the noteType field and the NOTE_TYPE column,
         * and queries built with it match that column.
         */
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(2, String.class, "noteType", false, "NOTE_TYPE");
        /**
         * Date-typed property; its column is INTEGER holding epoch milliseconds, as bindValues and
         * readEntity show.
         */
        public final static org.greenrobot.greendao.Property StartTime = new org.greenrobot.greendao.Property(3, java.util.Date.class, "startTime", false, "START_TIME");
        public final static org.greenrobot.greendao.Property EndTime = new org.greenrobot.greendao.Property(4, java.util.Date.class, "endTime", false, "END_TIME");
        public final static org.greenrobot.greendao.Property Text = new org.greenrobot.greendao.Property(5, String.class, "text", false, "TEXT");
        public final static org.greenrobot.greendao.Property State = new org.greenrobot.greendao.Property(6, String.class, "state", false, "STATE");
        public final static org.greenrobot.greendao.Property ETag = new org.greenrobot.greendao.Property(7, String.class, "eTag", false, "E_TAG");
        public final static org.greenrobot.greendao.Property TeamId = new org.greenrobot.greendao.Property(8, String.class, "teamId", false, "TEAM_ID");
    }

    /**
     * Keeps the session for attachEntity once the base DAO has been configured.
     */
    public NoteDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // The flag chooses between an empty prefix and IF NOT EXISTS; without it, a second create
        // on an existing table fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // START_TIME and END_TIME are INTEGER columns; every column except ID accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTE\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"NOTE_TYPE\" TEXT," + // 2: noteType
                "\"START_TIME\" INTEGER," + // 3: startTime
                "\"END_TIME\" INTEGER," + // 4: endTime
                "\"TEXT\" TEXT," + // 5: text
                "\"STATE\" TEXT," + // 6: state
                "\"E_TAG\" TEXT," + // 7: eTag
                "\"TEAM_ID\" TEXT);"); // 8: teamId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // ifExists decides whether a missing table is an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE\"";
        db.execSQL(sql);
    }

    /**
     * Fills positions 1 to 9 from the entity for an insert or update statement; each position is
     * the ordinal plus one.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Note entity) {
        // Reused statements keep old values until cleared; clearing here makes every skipped null
        // field bind as NULL.
        stmt.clearBindings();

        String id = entity.getId();
        // An id left unbound becomes NULL, which the primary key column refuses, so the Note must
        // carry an id before insert.
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String noteType = entity.getNoteType();
        if (noteType != null) {
            stmt.bindString(3, noteType);
        }

        // A Date is stored as its millisecond count: a startTime 1000 ms after the epoch binds the
        // long 1000, and a null Date leaves the column NULL.
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(4, startTime.getTime());
        }

        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(5, endTime.getTime());
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(7, state);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(8, eTag);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(9, teamId);
        }
    }

    /**
     * Same nine bindings for the Android SQLiteStatement type; keep them identical to the overload
     * above.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Note entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String noteType = entity.getNoteType();
        if (noteType != null) {
            stmt.bindString(3, noteType);
        }

        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(4, startTime.getTime());
        }

        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(5, endTime.getTime());
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(7, state);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(8, eTag);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(9, teamId);
        }
    }

    /**
     * After the base class attaches the Note, the Note receives the session stored in the field.
     */
    @Override
    protected final void attachEntity(Note entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /**
     * Reads just the id column at offset, or null when it holds NULL.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * Each argument is read from offset plus its ordinal; with offset 0, startTime is column 3 and
     * teamId column 8. A stored 1000 in START_TIME becomes new Date(1000), the same instant that
     * was written.
     */
    @Override
    public Note readEntity(Cursor cursor, int offset) {
        Note entity = new Note( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // noteType
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // startTime
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // endTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // text
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // state
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // eTag
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // teamId
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing Note, id included, with the same offsets and Date
     * conversion as the constructor path.
     */
    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNoteType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStartTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setEndTime(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setState(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setETag(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTeamId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    /**
     * The insert's rowId is not used; the key stays the string id set by the caller.
     */
    @Override
    protected final String updateKeyAfterInsert(Note entity, long rowId) {
        return entity.getId();
    }

    /**
     * Yields null for a null Note rather than throwing.
     */
    @Override
    public String getKey(Note entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * False while the id is unset; a null Note throws here, unlike in getKey.
     */
    @Override
    protected final boolean hasKey(Note entity) {
        return entity.getId() != null;
    }

    /**
     * Lets the base DAO refresh an existing Note in place through the three-argument readEntity.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
