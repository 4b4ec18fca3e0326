/*
 * Maps WorkPreference objects to the SQLite table WORK_PREFERENCES_DAY through greenDAO, with the
 * day string as primary key, so the table holds at most one row per distinct day value. bindValues
 * writes day, preference type and eTag to parameters 1 to 3, and readEntity reads them from cursor
 * columns offset to offset+2, in the order set by createTable and the Property ordinals. This DAO
 * keeps no DaoSession and does not override attachEntity, so its entities are never handed a
 * session.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "WORK_PREFERENCES_DAY".
 * It stores one WorkPreference per day of the week.
*/
public class WorkPreferencesDayDao extends org.greenrobot.greendao.AbstractDao<WorkPreference, String> {

    /**
     * The same name is written out in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "WORK_PREFERENCES_DAY";

    /**
     * Properties of entity WorkPreference.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Day is the key column at ordinal 0; a second row with the same day string breaks the
         * primary key rule.
         */
        public final static org.greenrobot.greendao.Property Day = new org.greenrobot.greendao.Property(0, String.class, "day", true, "DAY");
        public final static org.greenrobot.greendao.Property PreferenceType = new org.greenrobot.greendao.Property(1, String.class, "preferenceType", false, "PREFERENCE_TYPE");
        public final static org.greenrobot.greendao.Property ETag = new org.greenrobot.greendao.Property(2, String.class, "eTag", false, "E_TAG");
    }

    public WorkPreferencesDayDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        // The session goes only to the superclass, since no entity of this type is given one.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only DAY has a rule (primary key, NOT NULL); preferenceType and eTag may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"WORK_PREFERENCES_DAY\" (" + //
                "\"DAY\" TEXT PRIMARY KEY NOT NULL ," + // 0: day
                "\"PREFERENCE_TYPE\" TEXT," + // 1: preferenceType
                "\"E_TAG\" TEXT);"); // 2: eTag
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WORK_PREFERENCES_DAY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, WorkPreference entity) {
        // Clearing first makes a null preference type or eTag NULL, not a value left from an
        // earlier binding.
        stmt.clearBindings();

        // A null day leaves parameter 1 NULL, which the NOT NULL rule on DAY rejects.
        String day = entity.getDay();
        if (day != null) {
            stmt.bindString(1, day);
        }

        String preferenceType = entity.getPreferenceType();
        if (preferenceType != null) {
            stmt.bindString(2, preferenceType);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(3, eTag);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WorkPreference entity) {
        stmt.clearBindings();

        String day = entity.getDay();
        if (day != null) {
            stmt.bindString(1, day);
        }

        String preferenceType = entity.getPreferenceType();
        if (preferenceType != null) {
            stmt.bindString(2, preferenceType);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(3, eTag);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the day column at offset; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public WorkPreference readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so with offset 4 day comes from column 4 and
        // eTag from column 6.
        WorkPreference entity = new WorkPreference( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // day
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // preferenceType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // eTag
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WorkPreference entity, int offset) {
        // Overwrites all three fields of an existing object in place, including its key.
        entity.setDay(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPreferenceType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setETag(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(WorkPreference entity, long rowId) {
        // The day string is the key, so the SQLite rowId of the insert is ignored.
        return entity.getDay();
    }

    @Override
    public String getKey(WorkPreference entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getDay();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(WorkPreference entity) {
        // Any non-null day counts as a key, even an empty string.
        return entity.getDay() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true, so the superclass treats these objects as changeable after creation.
        return true;
    }

}
