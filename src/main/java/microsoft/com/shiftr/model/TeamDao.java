/*
 * Maps Team objects to rows of the SQLite table TEAM through greenDAO, keyed by the team's String
 * id. createTable and dropTable manage the table, the two bindValues methods write a team's ten
 * fields into an insert or update statement, and readKey and the readEntity methods rebuild teams
 * from a cursor. Each team this DAO attaches is handed the DaoSession so its own DAO lookups work.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "TEAM".
*/
public class TeamDao extends org.greenrobot.greendao.AbstractDao<Team, String> {

    public static final String TABLENAME = "TEAM";
    /**
     * Kept for attachEntity, which gives it to every team this DAO attaches.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity Team.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * The number in each Property is the column's position: it is the cursor offset used in
         * readEntity and one less than the parameter index in bindValues, so adding a column means
         * keeping these in step with createTable.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property TenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        public final static org.greenrobot.greendao.Property Name = new org.greenrobot.greendao.Property(2, String.class, "name", false, "NAME");
        public final static org.greenrobot.greendao.Property TimeZone = new org.greenrobot.greendao.Property(3, String.class, "timeZone", false, "TIME_ZONE");
        public final static org.greenrobot.greendao.Property StartDayOfWeek = new org.greenrobot.greendao.Property(4, String.class, "startDayOfWeek", false, "START_DAY_OF_WEEK");
        public final static org.greenrobot.greendao.Property FileStorageUrl = new org.greenrobot.greendao.Property(5, String.class, "fileStorageUrl", false, "FILE_STORAGE_URL");
        public final static org.greenrobot.greendao.Property FileStorageId = new org.greenrobot.greendao.Property(6, String.class, "fileStorageId", false, "FILE_STORAGE_ID");
        /**
         * Integer columns are read with getInt and written with bindLong, so stored counts come
         * back within int range.
         */
        public final static org.greenrobot.greendao.Property UnreadUserCount = new org.greenrobot.greendao.Property(7, Integer.class, "unreadUserCount", false, "UNREAD_USER_COUNT");
        public final static org.greenrobot.greendao.Property UnreadConversations = new org.greenrobot.greendao.Property(8, Integer.class, "unreadConversations", false, "UNREAD_CONVERSATIONS");
        public final static org.greenrobot.greendao.Property MemberCount = new org.greenrobot.greendao.Property(9, Integer.class, "memberCount", false, "MEMBER_COUNT");
    }

    public TeamDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists the statement reads CREATE TABLE IF NOT EXISTS "TEAM", so running it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"TEAM\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"NAME\" TEXT," + // 2: name
                "\"TIME_ZONE\" TEXT," + // 3: timeZone
                "\"START_DAY_OF_WEEK\" TEXT," + // 4: startDayOfWeek
                "\"FILE_STORAGE_URL\" TEXT," + // 5: fileStorageUrl
                "\"FILE_STORAGE_ID\" TEXT," + // 6: fileStorageId
                "\"UNREAD_USER_COUNT\" INTEGER," + // 7: unreadUserCount
                "\"UNREAD_CONVERSATIONS\" INTEGER," + // 8: unreadConversations
                "\"MEMBER_COUNT\" INTEGER);"); // 9: memberCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists, dropping a table that is not there does nothing instead of failing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TEAM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Team entity) {
        // Bindings from the previous team are cleared first; a field skipped by a null check below
        // is then left unbound, which SQLite stores as NULL.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // Statement parameters count from 1, so the id, column 0, is parameter 1.
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(4, timeZone);
        }

        String startDayOfWeek = entity.getStartDayOfWeek();
        if (startDayOfWeek != null) {
            stmt.bindString(5, startDayOfWeek);
        }

        String fileStorageUrl = entity.getFileStorageUrl();
        if (fileStorageUrl != null) {
            stmt.bindString(6, fileStorageUrl);
        }

        String fileStorageId = entity.getFileStorageId();
        if (fileStorageId != null) {
            stmt.bindString(7, fileStorageId);
        }

        Integer unreadUserCount = entity.getUnreadUserCount();
        if (unreadUserCount != null) {
            // Only non-null counts are bound; the Integer is widened to long for bindLong.
            stmt.bindLong(8, unreadUserCount);
        }

        Integer unreadConversations = entity.getUnreadConversations();
        if (unreadConversations != null) {
            stmt.bindLong(9, unreadConversations);
        }

        Integer memberCount = entity.getMemberCount();
        if (memberCount != null) {
            stmt.bindLong(10, memberCount);
        }
    }

    /**
     * Same bindings as the method above, for the platform SQLiteStatement instead of greenDAO's
     * wrapper; a change to one must go into the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Team entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String timeZone = entity.getTimeZone();
        if (timeZone != null) {
            stmt.bindString(4, timeZone);
        }

        String startDayOfWeek = entity.getStartDayOfWeek();
        if (startDayOfWeek != null) {
            stmt.bindString(5, startDayOfWeek);
        }

        String fileStorageUrl = entity.getFileStorageUrl();
        if (fileStorageUrl != null) {
            stmt.bindString(6, fileStorageUrl);
        }

        String fileStorageId = entity.getFileStorageId();
        if (fileStorageId != null) {
            stmt.bindString(7, fileStorageId);
        }

        Integer unreadUserCount = entity.getUnreadUserCount();
        if (unreadUserCount != null) {
            stmt.bindLong(8, unreadUserCount);
        }

        Integer unreadConversations = entity.getUnreadConversations();
        if (unreadConversations != null) {
            stmt.bindLong(9, unreadConversations);
        }

        Integer memberCount = entity.getMemberCount();
        if (memberCount != null) {
            stmt.bindLong(10, memberCount);
        }
    }

    @Override
    protected final void attachEntity(Team entity) {
        super.attachEntity(entity);
        // Passing this DAO's session lets the team's setDaoSession also pick up its TeamDao.
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; a NULL id column gives a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Team readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first because getString and getInt cannot report
        // NULL, and getInt cannot return null, so a missing count would otherwise come back as a
        // number.
        Team entity = new Team( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // timeZone
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // startDayOfWeek
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileStorageUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fileStorageId
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // unreadUserCount
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // unreadConversations
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9) // memberCount
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Team entity, int offset) {
        // Fills an existing team in place with the same offsets and null checks as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimeZone(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartDayOfWeek(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileStorageUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFileStorageId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUnreadUserCount(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUnreadConversations(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setMemberCount(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
    }

    @Override
    protected final String updateKeyAfterInsert(Team entity, long rowId) {
        // The key is the team's own String id, so the SQLite row id from the insert is not used.
        return entity.getId();
    }

    @Override
    public String getKey(Team entity) {
        // A null team gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(Team entity) {
        // Unlike getKey this does not check for a null team; a team with a null id counts as
        // having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True because this DAO can fill an existing team in place through the three-argument
        // readEntity.
        return true;
    }

}
