/*
 * Maps User objects to and from the SQLite table USER through greenDAO's AbstractDao, keyed by the
 * text column ID. createTable and dropTable build and remove the table. bindValues writes an
 * entity's nine strings into statement parameters 1 to 9, and the two readEntity methods read them
 * back from cursor columns offset to offset+8. The column order in createTable, the Property
 * ordinals, the bind indices and the cursor offsets are all positional, so they must change
 * together. The DaoSession kept from the constructor is handed to each entity the DAO attaches.
 */
package microsoft.com.shiftr.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "USER".
*/
public class UserDao extends org.greenrobot.greendao.AbstractDao<User, String> {

    /**
     * The same name is quoted by hand in the SQL of createTable and dropTable, so a rename must
     * touch all three.
     */
    public static final String TABLENAME = "USER";
    /**
     * Kept only so attachEntity can hand it to each entity; the superclass receives the same
     * session in the constructor.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
*/
    public static class Properties {
        /**
         * Ordinals 0 to 8 are the column positions: createTable lists columns in this order,
         * bindValues uses ordinal plus one, and readEntity uses offset plus ordinal. Only this
         * property is flagged as the primary key.
         */
        public final static org.greenrobot.greendao.Property userId = new org.greenrobot.greendao.Property(0, String.class, "id", true, "ID");
        public final static org.greenrobot.greendao.Property tenantId = new org.greenrobot.greendao.Property(1, String.class, "tenantId", false, "TENANT_ID");
        public final static org.greenrobot.greendao.Property displayName = new org.greenrobot.greendao.Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.greenrobot.greendao.Property firstName = new org.greenrobot.greendao.Property(3, String.class, "firstName", false, "FIRST_NAME");
        public final static org.greenrobot.greendao.Property lastName = new org.greenrobot.greendao.Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static org.greenrobot.greendao.Property primaryEmail = new org.greenrobot.greendao.Property(5, String.class, "primaryEmail", false, "PRIMARY_EMAIL");
        public final static org.greenrobot.greendao.Property pictureUrl = new org.greenrobot.greendao.Property(6, String.class, "pictureUrl", false, "PICTURE_URL");
        public final static org.greenrobot.greendao.Property locale = new org.greenrobot.greendao.Property(7, String.class, "locale", false, "LOCALE");
        public final static org.greenrobot.greendao.Property authMechanism = new org.greenrobot.greendao.Property(8, String.class, "authMechanism", false, "AUTH_MECHANISM");
    }

    public UserDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS "USER" (...), so a repeat
        // call leaves an existing table untouched. With false, SQLite reports an error when the
        // table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"TENANT_ID\" TEXT," + // 1: tenantId
                "\"DISPLAY_NAME\" TEXT," + // 2: displayName
                "\"FIRST_NAME\" TEXT," + // 3: firstName
                "\"LAST_NAME\" TEXT," + // 4: lastName
                "\"PRIMARY_EMAIL\" TEXT," + // 5: primaryEmail
                "\"PICTURE_URL\" TEXT," + // 6: pictureUrl
                "\"LOCALE\" TEXT," + // 7: locale
                "\"AUTH_MECHANISM\" TEXT);"); // 8: authMechanism
    }

    /** Drops the underlying database table. */
    public static void dropTable(org.greenrobot.greendao.database.Database db, boolean ifExists) {
        // For example, ifExists true gives DROP TABLE IF EXISTS "USER", which does nothing when
        // the table is absent; with false a missing table is an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, User entity) {
        // A null field below is left unbound rather than bound to NULL, so clearing first makes it
        // NULL instead of a value left from an earlier binding of the same statement.
        stmt.clearBindings();

        // Parameter 1 is the key. A null id leaves it NULL, which the NOT NULL rule on ID rejects
        // when a row is written.
        String id = entity.getUserId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }

        String primaryEmail = entity.getEmail();
        if (primaryEmail != null) {
            stmt.bindString(6, primaryEmail);
        }

        String pictureUrl = entity.getPictureUrl();
        if (pictureUrl != null) {
            stmt.bindString(7, pictureUrl);
        }

        // locale and authMechanism are read as fields of User, not through getters, so those
        // fields must stay reachable from this package.
        String locale = entity.locale;
        if (locale != null) {
            stmt.bindString(8, locale);
        }

        String authMechanism = entity.authMechanism;
        if (authMechanism != null) {
            stmt.bindString(9, authMechanism);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        String id = entity.getUserId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String tenantId = entity.getTenantId();
        if (tenantId != null) {
            stmt.bindString(2, tenantId);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }

        String primaryEmail = entity.getEmail();
        if (primaryEmail != null) {
            stmt.bindString(6, primaryEmail);
        }

        String pictureUrl = entity.getPictureUrl();
        if (pictureUrl != null) {
            stmt.bindString(7, pictureUrl);
        }

        String locale = entity.locale;
        if (locale != null) {
            stmt.bindString(8, locale);
        }

        String authMechanism = entity.authMechanism;
        if (authMechanism != null) {
            stmt.bindString(9, authMechanism);
        }
    }

    @Override
    protected final void attachEntity(User entity) {
        // The superclass does its own attach step first, then the entity receives the session kept
        // by this DAO.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the column at offset; a NULL there gives a null key rather than an empty
        // string.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // offset lets this entity's columns sit partway into a wider cursor row. For example, with
        // offset 3 the id comes from column 3 and authMechanism from column 11, and each NULL
        // column becomes null.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tenantId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // displayName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryEmail
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // pictureUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // locale
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // authMechanism
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refills an existing object in place, column by column, with the same offsets as the
        // constructor path; locale and authMechanism again go straight to the fields.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTenantId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPictureUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.locale = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.authMechanism = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }

    @Override
    protected final String updateKeyAfterInsert(User entity, long rowId) {
        // The key is the entity's own id string, so the SQLite rowId of the insert plays no part
        // and the key comes back unchanged.
        return entity.getUserId();
    }

    @Override
    public String getKey(User entity) {
        // A null entity gives a null key instead of a NullPointerException.
        if (entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    protected final boolean hasKey(User entity) {
        // An entity counts as keyed whenever its id is non-null; an empty string still counts as a
        // key.
        return entity.getUserId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true, so the superclass treats User objects as changeable after they are created.
        return true;
    }

}
