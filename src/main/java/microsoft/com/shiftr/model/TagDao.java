/*
 * Maps Tag entities to and from the TAG table for greenDAO, using the string serverId as the
 * primary key. The static createTable and dropTable build or remove the six-column table.
 * bindValues copies an entity's fields into an insert or update statement, and readKey and the
 * readEntity methods rebuild them from a cursor row. All of them depend on the same column order,
 * which Properties records by ordinal, so adding or moving a column means changing the SQL, both
 * bindValues overloads and both readEntity methods together.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.greenrobot.greendao.Property;

public class TagDao extends org.greenrobot.greendao.AbstractDao<Tag, String> {
    public static final String TABLENAME = "TAG";
    /**
     * Session given to the constructor; attachEntity hands it to each entity this DAO attaches.
     */
    private DaoSession daoSession;

    /**
     * The database never generates this key. After an insert the base class gets back the serverId
     * the entity already carries, and keyOffset (the row id) is ignored.
     */
    @Override
    protected String updateKeyAfterInsert(Tag obj, long keyOffset) {
        return getKeyWithOffset(obj, keyOffset);
    }

    /**
     * Each ordinal equals the cursor column, relative to the read offset, used in readEntity and
     * is one less than the bind index in bindValues; for example, name has ordinal 3 and is bound
     * at parameter 4.
     */
    public static class Properties {
        public static final Property serverId = new Property(0, String.class, "serverId", true, "SERVER_ID");
        public static final Property tenantId = new Property(1, String.class, "tenantId", false, "TENANT_ID");
        public static final Property state = new Property(2, String.class, "state", false, "STATE");
        public static final Property name = new Property(3, String.class, "name", false, "NAME");
        public static final Property eTag = new Property(4, String.class, "eTag", false, "E_TAG");
        public static final Property teamId = new Property(5, String.class, "_teamId", false, "_TEAM_ID");
    }

    public TagDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // SERVER_ID is NOT NULL, so saving a Tag with a null serverId leaves parameter 1 as NULL
        // and the insert fails with a constraint error.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TAG\" (\"SERVER_ID\" TEXT PRIMARY KEY NOT NULL ,\"TENANT_ID\" TEXT,\"STATE\" TEXT,\"NAME\" TEXT,\"E_TAG\" TEXT,\"_TEAM_ID\" TEXT);");
    }

    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG\"");
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Tag entity) {
        // Statements are reused, so clearing comes first. The null fields skipped below then bind
        // as NULL instead of keeping the previous entity's values.
        stmt.clearBindings();
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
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
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(5, eTag);
        }
        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(6, teamId);
        }
    }

    /**
     * Same binding as the DatabaseStatement overload, for Android's SQLiteStatement; the two must
     * stay identical.
     */
    protected final void bindValues(SQLiteStatement stmt, Tag entity) {
        stmt.clearBindings();
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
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
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(5, eTag);
        }
        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(6, teamId);
        }
    }

    protected final void attachEntity(Tag entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity, giving the entity the session this
        // DAO belongs to.
        entity.setDaoSession(this.daoSession);
    }

    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    public Tag readEntity(Cursor cursor, int offset) {
        // offset is the cursor column of the first Tag field, so with offset 2 serverId comes from
        // column 2 and teamId from column 7. NULL columns become null fields rather than empty
        // strings.
        return new Tag(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    /**
     * Overwrites every field of an existing instance, the key included, from the row at the given
     * offset.
     */
    public void readEntity(Cursor cursor, Tag entity, int offset) {
        entity.setServerId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setState(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setETag(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTeamId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    protected final String getKeyWithOffset(Tag entity, long keyOffset) {
        return entity.getServerId();
    }

    /**
     * Returns null for a null entity instead of throwing, while hasKey expects a non-null entity.
     */
    public String getKey(Tag entity) {
        if (entity != null) {
            return entity.getServerId();
        }
        return null;
    }

    protected final boolean hasKey(Tag entity) {
        // A Tag whose serverId is null counts as having no key.
        return entity.getServerId() != null;
    }

    /**
     * Tells the base class that instances can be refreshed in place, which the three-argument
     * readEntity supports.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
