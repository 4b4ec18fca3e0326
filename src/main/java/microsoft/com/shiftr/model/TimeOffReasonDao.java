/*
 * Maps TimeOffReason entities to and from the eleven-column TIME_OFF_REASON table for greenDAO,
 * keyed by the string serverId. Writes go through the two bindValues overloads and reads through
 * readKey and the two readEntity methods, all sharing the column order recorded in Properties.
 * Booleans are stored as INTEGER 1 or 0 and read back as true for any non-zero value. isPaid and
 * index are nullable wrappers that may be NULL, while isHidden is a primitive that always has a
 * value and sits in a NOT NULL column.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.greenrobot.greendao.Property;

public class TimeOffReasonDao extends org.greenrobot.greendao.AbstractDao<TimeOffReason, String> {
    public static final String TABLENAME = "TIME_OFF_REASON";
    /**
     * Session from the constructor, passed to each entity in attachEntity.
     */
    private DaoSession daoSession;

    @Override
    protected String updateKeyAfterInsert(TimeOffReason obj, long keyOffset) {
        // Returns the serverId already set on the entity, so insert never derives a key from the
        // row id in keyOffset.
        return getKeyWithOffset(obj, keyOffset);
    }

    /**
     * Each ordinal is the field's cursor column relative to the read offset and one less than its
     * bind index. IsHidden uses the primitive Boolean.TYPE because the entity holds it as a plain
     * boolean; IsPaid and Index use wrapper classes and can be null.
     */
    public static class Properties {
        public static final Property ServerId = new Property(0, String.class, "serverId", true, "SERVER_ID");
        public static final Property TenantId = new Property(1, String.class, "tenantId", false, "TENANT_ID");
        public static final Property IsPaid = new Property(2, Boolean.class, "isPaid", false, "IS_PAID");
        public static final Property Name = new Property(3, String.class, "name", false, "NAME");
        public static final Property TimeOffReasonType = new Property(4, String.class, "timeOffReasonType", false, "TIME_OFF_REASON_TYPE");
        public static final Property Index = new Property(5, Integer.class, "index", false, "INDEX");
        public static final Property TeamId = new Property(6, String.class, "_teamId", false, "_TEAM_ID");
        public static final Property ETag = new Property(7, String.class, "eTag", false, "E_TAG");
        public static final Property IsHidden = new Property(8, Boolean.TYPE, "isHidden", false, "IS_HIDDEN");
        public static final Property State = new Property(9, String.class, "state", false, "STATE");
        public static final Property IconType = new Property(10, String.class, "iconType", false, "ICON_TYPE");
    }

    public TimeOffReasonDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // "INDEX" is quoted because INDEX is an SQL keyword. IS_HIDDEN is the only NOT NULL column
        // besides the key, matching the always-bound isHidden.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TIME_OFF_REASON\" (\"SERVER_ID\" TEXT PRIMARY KEY NOT NULL ,\"TENANT_ID\" TEXT,\"IS_PAID\" INTEGER,\"NAME\" TEXT,\"TIME_OFF_REASON_TYPE\" TEXT,\"INDEX\" INTEGER,\"_TEAM_ID\" TEXT,\"E_TAG\" TEXT,\"IS_HIDDEN\" INTEGER NOT NULL ,\"STATE\" TEXT,\"ICON_TYPE\" TEXT);");
    }

    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TIME_OFF_REASON\"");
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, TimeOffReason entity) {
        // Holds the 1 or 0 bound for the primitive isHidden flag.
        long isHidden;
        // Clearing first matters: statements are reused, and every null field skipped below must
        // bind as NULL, not as the previous entity's value.
        stmt.clearBindings();
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }
        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }
        Boolean isPaid = entity.getIsPaid();
        if (isPaid != null) {
            // A null isPaid leaves parameter 3 NULL; otherwise true is stored as 1 and false as 0.
            stmt.bindLong(3, isPaid.booleanValue() ? 1L : 0L);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        String timeOffReasonType = entity.getTimeOffReasonType();
        if (timeOffReasonType != null) {
            stmt.bindString(5, timeOffReasonType);
        }
        Integer index = entity.getIndex();
        if (index != null) {
            // The Integer index widens to a long for binding, so every int value fits unchanged.
            stmt.bindLong(6, index.intValue());
        }
        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(7, teamId);
        }
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(8, eTag);
        }
        // isHidden has no null case, so parameter 9 is always bound, as its NOT NULL column
        // requires.
        if (entity.getIsHidden()) {
            isHidden = 1;
        } else {
            isHidden = 0;
        }
        stmt.bindLong(9, isHidden);
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(10, state);
        }
        String iconType = entity.getIconType();
        if (iconType != null) {
            stmt.bindString(11, iconType);
        }
    }

    /**
     * Same mapping for Android's SQLiteStatement; any change to one overload must be copied to the
     * other.
     */
    protected final void bindValues(SQLiteStatement stmt, TimeOffReason entity) {
        long isHidden;
        stmt.clearBindings();
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }
        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }
        Boolean isPaid = entity.getIsPaid();
        if (isPaid != null) {
            stmt.bindLong(3, isPaid.booleanValue() ? 1L : 0L);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        String timeOffReasonType = entity.getTimeOffReasonType();
        if (timeOffReasonType != null) {
            stmt.bindString(5, timeOffReasonType);
        }
        Integer index = entity.getIndex();
        if (index != null) {
            stmt.bindLong(6, index.intValue());
        }
        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(7, teamId);
        }
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(8, eTag);
        }
        if (entity.getIsHidden()) {
            isHidden = 1;
        } else {
            isHidden = 0;
        }
        stmt.bindLong(9, isHidden);
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(10, state);
        }
        String iconType = entity.getIconType();
        if (iconType != null) {
            stmt.bindString(11, iconType);
        }
    }

    /**
     * Once the base class has attached the entity, it receives the session this DAO belongs to.
     */
    protected final void attachEntity(TimeOffReason entity) {
        super.attachEntity(entity);
        entity.setDaoSession(this.daoSession);
    }

    public String readKey(Cursor cursor, int offset) {
        // The key is column offset; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    public TimeOffReason readEntity(Cursor cursor, int offset) {
        // Reads start at offset, so with offset 0 isPaid is column 2, index is column 5 and
        // isHidden is column 8. A stored isPaid of 1 gives TRUE, 0 gives FALSE and NULL gives
        // null. isHidden is read without a null check and depends on its column never holding
        // NULL.
        return new TimeOffReason(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : Boolean.valueOf(cursor.getShort(offset + 2) != 0), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : Integer.valueOf(cursor.getInt(offset + 5)), cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), cursor.getShort(offset + 8) != 0, cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    public void readEntity(Cursor cursor, TimeOffReason entity, int offset) {
        entity.setServerId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // getShort(...) != 0 turns any non-zero integer, not only 1, into true.
        entity.setIsPaid(cursor.isNull(offset + 2) ? null : Boolean.valueOf(cursor.getShort(offset + 2) != 0));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTimeOffReasonType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // A NULL index stays null instead of becoming 0.
        entity.setIndex(cursor.isNull(offset + 5) ? null : Integer.valueOf(cursor.getInt(offset + 5)));
        entity.setTeamId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setETag(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // No isNull guard here; the NOT NULL column is what keeps this read meaningful.
        entity.setIsHidden(cursor.getShort(offset + 8) != 0);
        entity.setState(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIconType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    protected final String getKeyWithOffset(TimeOffReason entity, long keyOffset) {
        return entity.getServerId();
    }

    /**
     * Null-safe: a null entity yields a null key rather than an exception.
     */
    public String getKey(TimeOffReason entity) {
        if (entity != null) {
            return entity.getServerId();
        }
        return null;
    }

    protected final boolean hasKey(TimeOffReason entity) {
        // A null serverId means the entity has no key; the entity itself must not be null.
        return entity.getServerId() != null;
    }

    /**
     * Lets the base class refresh existing instances in place, which the three-argument readEntity
     * does field by field.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
