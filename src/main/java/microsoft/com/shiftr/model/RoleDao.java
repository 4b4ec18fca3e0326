/*
 * Maps Role entities to a seven-column SQLite table through greenDAO's AbstractDao. The table is
 * keyed by the text column SERVER_ID, which holds the entity's id field. Static methods create and
 * drop the table, and the base DAO calls bindValues on writes and readEntity or readKey on reads,
 * all in one column order. The isAdmin Boolean is stored as INTEGER 1 or 0 and read back as true
 * for any non-zero value, with NULL meaning null.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "ROLE".
*/
public class RoleDao extends org.greenrobot.greendao.AbstractDao<Role, String> {

    public static final String TABLENAME = "ROLE";
    private DaoSession daoSession;

    /**
     * Properties of entity Role.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Constants here have lower-case names. serverId has property name id and column
         * SERVER_ID, the primary key, so queries on the key use this constant.
         */
        public final static org.greenrobot.greendao.Property serverId = new org.greenrobot.greendao.Property(0, String.class, "id", true, "SERVER_ID");
        public final static org.greenrobot.greendao.Property tenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        public final static org.greenrobot.greendao.Property state = new org.greenrobot.greendao.Property(2, String.class, "state", false, "STATE");
        public final static org.greenrobot.greendao.Property name = new org.greenrobot.greendao.Property(3, String.class, "name", false, "NAME");
        /**
         * Boolean property kept in an INTEGER column.
         */
        public final static org.greenrobot.greendao.Property isAdmin = new org.greenrobot.greendao.Property(4, Boolean.class, "isAdmin", false, "IS_ADMIN");
        public final static org.greenrobot.greendao.Property eTag = new org.greenrobot.greendao.Property(5, String.class, "eTag", false, "E_TAG");
        public final static org.greenrobot.greendao.Property teamId = new org.greenrobot.greendao.Property(6, String.class, "teamId", false, "TEAM_ID");
    }

    public RoleDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The key column is SERVER_ID, not ID, and it is the only NOT NULL column.
        db.execSQL("CREATE TABLE " + constraint + "\"ROLE\" (" + //
                "\"SERVER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"STATE\" TEXT," + // 2: state
                "\"NAME\" TEXT," + // 3: name
                "\"IS_ADMIN\" INTEGER," + // 4: isAdmin
                "\"E_TAG\" TEXT," + // 5: eTag
                "\"TEAM_ID\" TEXT);"); // 6: teamId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROLE\"";
        db.execSQL(sql);
    }

    /**
     * Binds positions 1 to 7 for an insert or update; each position is the ordinal plus one.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Role entity) {
        // Clearing the reused statement first makes any null field below land as NULL rather than
        // as a value left from an earlier Role.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(3, state);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        // Read through getAdmin but written back in readEntity through setIsAdmin; both need to
        // stay paired with column 4.
        Boolean isAdmin = entity.getAdmin();
        if (isAdmin != null) {
            // true binds 1, false binds 0 and null leaves the column NULL, so the column holds
            // three states.
            stmt.bindLong(5, isAdmin ? 1L: 0L);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(6, eTag);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(7, teamId);
        }
    }

    /**
     * SQLiteStatement twin of the overload above, with identical positions.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Role entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String state = entity.getState();
        if (state != null) {
            stmt.bindString(3, state);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        Boolean isAdmin = entity.getAdmin();
        if (isAdmin != null) {
            stmt.bindLong(5, isAdmin ? 1L: 0L);
        }

        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(6, eTag);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(7, teamId);
        }
    }

    /**
     * The base class attaches the Role first, then the Role gets the session from the field.
     */
    @Override
    protected final void attachEntity(Role entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /**
     * SERVER_ID is the first column, so the key is read at offset itself.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * Columns are read at offset plus ordinal. IS_ADMIN is read with getShort and compared with
     * zero: 1 gives true, 0 gives false and NULL gives null, and any other non-zero value also
     * reads as true.
     */
    @Override
    public Role readEntity(Cursor cursor, int offset) {
        Role entity = new Role( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // state
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isAdmin
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // eTag
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // teamId
        );
        return entity;
    }

    /**
     * Refills an existing Role, key included, with the same Boolean decoding as the constructor
     * path.
     */
    @Override
    public void readEntity(Cursor cursor, Role entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setState(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsAdmin(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setETag(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTeamId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    /**
     * The rowId from the insert is discarded; the key is the id already set on the Role.
     */
    @Override
    protected final String updateKeyAfterInsert(Role entity, long rowId) {
        return entity.getId();
    }

    @Override
    public String getKey(Role entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * An unset id means no key yet; passing a null Role throws.
     */
    @Override
    protected final boolean hasKey(Role entity) {
        return entity.getId() != null;
    }

    /**
     * Lets the base DAO overwrite an existing Role in place through the three-argument readEntity.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
