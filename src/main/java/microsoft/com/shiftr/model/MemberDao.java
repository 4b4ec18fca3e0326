/*
 * Maps Member objects to and from rows of the MEMBER table for the greenDAO AbstractDao base
 * class, which calls the hooks here when it inserts, updates or loads entities. The column order
 * set by the Properties ordinals has to match in createTable, both bindValues overloads and both
 * readEntity methods: bind slots are ordinal plus one, while cursor reads are ordinal plus offset.
 * The text SERVER_ID column is the primary key and comes from the entity's own id, so SQLite never
 * generates it. queryByUserId builds one shared parameterised query the first time it is called
 * and gives each calling thread its own copy of it.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/** 
 * DAO for table "MEMBER".
*/
public class MemberDao extends org.greenrobot.greendao.AbstractDao<Member, String> {

    /**
     * Must match the table name written out as a literal in createTable and dropTable.
     */
    public static final String TABLENAME = "MEMBER";

    /**
     * Properties of entity Member.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is its column ordinal, which is the cursor offset
         * used in readEntity and one less than the bind slot in bindValues; true in the fourth
         * argument marks serverId as the primary key.
         */
        public final static org.greenrobot.greendao.Property serverId = new org.greenrobot.greendao.Property(0, String.class, "serverId", true, "SERVER_ID");
        public final static org.greenrobot.greendao.Property tenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        public final static org.greenrobot.greendao.Property displayName = new org.greenrobot.greendao.Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.greenrobot.greendao.Property firstName = new org.greenrobot.greendao.Property(3, String.class, "firstName", false, "FIRST_NAME");
        public final static org.greenrobot.greendao.Property lastName = new org.greenrobot.greendao.Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static org.greenrobot.greendao.Property pictureUrl = new org.greenrobot.greendao.Property(5, String.class, "pictureUrl", false, "PICTURE_URL");
        public final static org.greenrobot.greendao.Property phoneNumber = new org.greenrobot.greendao.Property(6, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static org.greenrobot.greendao.Property email = new org.greenrobot.greendao.Property(7, String.class, "email", false, "EMAIL");
        public final static org.greenrobot.greendao.Property state = new org.greenrobot.greendao.Property(8, String.class, "state", false, "STATE");
        public final static org.greenrobot.greendao.Property eTag = new org.greenrobot.greendao.Property(9, String.class, "eTag", false, "E_TAG");
        public final static org.greenrobot.greendao.Property index = new org.greenrobot.greendao.Property(10, Integer.class, "index", false, "INDEX");
        /**
         * A Boolean held in an INTEGER column: bindValues stores 1 or 0, and readEntity reads any
         * nonzero value as true.
         */
        public final static org.greenrobot.greendao.Property isAdmin = new org.greenrobot.greendao.Property(11, Boolean.class, "isAdmin", false, "IS_ADMIN");
        public final static org.greenrobot.greendao.Property teamId = new org.greenrobot.greendao.Property(12, String.class, "_teamId", false, "_TEAM_ID");
        public final static org.greenrobot.greendao.Property userId = new org.greenrobot.greendao.Property(13, String.class, "_userId", false, "_USER_ID");
    }

    /**
     * Kept so that attachEntity can pass the session to every entity the base class attaches.
     */
    private DaoSession daoSession;

    /**
     * Stays null until the first queryByUserId call builds it; it is guarded by this DAO's
     * monitor.
     */
    private org.greenrobot.greendao.query.Query<Member> userIdQuery;

    public MemberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists false, an existing MEMBER table makes execSQL fail; with true, SQLite
        // treats the statement as a no-op in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are declared in ordinal order, and only SERVER_ID is NOT NULL, so every other
        // field may be stored as SQL NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MEMBER\" (" +
                "\"SERVER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: serverId
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"DISPLAY_NAME\" TEXT," + // 2: displayName
                "\"FIRST_NAME\" TEXT," + // 3: firstName
                "\"LAST_NAME\" TEXT," + // 4: lastName
                "\"PICTURE_URL\" TEXT," + // 5: pictureUrl
                "\"PHONE_NUMBER\" TEXT," + // 6: phoneNumber
                "\"EMAIL\" TEXT," + // 7: email
                "\"STATE\" TEXT," + // 8: state
                "\"E_TAG\" TEXT," + // 9: eTag
                "\"INDEX\" INTEGER," + // 10: index
                "\"IS_ADMIN\" INTEGER," + // 11: isAdmin
                "\"_TEAM_ID\" TEXT," + // 12: teamId
                "\"_USER_ID\" TEXT);"); // 13: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, a missing table makes the statement fail instead of doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEMBER\"";
        db.execSQL(sql);
    }

    /** Binds the entity's non-null values to the statement. */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Member entity) {
        // A compiled statement is reused across entities, and a null field is skipped rather than
        // bound, so without this clear it would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        // Slot numbers are the Properties ordinal plus one: serverId, ordinal 0, goes to slot 1,
        // and userId, ordinal 13, goes to slot 14.
        String serverId = entity.getId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }
 
        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String pictureUrl = entity.getPictureUrl();
        if (pictureUrl != null) {
            stmt.bindString(6, pictureUrl);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(7, phoneNumber);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(8, email);
        }
 
        // The STATE column is written from getMemberState and read back through setMemberState.
        String state = entity.getMemberState();
        if (state != null) {
            stmt.bindString(9, state);
        }
 
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(10, eTag);
        }
 
        Integer index = entity.getIndex();
        if (index != null) {
            // bindLong widens the Integer, so an index of 7 is stored as 7L.
            stmt.bindLong(11, index);
        }
 
        // IS_ADMIN is written from getInvited and read back through setInvited; true binds 1L,
        // false binds 0L, and null leaves the column NULL.
        Boolean isAdmin = entity.getInvited();
        if (isAdmin != null) {
            stmt.bindLong(12, isAdmin ? 1L: 0L);
        }
 
        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(13, teamId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(14, userId);
        }
    }

    /** Binds the entity's non-null values to the statement. */
    protected final void bindValues(SQLiteStatement stmt, Member entity) {
        // Same slot layout as the DatabaseStatement overload above; any change to the columns has
        // to be made in both overloads.
        stmt.clearBindings();
 
        String serverId = entity.getId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }
 
        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String pictureUrl = entity.getPictureUrl();
        if (pictureUrl != null) {
            stmt.bindString(6, pictureUrl);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(7, phoneNumber);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(8, email);
        }
 
        String state = entity.getMemberState();
        if (state != null) {
            stmt.bindString(9, state);
        }
 
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(10, eTag);
        }
 
        Integer index = entity.getIndex();
        if (index != null) {
            stmt.bindLong(11, index);
        }
 
        Boolean isAdmin = entity.getInvited();
        if (isAdmin != null) {
            stmt.bindLong(12, isAdmin ? 1L: 0L);
        }
 
        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(13, teamId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(14, userId);
        }
    }

    /** Attaches the entity and gives it the DAO session. */
    protected final void attachEntity(Member entity) {
        // The base class attach runs first, and then the entity receives the session this DAO was
        // built with.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    /** Reads the primary key at the given column offset. */
    public String readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when the MEMBER columns start partway through a wider
        // row; with offset 0 the key is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** Creates an entity from the cursor's current row. */
    public Member readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column ordinals, and each isNull check keeps SQL NULL
        // as a Java null, where getInt alone would give 0.
        Member entity = new Member(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // serverId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // displayName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pictureUrl
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phoneNumber
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // email
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // state
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // eTag
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // index
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isAdmin
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // teamId
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // userId
        );
        return entity;
    }
     
    /** Fills the given entity from the cursor's current row. */
    public void readEntity(Cursor cursor, Member entity, int offset) {
        // Overwrites every field of the existing entity from the row, including its id; fields
        // whose column is NULL become null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPictureUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPhoneNumber(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEmail(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMemberState(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setETag(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIndex(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // Reads the flag back so that 1 gives true, 0 gives false and NULL gives null.
        entity.setInvited(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setTeamId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setUserId(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }

    /** Returns the entity's key; the text key is not derived from the row id. */
    protected final String updateKeyAfterInsert(Member entity, long rowId) {
        // The rowId from SQLite is ignored because the text key was bound before the insert, so
        // the entity keeps the key it already had.
        return entity.getId();
    }
     
    /** Returns the entity's key, or null for a null entity. */
    public String getKey(Member entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Tells whether the entity has a key. */
    protected final boolean hasKey(Member entity) {
        // Unlike getKey, this dereferences the entity, so a null entity throws
        // NullPointerException.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Queries the members with the given user id. */
    public List<Member> queryByUserId(String userId) {
        // Synchronising on the DAO means that concurrent first callers build the query only once.
        synchronized (this) {
            if (userIdQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<Member> queryBuilder = queryBuilder();
                // The null is a placeholder: the condition becomes parameter 0, which setParameter
                // fills on each call.
                queryBuilder.where(Properties.userId.eq((Object)null));
                userIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting parameter 0 does
        // not race with other threads that use the shared template.
        org.greenrobot.greendao.query.Query<Member> query = userIdQuery.forCurrentThread();
        query.setParameter(0, userId);
        // Returns every row whose _USER_ID equals the argument, or an empty list when none match.
        return query.list();
    }

}
