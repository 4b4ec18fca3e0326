/*
 * Stores links between a role id and a member id through greenDAO's AbstractDao, each link keyed
 * by its own text id. createTable and dropTable manage the three-column table. The base DAO turns
 * entities into statement parameters with bindValues and rows back into entities with readEntity
 * or readKey. No constraint ties ROLE_ID or MEMBER_ID to other tables or makes the pair unique, so
 * duplicates under different ids are accepted.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "ROLE_TO_MEMBER".
*/
public class RoleToMemberDao extends org.greenrobot.greendao.AbstractDao<RoleToMember, String> {

    /**
     * Name matching the quoted table identifier in the SQL below.
     */
    public static final String TABLENAME = "ROLE_TO_MEMBER";
    private DaoSession daoSession;

    /**
     * Properties of entity RoleToMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinals 0, 1 and 2 are also the cursor offsets used by readEntity; binding uses the
         * ordinal plus one.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property RoleId = new org.greenrobot.greendao.Property(1, String.class, "roleId", false, "ROLE_ID");
        public final static org.greenrobot.greendao.Property MemberId = new org.greenrobot.greendao.Property(2, String.class, "memberId", false, "MEMBER_ID");
    }

    public RoleToMemberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ROLE_ID and MEMBER_ID are nullable TEXT; only ID is constrained.
        db.execSQL("CREATE TABLE " + constraint + "\"ROLE_TO_MEMBER\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"ROLE_ID\" TEXT," + // 1: roleId
                "\"MEMBER_ID\" TEXT);"); // 2: memberId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ROLE_TO_MEMBER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, RoleToMember entity) {
        // Clearing stale bindings lets a null roleId or memberId reach the table as NULL.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String roleId = entity.getRoleId();
        if (roleId != null) {
            stmt.bindString(2, roleId);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    /**
     * The same three bindings for the Android SQLiteStatement type.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RoleToMember entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String roleId = entity.getRoleId();
        if (roleId != null) {
            stmt.bindString(2, roleId);
        }

        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    @Override
    protected final void attachEntity(RoleToMember entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * For offset 3, id, roleId and memberId come from columns 3, 4 and 5.
     */
    @Override
    public RoleToMember readEntity(Cursor cursor, int offset) {
        RoleToMember entity = new RoleToMember( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // roleId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // memberId
        );
        return entity;
    }

    /**
     * Overwrites all three fields of an existing instance, id included.
     */
    @Override
    public void readEntity(Cursor cursor, RoleToMember entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setRoleId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /**
     * Returns the caller's id; the rowId from the insert is unused.
     */
    @Override
    protected final String updateKeyAfterInsert(RoleToMember entity, long rowId) {
        return entity.getId();
    }

    @Override
    public String getKey(RoleToMember entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Throws on a null entity and returns false while the id is null.
     */
    @Override
    protected final boolean hasKey(RoleToMember entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
