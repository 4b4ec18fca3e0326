/*
 * Converts MessageAttachment objects to and from rows of the MESSAGE_ATTACHMENT table for the
 * greenDAO AbstractDao base class. The Properties ordinals fix the column order, and createTable,
 * the two bindValues overloads and the two readEntity methods all rely on it: bind slots are
 * ordinal plus one, and reads are ordinal plus offset. Some columns use accessors with other
 * names: PICTURE_URI goes through getName/setName, MESSAGE_ATTACHMENT_TYPE through
 * getType/setType, and _TEAM_ID through getConversationId/setConversationId. The primary key is
 * the text SERVER_ID, taken from the entity's id, and queryByMessageId reuses one lazily built
 * query that takes the message id as its parameter.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/** 
 * DAO for table "MESSAGE_ATTACHMENT".
*/
public class MessageAttachmentDao extends org.greenrobot.greendao.AbstractDao<MessageAttachment, String> {

    /**
     * Has to match the literal table name used in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE_ATTACHMENT";

    /**
     * Properties of entity MessageAttachment.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument of each Property is the column ordinal; serverId is the only one
         * marked true, which makes it the primary key.
         */
        public final static org.greenrobot.greendao.Property serverId = new org.greenrobot.greendao.Property(0, String.class, "serverId", true, "SERVER_ID");
        public final static org.greenrobot.greendao.Property pictureUrl = new org.greenrobot.greendao.Property(1, String.class, "pictureUrl", false, "PICTURE_URL");
        public final static org.greenrobot.greendao.Property thumbnailUrl = new org.greenrobot.greendao.Property(2, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static org.greenrobot.greendao.Property messageAttachmentType = new org.greenrobot.greendao.Property(3, String.class, "messageAttachmentType", false, "MESSAGE_ATTACHMENT_TYPE");
        public final static org.greenrobot.greendao.Property foreignObjectId = new org.greenrobot.greendao.Property(4, String.class, "foreignObjectId", false, "FOREIGN_OBJECT_ID");
        public final static org.greenrobot.greendao.Property pictureUri = new org.greenrobot.greendao.Property(5, String.class, "pictureUri", false, "PICTURE_URI");
        /**
         * Width and height are nullable Integers stored in INTEGER columns, and a missing value
         * stays NULL rather than 0.
         */
        public final static org.greenrobot.greendao.Property width = new org.greenrobot.greendao.Property(6, Integer.class, "width", false, "WIDTH");
        public final static org.greenrobot.greendao.Property height = new org.greenrobot.greendao.Property(7, Integer.class, "height", false, "HEIGHT");
        public final static org.greenrobot.greendao.Property index = new org.greenrobot.greendao.Property(8, Integer.class, "index", false, "INDEX");
        public final static org.greenrobot.greendao.Property messageId = new org.greenrobot.greendao.Property(9, String.class, "_messageId", false, "_MESSAGE_ID");
        public final static org.greenrobot.greendao.Property teamId = new org.greenrobot.greendao.Property(10, String.class, "_teamId", false, "_TEAM_ID");
    }

    /**
     * Handed to each entity in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * Lazily built by the first queryByMessageId call under the DAO's monitor, then reused by
     * later calls.
     */
    private org.greenrobot.greendao.query.Query<MessageAttachment> messageIdQuery;

    public MessageAttachmentDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With true, an existing table leaves the statement without effect; with false, creating
        // the table a second time fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declares the columns in Properties ordinal order; only SERVER_ID is NOT NULL, so rows
        // may hold NULL in every other column.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_ATTACHMENT\" (" +
                "\"SERVER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: serverId
                "\"PICTURE_URL\" TEXT," + // 1: pictureUrl
                "\"THUMBNAIL_URL\" TEXT," + // 2: thumbnailUrl
                "\"MESSAGE_ATTACHMENT_TYPE\" TEXT," + // 3: messageAttachmentType
                "\"FOREIGN_OBJECT_ID\" TEXT," + // 4: foreignObjectId
                "\"PICTURE_URI\" TEXT," + // 5: pictureUri
                "\"WIDTH\" INTEGER," + // 6: width
                "\"HEIGHT\" INTEGER," + // 7: height
                "\"INDEX\" INTEGER," + // 8: index
                "\"_MESSAGE_ID\" TEXT," + // 9: messageId
                "\"_TEAM_ID\" TEXT);"); // 10: teamId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_ATTACHMENT\"";
        db.execSQL(sql);
    }

    /** Binds the entity's non-null values to the statement. */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MessageAttachment entity) {
        // Bindings from the previous use of the reused statement are cleared first, because null
        // fields below are skipped and would otherwise keep old values.
        stmt.clearBindings();
 
        // Slot equals ordinal plus one: serverId goes to slot 1 and teamId, ordinal 10, goes to
        // slot 11.
        String serverId = entity.getId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }
 
        String pictureUrl = entity.getPictureUrl();
        if (pictureUrl != null) {
            stmt.bindString(2, pictureUrl);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(3, thumbnailUrl);
        }
 
        // The MESSAGE_ATTACHMENT_TYPE column is filled from getType.
        String messageAttachmentType = entity.getType();
        if (messageAttachmentType != null) {
            stmt.bindString(4, messageAttachmentType);
        }
 
        String foreignObjectId = entity.getForeignObjectId();
        if (foreignObjectId != null) {
            stmt.bindString(5, foreignObjectId);
        }
 
        // The PICTURE_URI column is written from getName, and readEntity restores it through
        // setName, so the two directions stay in step.
        String pictureUri = entity.getName();
        if (pictureUri != null) {
            stmt.bindString(6, pictureUri);
        }
 
        // An Integer of 640, for example, is bound as the long 640.
        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(7, width);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(8, height);
        }
 
        Integer index = entity.getIndex();
        if (index != null) {
            stmt.bindLong(9, index);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(10, messageId);
        }
 
        // The _TEAM_ID column is written from getConversationId and read back into
        // setConversationId.
        String teamId = entity.getConversationId();
        if (teamId != null) {
            stmt.bindString(11, teamId);
        }
    }

    /** Binds the entity's non-null values to the statement. */
    protected final void bindValues(SQLiteStatement stmt, MessageAttachment entity) {
        // Identical slot layout to the DatabaseStatement overload; the two must be changed
        // together.
        stmt.clearBindings();
 
        String serverId = entity.getId();
        if (serverId != null) {
            stmt.bindString(1, serverId);
        }
 
        String pictureUrl = entity.getPictureUrl();
        if (pictureUrl != null) {
            stmt.bindString(2, pictureUrl);
        }
 
        String thumbnailUrl = entity.getThumbnailUrl();
        if (thumbnailUrl != null) {
            stmt.bindString(3, thumbnailUrl);
        }
 
        String messageAttachmentType = entity.getType();
        if (messageAttachmentType != null) {
            stmt.bindString(4, messageAttachmentType);
        }
 
        String foreignObjectId = entity.getForeignObjectId();
        if (foreignObjectId != null) {
            stmt.bindString(5, foreignObjectId);
        }
 
        String pictureUri = entity.getName();
        if (pictureUri != null) {
            stmt.bindString(6, pictureUri);
        }
 
        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(7, width);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(8, height);
        }
 
        Integer index = entity.getIndex();
        if (index != null) {
            stmt.bindLong(9, index);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(10, messageId);
        }
 
        String teamId = entity.getConversationId();
        if (teamId != null) {
            stmt.bindString(11, teamId);
        }
    }

    /** Attaches the entity and gives it the DAO session. */
    protected final void attachEntity(MessageAttachment entity) {
        // Runs the base class attach, then gives the entity this DAO's session.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    /** Reads the primary key at the given column offset. */
    public String readKey(Cursor cursor, int offset) {
        // Column 0 relative to the offset holds SERVER_ID; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** Creates an entity from the cursor's current row. */
    public MessageAttachment readEntity(Cursor cursor, int offset) {
        // Arguments are passed in ordinal order; the isNull checks keep NULL width, height and
        // index as null instead of 0.
        MessageAttachment entity = new MessageAttachment(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // serverId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pictureUrl
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // thumbnailUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // messageAttachmentType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // foreignObjectId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pictureUri
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // width
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // height
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // index
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // messageId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // teamId
        );
        return entity;
    }
     
    /** Fills the given entity from the cursor's current row. */
    public void readEntity(Cursor cursor, MessageAttachment entity, int offset) {
        // Refreshes all eleven fields of an existing entity in place, id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPictureUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setThumbnailUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setForeignObjectId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Column 5, PICTURE_URI, is read into setName, mirroring the getName used when binding.
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setWidth(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setHeight(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setIndex(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setMessageId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // Column 10, _TEAM_ID, is read into setConversationId.
        entity.setConversationId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }

    /** Returns the entity's key; the text key is not derived from the row id. */
    protected final String updateKeyAfterInsert(MessageAttachment entity, long rowId) {
        // The key is the text id bound before the insert, so the SQLite rowId plays no part.
        return entity.getId();
    }
     
    /** Returns the entity's key, or null for a null entity. */
    public String getKey(MessageAttachment entity) {
        return entity != null ? entity.getId() : null;
    }

    /** Tells whether the entity has a key. */
    protected final boolean hasKey(MessageAttachment entity) {
        // Dereferences the entity directly, so a null entity throws, whereas getKey returns null
        // for it.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Queries the attachments with the given message id. */
    public List<MessageAttachment> queryByMessageId(String messageId) {
        // The monitor makes the null check and the build atomic, so two threads cannot both build
        // the query.
        synchronized (this) {
            if (messageIdQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<MessageAttachment> queryBuilder = queryBuilder();
                // eq with null only reserves parameter 0; the actual message id is supplied per
                // call.
                queryBuilder.where(Properties.messageId.eq((Object)null));
                messageIdQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own Query copy, so its setParameter call stays separate from other
        // threads' calls.
        org.greenrobot.greendao.query.Query<MessageAttachment> query = messageIdQuery.forCurrentThread();
        query.setParameter(0, messageId);
        // Lists every attachment whose _MESSAGE_ID equals the argument; with no matches the list
        // is empty.
        return query.list();
    }

}
