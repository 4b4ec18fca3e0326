/*
 * Stores TagToShift links, each pairing a tag id with a shift id, in the TAG_TO_SHIFT table
 * through greenDAO, keyed by a string primaryKey the entity supplies. The static methods create or
 * drop the three-column table. bindValues writes the fields to parameters 1 to 3 and the read
 * methods take them from cursor columns offset, offset + 1 and offset + 2. That shared order is
 * fixed by the ordinals in Properties.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.greenrobot.greendao.Property;

public class TagToShiftDao extends org.greenrobot.greendao.AbstractDao<TagToShift, String> {
    public static final String TABLENAME = "TAG_TO_SHIFT";
    private DaoSession daoSession;

    @Override
    protected String updateKeyAfterInsert(TagToShift obj, long keyOffset) {
        // Insert never assigns a key here: the result is the primaryKey already on the entity, and
        // keyOffset is unused.
        return getKeyWithOffset(obj, keyOffset);
    }

    /**
     * Each ordinal is the field's column index counted from the read offset and is one below its
     * bind index.
     */
    public static class Properties {
        public static final Property primaryKey = new Property(0, String.class, "primaryKey", true, "PRIMARY_KEY");
        public static final Property tagId = new Property(1, String.class, "_tagId", false, "_TAG_ID");
        public static final Property shiftId = new Property(2, String.class, "_shiftId", false, "_SHIFT_ID");
    }

    public TagToShiftDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // PRIMARY_KEY rejects NULL, so a TagToShift with no primaryKey cannot be inserted. The two
        // id columns accept NULL and are not checked against any other table.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TAG_TO_SHIFT\" (\"PRIMARY_KEY\" TEXT PRIMARY KEY NOT NULL ,\"_TAG_ID\" TEXT,\"_SHIFT_ID\" TEXT);");
    }

    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG_TO_SHIFT\"");
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, TagToShift entity) {
        // Clearing comes first so that a skipped null field binds as NULL, not as a value left
        // over from the previous entity.
        stmt.clearBindings();
        String primaryKey = entity.getPrimaryKey();
        if (primaryKey != null) {
            stmt.bindString(1, primaryKey);
        }
        String tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindString(2, tagId);
        }
        String shiftId = entity.getShiftId();
        if (shiftId != null) {
            stmt.bindString(3, shiftId);
        }
    }

    /**
     * Identical mapping for a raw SQLiteStatement; a change to one overload must be copied to the
     * other.
     */
    protected final void bindValues(SQLiteStatement stmt, TagToShift entity) {
        stmt.clearBindings();
        String primaryKey = entity.getPrimaryKey();
        if (primaryKey != null) {
            stmt.bindString(1, primaryKey);
        }
        String tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindString(2, tagId);
        }
        String shiftId = entity.getShiftId();
        if (shiftId != null) {
            stmt.bindString(3, shiftId);
        }
    }

    /**
     * Gives the entity this DAO's session once the base class has attached it.
     */
    protected final void attachEntity(TagToShift entity) {
        super.attachEntity(entity);
        entity.setDaoSession(this.daoSession);
    }

    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    public TagToShift readEntity(Cursor cursor, int offset) {
        // For offset 1, primaryKey is column 1, tagId column 2 and shiftId column 3. NULL columns
        // come back as null.
        return new TagToShift(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    public void readEntity(Cursor cursor, TagToShift entity, int offset) {
        // Overwrites all three fields of an existing instance from the row.
        entity.setPrimaryKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTagId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShiftId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    protected final String getKeyWithOffset(TagToShift entity, long keyOffset) {
        return entity.getPrimaryKey();
    }

    /**
     * A null entity gives a null key instead of an exception.
     */
    public String getKey(TagToShift entity) {
        if (entity != null) {
            return entity.getPrimaryKey();
        }
        return null;
    }

    protected final boolean hasKey(TagToShift entity) {
        // Expects a non-null entity; a null primaryKey means it has no key.
        return entity.getPrimaryKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
