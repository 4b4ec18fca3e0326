/*
 * Maps Conversation objects to rows of the CONVERSATION table through greenDAO's AbstractDao,
 * keyed by the text ID column. The static createTable and dropTable methods manage the schema. The
 * two bindValues overloads write an entity's twelve fields into statement parameters, and readKey
 * and readEntity turn cursor rows back into objects. All of them share one column order, the
 * ordinal of each Properties entry: a column's position in the CREATE TABLE text, its bind index
 * (ordinal plus one) and its cursor offset must change together. The session passed to the
 * constructor is stored and handed to each attached entity.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "CONVERSATION".
*/
public class ConversationDao extends org.greenrobot.greendao.AbstractDao<Conversation, String> {

    /**
     * The SQL in createTable and dropTable spells out the same table name on its own, so a rename
     * must touch this constant and both strings.
     */
    public static final String TABLENAME = "CONVERSATION";
    /**
     * Kept only so attachEntity can pass the session to each Conversation it attaches.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal and its last is the column name;
         * only Id has the primary-key flag set, and every ordinal must match the column order in
         * createTable.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property TenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        public final static org.greenrobot.greendao.Property ConversationType = new org.greenrobot.greendao.Property(2, String.class, "conversationType", false, "CONVERSATION_TYPE");
        public final static org.greenrobot.greendao.Property Title = new org.greenrobot.greendao.Property(3, String.class, "title", false, "TITLE");
        /**
         * Wrapper types such as Boolean and Date make these columns three-valued: null is stored
         * as SQL NULL and read back as null, unlike the primitive allMessagesLoaded below.
         */
        public final static org.greenrobot.greendao.Property HasTitle = new org.greenrobot.greendao.Property(4, Boolean.class, "hasTitle", false, "HAS_TITLE");
        public final static org.greenrobot.greendao.Property CreationTime = new org.greenrobot.greendao.Property(5, java.util.Date.class, "creationTime", false, "CREATION_TIME");
        public final static org.greenrobot.greendao.Property LastModifiedTime = new org.greenrobot.greendao.Property(6, java.util.Date.class, "lastModifiedTime", false, "LAST_MODIFIED_TIME");
        public final static org.greenrobot.greendao.Property NextMessageCursor = new org.greenrobot.greendao.Property(7, String.class, "nextMessageCursor", false, "NEXT_MESSAGE_CURSOR");
        public final static org.greenrobot.greendao.Property Flagged = new org.greenrobot.greendao.Property(8, Boolean.class, "flagged", false, "FLAGGED");
        public final static org.greenrobot.greendao.Property TeamId = new org.greenrobot.greendao.Property(9, String.class, "teamId", false, "TEAM_ID");
        public final static org.greenrobot.greendao.Property CreatorId = new org.greenrobot.greendao.Property(10, String.class, "creatorId", false, "CREATOR_ID");
        /**
         * The primitive boolean matches the NOT NULL column, so bindValues always binds it and
         * readEntity reads it without a null check.
         */
        public final static org.greenrobot.greendao.Property AllMessagesLoaded = new org.greenrobot.greendao.Property(11, boolean.class, "allMessagesLoaded", false, "ALL_MESSAGES_LOADED");
    }

    public ConversationDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "CONVERSATION", so
        // an existing table is left alone; with false SQLite rejects the statement if the table
        // exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"CONVERSATION_TYPE\" TEXT," + // 2: conversationType
                "\"TITLE\" TEXT," + // 3: title
                "\"HAS_TITLE\" INTEGER," + // 4: hasTitle
                "\"CREATION_TIME\" INTEGER," + // 5: creationTime
                "\"LAST_MODIFIED_TIME\" INTEGER," + // 6: lastModifiedTime
                "\"NEXT_MESSAGE_CURSOR\" TEXT," + // 7: nextMessageCursor
                "\"FLAGGED\" INTEGER," + // 8: flagged
                "\"TEAM_ID\" TEXT," + // 9: teamId
                "\"CREATOR_ID\" TEXT," + // 10: creatorId
                "\"ALL_MESSAGES_LOADED\" INTEGER NOT NULL );"); // 11: allMessagesLoaded
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists true the statement is DROP TABLE IF EXISTS "CONVERSATION", which tolerates
        // a missing table; with false a missing table is an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Conversation entity) {
        // A null field below is skipped rather than bound, and SQLite reads an unbound parameter
        // as NULL, so clearing first keeps a statement used for several entities from carrying one
        // entity's value into the next.
        stmt.clearBindings();

        // Bind indices are one-based, so each field goes to its ordinal plus one; id at ordinal 0
        // binds to parameter 1.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String conversationType = entity.getConversationType();
        if (conversationType != null) {
            stmt.bindString(3, conversationType);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        Boolean hasTitle = entity.getHasTitle();
        if (hasTitle != null) {
            // Booleans are stored as 1 or 0; a null hasTitle leaves parameter 5 unbound, so the
            // column becomes NULL.
            stmt.bindLong(5, hasTitle ? 1L: 0L);
        }

        java.util.Date creationTime = entity.getCreationTime();
        if (creationTime != null) {
            // Dates are stored as milliseconds from getTime; a Date of 1500 ms is written as 1500
            // and readEntity rebuilds it with new Date(1500).
            stmt.bindLong(6, creationTime.getTime());
        }

        java.util.Date lastModifiedTime = entity.getLastModifiedTime();
        if (lastModifiedTime != null) {
            stmt.bindLong(7, lastModifiedTime.getTime());
        }

        String nextMessageCursor = entity.getNextMessageCursor();
        if (nextMessageCursor != null) {
            stmt.bindString(8, nextMessageCursor);
        }

        Boolean flagged = entity.getFlagged();
        if (flagged != null) {
            stmt.bindLong(9, flagged ? 1L: 0L);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(10, teamId);
        }

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(11, creatorId);
        }

        boolean allMessagesLoaded = entity.getAllMessagesLoaded();
        // Bound unconditionally because the primitive cannot be null and the column is NOT NULL.
        stmt.bindLong(12, allMessagesLoaded ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Conversation entity) {
        // Uses the same column order and null handling as the DatabaseStatement overload above, so
        // a change to one must be made to the other.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String conversationType = entity.getConversationType();
        if (conversationType != null) {
            stmt.bindString(3, conversationType);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }

        Boolean hasTitle = entity.getHasTitle();
        if (hasTitle != null) {
            stmt.bindLong(5, hasTitle ? 1L: 0L);
        }

        java.util.Date creationTime = entity.getCreationTime();
        if (creationTime != null) {
            stmt.bindLong(6, creationTime.getTime());
        }

        java.util.Date lastModifiedTime = entity.getLastModifiedTime();
        if (lastModifiedTime != null) {
            stmt.bindLong(7, lastModifiedTime.getTime());
        }

        String nextMessageCursor = entity.getNextMessageCursor();
        if (nextMessageCursor != null) {
            stmt.bindString(8, nextMessageCursor);
        }

        Boolean flagged = entity.getFlagged();
        if (flagged != null) {
            stmt.bindLong(9, flagged ? 1L: 0L);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(10, teamId);
        }

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(11, creatorId);
        }

        boolean allMessagesLoaded = entity.getAllMessagesLoaded();
        stmt.bindLong(12, allMessagesLoaded ? 1L: 0L);
    }

    @Override
    protected final void attachEntity(Conversation entity) {
        // The base class's own attach step runs first, then the stored session is handed to the
        // entity.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so the key is read at offset
        // plus the id's ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so with offset 3 the id comes from
        // column 3 and creatorId from column 13; SQL NULL becomes null, and an integer flag is
        // true when nonzero, so a stored 1 gives true and 0 gives false.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // conversationType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // hasTitle
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // creationTime
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // lastModifiedTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // nextMessageCursor
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // flagged
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // teamId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // creatorId
        );
        // allMessagesLoaded is not a constructor argument, so it is set afterwards from column
        // offset + 11.
        entity.setAllMessagesLoaded(cursor.getShort(offset + 11) != 0);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Refills an existing instance with the same column mapping as the constructor path,
        // overwriting every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConversationType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHasTitle(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setCreationTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setLastModifiedTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setNextMessageCursor(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFlagged(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setTeamId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCreatorId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAllMessagesLoaded(cursor.getShort(offset + 11) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(Conversation entity, long rowId) {
        // The key is the entity's own text id, so the SQLite row id returned by the insert is not
        // used.
        return entity.getId();
    }

    @Override
    public String getKey(Conversation entity) {
        // A null entity yields a null key instead of an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(Conversation entity) {
        // A Conversation counts as keyed only when its id is non-null; unlike getKey, a null
        // entity is not checked here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Reports to the base class that Conversation instances may be modified, which it checks
        // before updating the key and attaching an entity after an insert.
        return true;
    }

}
