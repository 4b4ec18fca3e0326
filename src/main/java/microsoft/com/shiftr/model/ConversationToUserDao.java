/*
 * Maps ConversationToUser objects to rows of the CONVERSATION_TO_USER table, keyed by the text ID
 * column, and finds the rows that belong to one conversation by CONVERSATION_ID. Schema
 * statements, parameter binding and cursor reading all follow the Properties ordinals, which fix
 * column position, bind index (ordinal plus one) and cursor offset together. Every field is a
 * String, Date or Boolean that may be null, so bindValues skips nulls and readEntity checks each
 * column for NULL. _queryConversation_ConversationUsers builds its filtered query once, caches it
 * in a field, and gives each calling thread its own copy before binding the conversation id.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import java.util.List;

/**
 * DAO for table "CONVERSATION_TO_USER".
*/
public class ConversationToUserDao extends org.greenrobot.greendao.AbstractDao<ConversationToUser, String> {

    /**
     * The CREATE and DROP strings repeat this name on their own, so a rename must change all three
     * places.
     */
    public static final String TABLENAME = "CONVERSATION_TO_USER";
    /**
     * Stored for attachEntity, which passes it to each attached entity.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity ConversationToUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property LastReadTime = new org.greenrobot.greendao.Property(1, java.util.Date.class, "lastReadTime", false, "LAST_READ_TIME");
        public final static org.greenrobot.greendao.Property MutedPermanently = new org.greenrobot.greendao.Property(2, Boolean.class, "mutedPermanently", false, "MUTED_PERMANENTLY");
        public final static org.greenrobot.greendao.Property Archived = new org.greenrobot.greendao.Property(3, Boolean.class, "archived", false, "ARCHIVED");
        public final static org.greenrobot.greendao.Property MuteUntil = new org.greenrobot.greendao.Property(4, java.util.Date.class, "muteUntil", false, "MUTE_UNTIL");
        /**
         * CONVERSATION_ID is the column the relationship query filters on; createTable declares it
         * as plain TEXT with no foreign-key constraint.
         */
        public final static org.greenrobot.greendao.Property ConversationId = new org.greenrobot.greendao.Property(5, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(6, String.class, "userId", false, "USER_ID");
    }

    /**
     * Built on first use by _queryConversation_ConversationUsers and reused afterwards.
     */
    private org.greenrobot.greendao.query.Query<ConversationToUser> conversation_ConversationUsersQuery;

    public ConversationToUserDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No column besides ID is NOT NULL, matching the nullable fields; ifNotExists true
        // prefixes IF NOT EXISTS so an existing table is left alone.
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION_TO_USER\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"LAST_READ_TIME\" INTEGER," + // 1: lastReadTime
                "\"MUTED_PERMANENTLY\" INTEGER," + // 2: mutedPermanently
                "\"ARCHIVED\" INTEGER," + // 3: archived
                "\"MUTE_UNTIL\" INTEGER," + // 4: muteUntil
                "\"CONVERSATION_ID\" TEXT," + // 5: conversationId
                "\"USER_ID\" TEXT);"); // 6: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION_TO_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ConversationToUser entity) {
        // Clearing first makes every skipped null field bind as SQL NULL instead of a value left
        // from an earlier entity on the same statement.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        java.util.Date lastReadTime = entity.getLastReadTime();
        if (lastReadTime != null) {
            // Dates are written as epoch milliseconds, so a lastReadTime of 2000 ms becomes 2000
            // and is read back as new Date(2000).
            stmt.bindLong(2, lastReadTime.getTime());
        }

        Boolean mutedPermanently = entity.getMutedPermanently();
        if (mutedPermanently != null) {
            // true binds 1 and false binds 0; readEntity later treats any nonzero value as true.
            stmt.bindLong(3, mutedPermanently ? 1L: 0L);
        }

        Boolean archived = entity.getArchived();
        if (archived != null) {
            stmt.bindLong(4, archived ? 1L: 0L);
        }

        java.util.Date muteUntil = entity.getMuteUntil();
        if (muteUntil != null) {
            stmt.bindLong(5, muteUntil.getTime());
        }

        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(6, conversationId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(7, userId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ConversationToUser entity) {
        // Must match the DatabaseStatement overload above column for column and in its null
        // handling.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        java.util.Date lastReadTime = entity.getLastReadTime();
        if (lastReadTime != null) {
            stmt.bindLong(2, lastReadTime.getTime());
        }

        Boolean mutedPermanently = entity.getMutedPermanently();
        if (mutedPermanently != null) {
            stmt.bindLong(3, mutedPermanently ? 1L: 0L);
        }

        Boolean archived = entity.getArchived();
        if (archived != null) {
            stmt.bindLong(4, archived ? 1L: 0L);
        }

        java.util.Date muteUntil = entity.getMuteUntil();
        if (muteUntil != null) {
            stmt.bindLong(5, muteUntil.getTime());
        }

        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(6, conversationId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(7, userId);
        }
    }

    @Override
    protected final void attachEntity(ConversationToUser entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key column is ID at ordinal 0, read at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public ConversationToUser readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so with offset 7 the id is column 7 and userId
        // column 13; every column is null-checked because none besides ID is NOT NULL.
        ConversationToUser entity = new ConversationToUser( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // lastReadTime
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // mutedPermanently
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // archived
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // muteUntil
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // conversationId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ConversationToUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastReadTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setMutedPermanently(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setArchived(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setMuteUntil(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setConversationId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final String updateKeyAfterInsert(ConversationToUser entity, long rowId) {
        // Keeps the entity's own text id; the row id from the insert is not used as the key.
        return entity.getId();
    }

    @Override
    public String getKey(ConversationToUser entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(ConversationToUser entity) {
        // An entity counts as keyed only with a non-null id; unlike getKey, a null entity is not
        // checked.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Reports to the base class that instances may be modified, which it checks before
        // updating the key and attaching an entity after an insert.
        return true;
    }

    /** Internal query to resolve the "conversationUsers" to-many relationship of Conversation. */
    public List<ConversationToUser> _queryConversation_ConversationUsers(String conversationId) {
        // Locking on the DAO means the lazy build runs once even when two threads arrive together;
        // later calls only read the cached query.
        synchronized (this) {
            if (conversation_ConversationUsersQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<ConversationToUser> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which setParameter replaces on each
                // call, so the query is built once and reused for every conversation id.
                queryBuilder.where(Properties.ConversationId.eq((Object) null));
                conversation_ConversationUsersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own query instance, so setting parameter 0
        // here does not change a value another thread has bound.
        org.greenrobot.greendao.query.Query<ConversationToUser> query = conversation_ConversationUsersQuery.forCurrentThread();
        query.setParameter(0, conversationId);
        // Returns every row whose CONVERSATION_ID equals the given id.
        return query.list();
    }

}
