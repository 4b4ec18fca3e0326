/*
 * Stores UserToTeam links in the SQLite table USER_TO_TEAM through greenDAO, one row per link
 * keyed by the text ID, with team id, user id and role as plain text columns. createTable and
 * dropTable manage the table. bindValues writes the four strings to parameters 1 to 4, and
 * readEntity reads them from cursor columns offset to offset+3, both following the column order of
 * createTable and the Property ordinals. Only ID is unique, so the same team and user pair can
 * appear in several rows with different ids.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "USER_TO_TEAM".
*/
public class UserToTeamDao extends org.greenrobot.greendao.AbstractDao<UserToTeam, String> {

    /**
     * The same name is spelled out in the createTable and dropTable SQL, so the three must agree.
     */
    public static final String TABLENAME = "USER_TO_TEAM";
    /**
     * Handed to every entity in attachEntity through attach.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity UserToTeam.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinals 0 to 3 must match the column order in createTable; only Id is flagged as the
         * primary key.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property TeamId = new org.greenrobot.greendao.Property(1, String.class, "teamId", false, "TEAM_ID");
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(2, String.class, "userId", false, "USER_ID");
        public final static org.greenrobot.greendao.Property Role = new org.greenrobot.greendao.Property(3, String.class, "role", false, "ROLE");
    }

    public UserToTeamDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // TEAM_ID, USER_ID and ROLE carry no NOT NULL or foreign-key rule, so a link row may name
        // a team or user that has no row of its own.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_TO_TEAM\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TEAM_ID\" TEXT," + // 1: teamId
                "\"USER_ID\" TEXT," + // 2: userId
                "\"ROLE\" TEXT);"); // 3: role
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_TO_TEAM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, UserToTeam entity) {
        // Clearing first makes any null field below NULL, rather than a value left from an earlier
        // binding of this statement.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, which the NOT NULL rule on ID rejects.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(2, teamId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(4, role);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserToTeam entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(2, teamId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(4, role);
        }
    }

    @Override
    protected final void attachEntity(UserToTeam entity) {
        super.attachEntity(entity);
        // Runs after the superclass attach step, so the entity receives the session last.
        entity.attach(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public UserToTeam readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so offset 2 reads the id from column 2
        // and the role from column 5. NULL columns become null.
        UserToTeam entity = new UserToTeam( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // teamId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // role
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserToTeam entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTeamId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRole(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(UserToTeam entity, long rowId) {
        // The key is the entity's own id string, so the SQLite rowId is ignored.
        return entity.getId();
    }

    @Override
    public String getKey(UserToTeam entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(UserToTeam entity) {
        // Any non-null id, even an empty one, counts as a key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true, so the superclass treats these objects as changeable after creation.
        return true;
    }

}
