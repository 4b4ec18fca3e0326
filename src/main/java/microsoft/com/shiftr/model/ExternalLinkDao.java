/*
 * Maps ExternalLink objects to rows of the EXTERNAL_LINK table, whose primary key is the URL text
 * column at ordinal 1 rather than the first column. Binding and reading follow the Properties
 * ordinals, so key lookups read offset + 1. The title may be null, while the powerApps flag is a
 * NOT NULL integer that is always written and read as 1 or 0. Attached entities receive the
 * session through setDaoSession.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "EXTERNAL_LINK".
*/
public class ExternalLinkDao extends org.greenrobot.greendao.AbstractDao<ExternalLink, String> {

    public static final String TABLENAME = "EXTERNAL_LINK";
    /**
     * Held for attachEntity, which hands it to each attached ExternalLink.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity ExternalLink.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinals give the column order: title 0, url 1 (the primary key), powerApps 2.
         */
        public final static org.greenrobot.greendao.Property Title = new org.greenrobot.greendao.Property(0, String.class, "title", false, "TITLE");
        public final static org.greenrobot.greendao.Property Url = new org.greenrobot.greendao.Property(1, String.class, "url", true, "URL");
        public final static org.greenrobot.greendao.Property PowerApps = new org.greenrobot.greendao.Property(2, boolean.class, "powerApps", false, "POWER_APPS");
    }

    public ExternalLinkDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ifNotExists true prefixes IF NOT EXISTS so an existing table is left alone; only URL and
        // POWER_APPS are NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"EXTERNAL_LINK\" (" + //
                "\"TITLE\" TEXT," + // 0: title
                "\"URL\" TEXT PRIMARY KEY NOT NULL ," + // 1: url
                "\"POWER_APPS\" INTEGER NOT NULL );"); // 2: powerApps
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EXTERNAL_LINK\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ExternalLink entity) {
        // Clearing first makes a skipped null title bind as SQL NULL instead of an earlier
        // entity's value.
        stmt.clearBindings();

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(1, title);
        }

        String url = entity.getUrl();
        if (url != null) {
            // A null url leaves parameter 2 unbound, which SQLite treats as NULL, and the URL
            // column is declared NOT NULL.
            stmt.bindString(2, url);
        }

        boolean powerApps = entity.isPowerApps();
        // Always bound, since the primitive has no null state; true becomes 1 and false becomes 0.
        stmt.bindLong(3, powerApps ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ExternalLink entity) {
        stmt.clearBindings();

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(1, title);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }

        boolean powerApps = entity.isPowerApps();
        stmt.bindLong(3, powerApps ? 1L: 0L);
    }

    @Override
    protected final void attachEntity(ExternalLink entity) {
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is url at ordinal 1, so it is read from offset + 1; with offset 0 that is the
        // second column.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }

    @Override
    public ExternalLink readEntity(Cursor cursor, int offset) {
        // powerApps has no null check because its column is NOT NULL, and any nonzero value reads
        // as true.
        ExternalLink entity = new ExternalLink( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // title
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.getShort(offset + 2) != 0 // powerApps
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ExternalLink entity, int offset) {
        entity.setTitle(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPowerApps(cursor.getShort(offset + 2) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(ExternalLink entity, long rowId) {
        // The url itself is the key, so the SQLite row id from the insert is not used.
        return entity.getUrl();
    }

    @Override
    public String getKey(ExternalLink entity) {
        if (entity != null) {
            return entity.getUrl();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(ExternalLink entity) {
        // An ExternalLink counts as keyed only when its url is non-null; a null entity is not
        // checked here.
        return entity.getUrl() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
