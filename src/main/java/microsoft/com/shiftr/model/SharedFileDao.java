/*
 * Maps SharedFile objects to rows of the SHARED_FILE table and back, keyed by the string id.
 * createTable and dropTable manage the table. The two bindValues overloads write an entity's
 * fields into an insert or update statement, and the two readEntity overloads rebuild or refill an
 * entity from a cursor row. All four depend on one column order, which the ordinals in Properties
 * set out. The DaoSession given to the constructor is kept so every entity the base class attaches
 * can also be handed that session.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * DAO for table "SHARED_FILE".
*/
public class SharedFileDao extends org.greenrobot.greendao.AbstractDao<SharedFile, String> {

    /**
     * Must match the table name written into the createTable and dropTable SQL below.
     */
    public static final String TABLENAME = "SHARED_FILE";
    /**
     * Kept only so attachEntity can pass the session on to each attached entity.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity SharedFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Each Property's first argument is its column position: cursor column offset+ordinal when
         * reading, and bind index ordinal+1 when writing. Only id is flagged as the primary key.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property parentId = new org.greenrobot.greendao.Property(1, String.class, "parentId", false, "PARENT_ID");
        public final static org.greenrobot.greendao.Property cTag = new org.greenrobot.greendao.Property(2, String.class, "cTag", false, "C_TAG");
        public final static org.greenrobot.greendao.Property eTag = new org.greenrobot.greendao.Property(3, String.class, "eTag", false, "E_TAG");
        public final static org.greenrobot.greendao.Property name = new org.greenrobot.greendao.Property(4, String.class, "name", false, "NAME");
        public final static org.greenrobot.greendao.Property fileType = new org.greenrobot.greendao.Property(5, String.class, "fileType", false, "FILE_TYPE");
        public final static org.greenrobot.greendao.Property createdDateTime = new org.greenrobot.greendao.Property(6, Date.class, "createdDateTime", false, "CREATED_DATE_TIME");
        public final static org.greenrobot.greendao.Property lastModifiedDateTime = new org.greenrobot.greendao.Property(7, Date.class, "lastModifiedDateTime", false, "LAST_MODIFIED_DATE_TIME");
        public final static org.greenrobot.greendao.Property childrenCount = new org.greenrobot.greendao.Property(8, Integer.class, "childrenCount", false, "CHILDREN_COUNT");
        /**
         * The createdByName property is stored in the USER_NAME column, and isNew below in
         * IS_UNREAD, so queries built from these properties use those column names.
         */
        public final static org.greenrobot.greendao.Property createdByName = new org.greenrobot.greendao.Property(9, String.class, "createdByName", false, "USER_NAME");
        public final static org.greenrobot.greendao.Property size = new org.greenrobot.greendao.Property(10, Integer.class, "size", false, "SIZE");
        public final static org.greenrobot.greendao.Property webUrl = new org.greenrobot.greendao.Property(11, String.class, "webUrl", false, "WEB_URL");
        public final static org.greenrobot.greendao.Property isNew = new org.greenrobot.greendao.Property(12, Boolean.class, "isNew", false, "IS_UNREAD");
    }


    /**
     * The base class gets the config and session; the session is also saved here for attachEntity.
     */
    public SharedFileDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing if the table already exists instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals. Dates, counts, size and the flag are
        // all stored as INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "\"SHARED_FILE\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PARENT_ID\" TEXT," + // 1: parentId
                "\"C_TAG\" TEXT," + // 2: cTag
                "\"E_TAG\" TEXT," + // 3: eTag
                "\"NAME\" TEXT," + // 4: name
                "\"FILE_TYPE\" TEXT," + // 5: fileType
                "\"CREATED_DATE_TIME\" INTEGER," + // 6: createdDateTime
                "\"LAST_MODIFIED_DATE_TIME\" INTEGER," + // 7: lastModifiedDateTime
                "\"CHILDREN_COUNT\" INTEGER," + // 8: childrenCount
                "\"USER_NAME\" TEXT," + // 9: userName
                "\"SIZE\" INTEGER," + // 10: size
                "\"WEB_URL\" TEXT," + // 11: webUrl
                "\"IS_UNREAD\" INTEGER);"); // 12: isUnread
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // Without ifExists, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SHARED_FILE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, SharedFile entity) {
        // The statement is reused across entities, so old bindings are cleared first. Otherwise a
        // null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // Each field is bound only when non-null, so a null field leaves its parameter unbound,
        // which SQLite stores as NULL. A null id therefore fails the NOT NULL primary key.
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindString(2, parentId);
        }
 
        String cTag = entity.getCTag();
        if (cTag != null) {
            stmt.bindString(3, cTag);
        }
 
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(4, eTag);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String fileType = entity.getFileType();
        if (fileType != null) {
            stmt.bindString(6, fileType);
        }
 
        java.util.Date createdDateTime = entity.getCreatedDateTime();
        if (createdDateTime != null) {
            // Dates are stored as epoch milliseconds. For example, a Date whose getTime() is 1500
            // is stored as 1500, and readEntity turns it back into new Date(1500).
            stmt.bindLong(7, createdDateTime.getTime());
        }
 
        java.util.Date lastModifiedDateTime = entity.getLastModifiedDateTime();
        if (lastModifiedDateTime != null) {
            stmt.bindLong(8, lastModifiedDateTime.getTime());
        }
 
        Integer childrenCount = entity.getChildrenCount();
        if (childrenCount != null) {
            // The Integer is unboxed and widened to long for binding; a count of 7 is stored as 7.
            stmt.bindLong(9, childrenCount);
        }
 
        String userName = entity.getCreatedByName();
        if (userName != null) {
            stmt.bindString(10, userName);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(11, size);
        }
 
        String webUrl = entity.getWebUrl();
        if (webUrl != null) {
            stmt.bindString(12, webUrl);
        }
 
        Boolean isUnread = entity.getIsNew();
        if (isUnread != null) {
            // The flag is stored as 1 for true and 0 for false.
            stmt.bindLong(13, isUnread ? 1L: 0L);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SharedFile entity) {
        // Same bindings as the overload above, but for Android's SQLiteStatement. Both overloads
        // must keep the same indexes, or the two statement paths would write to different columns.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindString(2, parentId);
        }
 
        String cTag = entity.getCTag();
        if (cTag != null) {
            stmt.bindString(3, cTag);
        }
 
        String eTag = entity.getETag();
        if (eTag != null) {
            stmt.bindString(4, eTag);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String fileType = entity.getFileType();
        if (fileType != null) {
            stmt.bindString(6, fileType);
        }
 
        java.util.Date createdDateTime = entity.getCreatedDateTime();
        if (createdDateTime != null) {
            stmt.bindLong(7, createdDateTime.getTime());
        }
 
        java.util.Date lastModifiedDateTime = entity.getLastModifiedDateTime();
        if (lastModifiedDateTime != null) {
            stmt.bindLong(8, lastModifiedDateTime.getTime());
        }
 
        Integer childrenCount = entity.getChildrenCount();
        if (childrenCount != null) {
            stmt.bindLong(9, childrenCount);
        }
 
        String userName = entity.getCreatedByName();
        if (userName != null) {
            stmt.bindString(10, userName);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(11, size);
        }
 
        String webUrl = entity.getWebUrl();
        if (webUrl != null) {
            stmt.bindString(12, webUrl);
        }
 
        Boolean isUnread = entity.getIsNew();
        if (isUnread != null) {
            stmt.bindLong(13, isUnread ? 1L: 0L);
        }
    }

    @Override
    protected final void attachEntity(SharedFile entity) {
        // The base class attaches the entity first. The entity is then given the session saved by
        // the constructor.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read from the first of this entity's columns, which starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SharedFile readEntity(Cursor cursor, int offset) {
        // offset is the cursor column holding id. The other twelve fields follow at offset+1
        // through offset+12, in Property order. A NULL column yields a null field rather than 0 or
        // an empty string.
        SharedFile entity = new SharedFile( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // parentId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cTag
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // eTag
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileType
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // createdDateTime
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // lastModifiedDateTime
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // childrenCount
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userName
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // size
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // webUrl
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0 // isUnread
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SharedFile entity, int offset) {
        // Refills an existing entity in place, column by column in the same order as the
        // constructor-based overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setParentId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCTag(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setETag(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFileType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreatedDateTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setLastModifiedDateTime(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setChildrenCount(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setCreatedByName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSize(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setWebUrl(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // Any nonzero stored value reads as true. For example, 1 becomes true and 0 becomes false,
        // while NULL stays null.
        entity.setIsNew(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(SharedFile entity, long rowId) {
        // The key is the entity's own text id, so the SQLite rowId from the insert is ignored.
        return entity.getId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(SharedFile entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected final boolean hasKey(SharedFile entity) {
        // An entity counts as keyed only once its id is set.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true allows update calls on entities of this type.
        return true;
    }
    
}
