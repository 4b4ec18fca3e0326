/*
 * Maps TagToMember rows to and from the TAG_TO_MEMBER table for greenDAO; each row pairs a tag id
 * with a member id under its own string primary key. createTable and dropTable manage the
 * three-column table. bindValues copies the fields into parameters 1 to 3, and readKey and
 * readEntity read them back from cursor columns offset to offset + 2. The key always comes from
 * the entity itself, never from a database row id.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import org.greenrobot.greendao.Property;

public class TagToMemberDao extends org.greenrobot.greendao.AbstractDao<TagToMember, String> {
    public static final String TABLENAME = "TAG_TO_MEMBER";
    private DaoSession daoSession;

    @Override
    protected String updateKeyAfterInsert(TagToMember obj, long keyOffset) {
        // Hands back the entity's existing primaryKey; the row id passed as keyOffset plays no
        // part.
        return getKeyWithOffset(obj, keyOffset);
    }

    /**
     * Ordinals 0 to 2 give each field's cursor column relative to the read offset; bind indexes
     * are one higher.
     */
    public static class Properties {
        public static final Property primaryKey = new Property(0, String.class, "primaryKey", true, "PRIMARY_KEY");
        public static final Property tagId = new Property(1, String.class, "_tagId", false, "_TAG_ID");
        public static final Property memberId = new Property(2, String.class, "_memberId", false, "_MEMBER_ID");
    }

    public TagToMemberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // _TAG_ID and _MEMBER_ID have no NOT NULL or foreign key constraint, so a link row can be
        // stored with either side missing. Only PRIMARY_KEY must be present.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"TAG_TO_MEMBER\" (\"PRIMARY_KEY\" TEXT PRIMARY KEY NOT NULL ,\"_TAG_ID\" TEXT,\"_MEMBER_ID\" TEXT);");
    }

    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TAG_TO_MEMBER\"");
    }

    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, TagToMember entity) {
        // Unset parameters become NULL only because bindings are cleared here before the null
        // checks below skip them.
        stmt.clearBindings();
        String primaryKey = entity.getPrimaryKey();
        if (primaryKey != null) {
            stmt.bindString(1, primaryKey);
        }
        String tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindString(2, tagId);
        }
        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    /**
     * Mirror of the DatabaseStatement overload for Android's SQLiteStatement; keep the two in
     * step.
     */
    protected final void bindValues(SQLiteStatement stmt, TagToMember entity) {
        stmt.clearBindings();
        String primaryKey = entity.getPrimaryKey();
        if (primaryKey != null) {
            stmt.bindString(1, primaryKey);
        }
        String tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindString(2, tagId);
        }
        String memberId = entity.getMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    /**
     * The base class attaches the entity first, then the entity receives this DAO's session.
     */
    protected final void attachEntity(TagToMember entity) {
        super.attachEntity(entity);
        entity.setDaoSession(this.daoSession);
    }

    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    public TagToMember readEntity(Cursor cursor, int offset) {
        // With offset 4, primaryKey is read from column 4, tagId from column 5 and memberId from
        // column 6. A NULL column yields null.
        return new TagToMember(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    public void readEntity(Cursor cursor, TagToMember entity, int offset) {
        // Refills an existing instance from the row, including its key.
        entity.setPrimaryKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTagId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    protected final String getKeyWithOffset(TagToMember entity, long keyOffset) {
        return entity.getPrimaryKey();
    }

    /**
     * Returns null for a null entity instead of throwing.
     */
    public String getKey(TagToMember entity) {
        if (entity != null) {
            return entity.getPrimaryKey();
        }
        return null;
    }

    protected final boolean hasKey(TagToMember entity) {
        // A link whose primaryKey is null counts as having no key.
        return entity.getPrimaryKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
