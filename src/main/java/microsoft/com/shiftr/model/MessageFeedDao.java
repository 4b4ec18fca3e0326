/*
 * Maps MessageFeed objects to rows of a seven-column SQLite table keyed by a text id, on top of
 * greenDAO's AbstractDao. The static createTable and dropTable manage the schema. On writes the
 * base DAO calls bindValues to turn an entity into statement parameters, and on reads it calls
 * readEntity or readKey to rebuild entities from cursor rows. Four places share one column order:
 * Properties, the CREATE statement, the bind positions and the cursor offsets, so a column that is
 * added or moved must change in all four. The key is always the id the entity already carries, not
 * a SQLite row id.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "MESSAGE_FEED".
*/
public class MessageFeedDao extends org.greenrobot.greendao.AbstractDao<MessageFeed, String> {

    /**
     * Public table name, matching the quoted identifier in createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE_FEED";
    /**
     * Session passed in at construction and kept so attachEntity can hand it to each entity the
     * base DAO attaches.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity MessageFeed.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * The first argument is the column ordinal, equal to the index in the createTable comments
         * and to the readEntity offset; bind positions are one higher, so Id at ordinal 0 binds at
         * position 1. Only Id is flagged as primary key.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(1, String.class, "type", false, "TYPE");
        public final static org.greenrobot.greendao.Property ConversationTitle = new org.greenrobot.greendao.Property(2, String.class, "conversationTitle", false, "CONVERSATION_TITLE");
        public final static org.greenrobot.greendao.Property RenderedText = new org.greenrobot.greendao.Property(3, String.class, "renderedText", false, "RENDERED_TEXT");
        public final static org.greenrobot.greendao.Property CachedLanguage = new org.greenrobot.greendao.Property(4, String.class, "cachedLanguage", false, "CACHED_LANGUAGE");
        public final static org.greenrobot.greendao.Property CreatorMemberId = new org.greenrobot.greendao.Property(5, String.class, "creatorMemberId", false, "CREATOR_MEMBER_ID");
        public final static org.greenrobot.greendao.Property CreatorUserId = new org.greenrobot.greendao.Property(6, String.class, "creatorUserId", false, "CREATOR_USER_ID");
    }

    /**
     * Gives config and session to AbstractDao and keeps its own reference to the session for
     * attachEntity.
     */
    public MessageFeedDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so a repeated
        // call does nothing; with false a second call fails because the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only ID is NOT NULL and every other column is nullable TEXT, which is why bindValues may
        // leave parameters unbound and readEntity checks each column for NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_FEED\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TYPE\" TEXT," + // 1: type
                "\"CONVERSATION_TITLE\" TEXT," + // 2: conversationTitle
                "\"RENDERED_TEXT\" TEXT," + // 3: renderedText
                "\"CACHED_LANGUAGE\" TEXT," + // 4: cachedLanguage
                "\"CREATOR_MEMBER_ID\" TEXT," + // 5: creatorMemberId
                "\"CREATOR_USER_ID\" TEXT);"); // 6: creatorUserId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail; with true
        // the missing table is skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_FEED\"";
        db.execSQL(sql);
    }

    /**
     * Binds one entity into a prepared insert or update statement through greenDAO's database
     * abstraction; the SQLiteStatement overload below does the same for the plain Android
     * statement, and the two must stay in step.
     */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MessageFeed entity) {
        // Statements are reused across entities, so old bindings are cleared first; a null field
        // then stays unbound and is written as SQL NULL instead of the previous entity's value.
        stmt.clearBindings();

        String id = entity.getId();
        // A null id is left unbound and becomes NULL, which the NOT NULL primary key rejects, so
        // an entity needs an id before it can be inserted.
        if (id != null) {
            stmt.bindString(1, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }

        String conversationTitle = entity.getConversationTitle();
        if (conversationTitle != null) {
            stmt.bindString(3, conversationTitle);
        }

        String renderedText = entity.getRenderedText();
        if (renderedText != null) {
            stmt.bindString(4, renderedText);
        }

        // The entity accessor is getLanguage while the column is CACHED_LANGUAGE at position 5;
        // renaming either side must keep this pairing.
        String cachedLanguage = entity.getLanguage();
        if (cachedLanguage != null) {
            stmt.bindString(5, cachedLanguage);
        }

        String creatorMemberId = entity.getCreatorMemberId();
        if (creatorMemberId != null) {
            stmt.bindString(6, creatorMemberId);
        }

        String creatorUserId = entity.getCreatorUserId();
        if (creatorUserId != null) {
            stmt.bindString(7, creatorUserId);
        }
    }

    /**
     * Same bindings as the DatabaseStatement overload, position for position, for the raw
     * SQLiteStatement API.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageFeed entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }

        String conversationTitle = entity.getConversationTitle();
        if (conversationTitle != null) {
            stmt.bindString(3, conversationTitle);
        }

        String renderedText = entity.getRenderedText();
        if (renderedText != null) {
            stmt.bindString(4, renderedText);
        }

        String cachedLanguage = entity.getLanguage();
        if (cachedLanguage != null) {
            stmt.bindString(5, cachedLanguage);
        }

        String creatorMemberId = entity.getCreatorMemberId();
        if (creatorMemberId != null) {
            stmt.bindString(6, creatorMemberId);
        }

        String creatorUserId = entity.getCreatorUserId();
        if (creatorUserId != null) {
            stmt.bindString(7, creatorUserId);
        }
    }

    /**
     * The base class registers the entity first, then the entity receives the session kept by the
     * constructor.
     */
    @Override
    protected final void attachEntity(MessageFeed entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /**
     * Reads only the key column at offset and gives null when it holds NULL.
     */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * offset is where this table's columns begin in the cursor row, so a joined query can place
     * them after other columns; with offset 2, id is column 2 and creatorUserId column 8.
     * Constructor argument order must match column order.
     */
    @Override
    public MessageFeed readEntity(Cursor cursor, int offset) {
        MessageFeed entity = new MessageFeed( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // conversationTitle
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // renderedText
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cachedLanguage
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // creatorMemberId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // creatorUserId
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing entity from the row, id included, using the same
     * offsets as the constructor-based readEntity.
     */
    @Override
    public void readEntity(Cursor cursor, MessageFeed entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConversationTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRenderedText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Column 4, CACHED_LANGUAGE, goes through setLanguage, mirroring getLanguage in
        // bindValues.
        entity.setLanguage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreatorMemberId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreatorUserId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    /**
     * The key is the string id already on the entity, so the rowId from the insert is ignored.
     */
    @Override
    protected final String updateKeyAfterInsert(MessageFeed entity, long rowId) {
        return entity.getId();
    }

    /**
     * Returns null for a null entity instead of throwing.
     */
    @Override
    public String getKey(MessageFeed entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, a null entity here throws NullPointerException; returns false while the id is
     * still unset.
     */
    @Override
    protected final boolean hasKey(MessageFeed entity) {
        return entity.getId() != null;
    }

    /**
     * True lets the base DAO refresh an existing entity instance in place through the
     * three-argument readEntity.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
