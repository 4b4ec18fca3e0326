/*
 * Stores rows that pair a message feed id with a user id through greenDAO's AbstractDao, each row
 * keyed by its own text id. createTable and dropTable manage the three-column table. The base DAO
 * calls bindValues on writes and readEntity or readKey on reads, all in the same column order: id,
 * messageFeedId, userId. No foreign key or uniqueness is declared on the two reference columns, so
 * the same pair can be stored more than once under different ids.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "MESSAGE_FEED_TO_AFFECTED_USER".
*/
public class MessageFeedToAffectedUserDao extends org.greenrobot.greendao.AbstractDao<MessageFeedToAffectedUser, String> {

    /**
     * Table name as used in the quoted identifiers of createTable and dropTable.
     */
    public static final String TABLENAME = "MESSAGE_FEED_TO_AFFECTED_USER";
    private DaoSession daoSession;

    /**
     * Properties of entity MessageFeedToAffectedUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinals 0 to 2 equal the cursor offsets read below; each bind position is its ordinal
         * plus one.
         */
        public final static org.greenrobot.greendao.Property Id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property MessageFeedId = new org.greenrobot.greendao.Property(1, String.class, "messageFeedId", false, "MESSAGE_FEED_ID");
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(2, String.class, "userId", false, "USER_ID");
    }

    public MessageFeedToAffectedUserDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only ID carries a constraint; MESSAGE_FEED_ID and USER_ID may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_FEED_TO_AFFECTED_USER\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"MESSAGE_FEED_ID\" TEXT," + // 1: messageFeedId
                "\"USER_ID\" TEXT);"); // 2: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_FEED_TO_AFFECTED_USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MessageFeedToAffectedUser entity) {
        // Clearing first means a field that is null on this entity is written as NULL, not as
        // whatever the last entity bound.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String messageFeedId = entity.getMessageFeedId();
        if (messageFeedId != null) {
            stmt.bindString(2, messageFeedId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
    }

    /**
     * Mirror of the DatabaseStatement overload for the Android SQLiteStatement type; both bind
     * positions 1 to 3 in the same order.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageFeedToAffectedUser entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String messageFeedId = entity.getMessageFeedId();
        if (messageFeedId != null) {
            stmt.bindString(2, messageFeedId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
    }

    @Override
    protected final void attachEntity(MessageFeedToAffectedUser entity) {
        super.attachEntity(entity);
        // The entity receives the session stored by the constructor once the base class has
        // attached it.
        entity.attach(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /**
     * With offset 0 the three fields come from columns 0, 1 and 2; a larger offset shifts all
     * three, as when these columns follow another table's in a join.
     */
    @Override
    public MessageFeedToAffectedUser readEntity(Cursor cursor, int offset) {
        MessageFeedToAffectedUser entity = new MessageFeedToAffectedUser( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // messageFeedId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // userId
        );
        return entity;
    }

    /**
     * Refills an existing instance, id included, rather than creating a new one.
     */
    @Override
    public void readEntity(Cursor cursor, MessageFeedToAffectedUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMessageFeedId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /**
     * The insert keeps the id the entity already carries; the rowId argument plays no part.
     */
    @Override
    protected final String updateKeyAfterInsert(MessageFeedToAffectedUser entity, long rowId) {
        return entity.getId();
    }

    @Override
    public String getKey(MessageFeedToAffectedUser entity) {
        // A null entity gives null; otherwise the id is returned, and it may itself be null.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(MessageFeedToAffectedUser entity) {
        // Reports whether the entity has a key yet; a null entity is not handled and throws.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
