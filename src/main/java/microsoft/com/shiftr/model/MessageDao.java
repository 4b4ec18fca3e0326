/*
 * Maps Message2 objects to rows of the MESSAGE table, keyed by the text ID column. createTable and
 * dropTable manage the schema, both bindValues overloads write the eleven fields as one-based
 * statement parameters, and the readEntity methods rebuild objects from a cursor starting at a
 * given column offset. The Properties ordinals tie these together: column position in CREATE
 * TABLE, bind index minus one and cursor offset must all agree. Every field is a String or a
 * nullable wrapper, so a null field is stored as SQL NULL and read back as null.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "MESSAGE".
 * It stores Message2 entities.
*/
public class MessageDao extends org.greenrobot.greendao.AbstractDao<Message2, String> {

    /**
     * Repeated literally in the SQL of createTable and dropTable, so a rename must change all
     * three.
     */
    public static final String TABLENAME = "MESSAGE";
    /**
     * Held for attachEntity, which hands it to each attached Message2.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity Message2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Only Id has the primary-key flag set; each first argument is the ordinal that fixes the
         * column's position.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property TenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        public final static org.greenrobot.greendao.Property Text = new org.greenrobot.greendao.Property(2, String.class, "text", false, "TEXT");
        /**
         * The constant names CreatedTime and Type differ from the properties they describe,
         * creationTime and messageType, so queries must use these constant names to reach
         * CREATION_TIME and MESSAGE_TYPE.
         */
        public final static org.greenrobot.greendao.Property CreatedTime = new org.greenrobot.greendao.Property(3, java.util.Date.class, "creationTime", false, "CREATION_TIME");
        /**
         * Creator is a Boolean flag stored as an integer, separate from the CreatorId text column
         * at ordinal 7.
         */
        public final static org.greenrobot.greendao.Property Creator = new org.greenrobot.greendao.Property(4, Boolean.class, "creator", false, "CREATOR");
        /**
         * Level is the only Integer property; it is bound with bindLong and read with getInt.
         */
        public final static org.greenrobot.greendao.Property Level = new org.greenrobot.greendao.Property(5, Integer.class, "level", false, "LEVEL");
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(6, String.class, "messageType", false, "MESSAGE_TYPE");
        public final static org.greenrobot.greendao.Property CreatorId = new org.greenrobot.greendao.Property(7, String.class, "creatorId", false, "CREATOR_ID");
        public final static org.greenrobot.greendao.Property ConversationId = new org.greenrobot.greendao.Property(8, String.class, "conversationId", false, "CONVERSATION_ID");
        public final static org.greenrobot.greendao.Property TeamId = new org.greenrobot.greendao.Property(9, String.class, "teamId", false, "TEAM_ID");
        public final static org.greenrobot.greendao.Property MessageFeedId = new org.greenrobot.greendao.Property(10, String.class, "messageFeedId", false, "MESSAGE_FEED_ID");
    }

    public MessageDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ifNotExists true yields CREATE TABLE IF NOT EXISTS "MESSAGE", so the call can be
        // repeated on an existing table; only ID is NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"TEXT\" TEXT," + // 2: text
                "\"CREATION_TIME\" INTEGER," + // 3: creationTime
                "\"CREATOR\" INTEGER," + // 4: creator
                "\"LEVEL\" INTEGER," + // 5: level
                "\"MESSAGE_TYPE\" TEXT," + // 6: messageType
                "\"CREATOR_ID\" TEXT," + // 7: creatorId
                "\"CONVERSATION_ID\" TEXT," + // 8: conversationId
                "\"TEAM_ID\" TEXT," + // 9: teamId
                "\"MESSAGE_FEED_ID\" TEXT);"); // 10: messageFeedId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // ifExists true tolerates a missing table; false lets a missing table be an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Message2 entity) {
        // Clearing ensures each null field, which is skipped below, binds as SQL NULL rather than
        // keeping a value from an earlier entity.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // Parameters are one-based, so id at ordinal 0 binds to 1 and messageFeedId at ordinal
            // 10 binds to 11.
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }

        java.util.Date creationTime = entity.getCreationTime();
        if (creationTime != null) {
            // Stored as epoch milliseconds; a creationTime of 3000 ms is written as 3000 and read
            // back as new Date(3000).
            stmt.bindLong(4, creationTime.getTime());
        }

        Boolean creator = entity.isCreator();
        if (creator != null) {
            // isCreator returns a Boolean, so null leaves the column NULL; true binds 1 and false
            // binds 0.
            stmt.bindLong(5, creator ? 1L: 0L);
        }

        Integer level = entity.getLevel();
        if (level != null) {
            // The Integer is unboxed and widened to long for binding; a level of 5 binds as 5.
            stmt.bindLong(6, level);
        }

        String messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindString(7, messageType);
        }

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(8, creatorId);
        }

        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(9, conversationId);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(10, teamId);
        }

        String messageFeedId = entity.getMessageFeedId();
        if (messageFeedId != null) {
            stmt.bindString(11, messageFeedId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Message2 entity) {
        // Must stay identical in order and null handling to the DatabaseStatement overload above.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }

        java.util.Date creationTime = entity.getCreationTime();
        if (creationTime != null) {
            stmt.bindLong(4, creationTime.getTime());
        }

        Boolean creator = entity.isCreator();
        if (creator != null) {
            stmt.bindLong(5, creator ? 1L: 0L);
        }

        Integer level = entity.getLevel();
        if (level != null) {
            stmt.bindLong(6, level);
        }

        String messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindString(7, messageType);
        }

        String creatorId = entity.getCreatorId();
        if (creatorId != null) {
            stmt.bindString(8, creatorId);
        }

        String conversationId = entity.getConversationId();
        if (conversationId != null) {
            stmt.bindString(9, conversationId);
        }

        String teamId = entity.getTeamId();
        if (teamId != null) {
            stmt.bindString(10, teamId);
        }

        String messageFeedId = entity.getMessageFeedId();
        if (messageFeedId != null) {
            stmt.bindString(11, messageFeedId);
        }
    }

    @Override
    protected final void attachEntity(Message2 entity) {
        super.attachEntity(entity);
        // The base class's attach step runs first, then the entity receives the session through
        // setDaoSession.
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // ID sits at ordinal 0, so the key is read at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Message2 readEntity(Cursor cursor, int offset) {
        // Each field is read at offset plus its ordinal, so with offset 11 the id is column 11 and
        // messageFeedId column 21; NULL becomes null, and the creator flag is true for any nonzero
        // value.
        Message2 entity = new Message2( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // creationTime
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // creator
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // level
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // messageType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // creatorId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // conversationId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // teamId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // messageFeedId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Message2 entity, int offset) {
        // Refills an existing Message2 with the same mapping, replacing every field including the
        // id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreationTime(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setCreator(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setLevel(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setMessageType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreatorId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setConversationId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTeamId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMessageFeedId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    @Override
    protected final String updateKeyAfterInsert(Message2 entity, long rowId) {
        // The text id is the key, so the insert's row id is not used.
        return entity.getId();
    }

    @Override
    public String getKey(Message2 entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(Message2 entity) {
        // A Message2 counts as keyed only with a non-null id; this method does not check the
        // entity itself for null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Reports to the base class that Message2 instances may be modified, which it checks
        // before updating the key and attaching an entity after an insert.
        return true;
    }

}
