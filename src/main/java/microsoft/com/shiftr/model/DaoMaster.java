/*
 * Creates, drops and registers the DAOs for the local database schema, version 91, across 25
 * entity tables. createAllTables and dropAllTables walk one fixed list of DAOs, and the
 * constructor registers the same classes so that each DaoSession opened by newSession gets a DAO
 * configuration per table. OpenHelper creates every table when the database is new, and
 * DevOpenHelper answers a version increase by dropping and recreating everything.
 */
package microsoft.com.shiftr.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 91): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Handed to the open helper and to AbstractDaoMaster; raising it makes Android call onUpgrade
     * on existing databases with the stored and the new version.
     */
    public static final int SCHEMA_VERSION = 91;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        ConversationDao.createTable(db, ifNotExists);
        ConversationToUserDao.createTable(db, ifNotExists);
        ExternalLinkDao.createTable(db, ifNotExists);
        MemberDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        MessageAttachmentDao.createTable(db, ifNotExists);
        MessageFeedDao.createTable(db, ifNotExists);
        MessageFeedToAffectedUserDao.createTable(db, ifNotExists);
        NoteDao.createTable(db, ifNotExists);
        RoleDao.createTable(db, ifNotExists);
        RoleToMemberDao.createTable(db, ifNotExists);
        SharedFileDao.createTable(db, ifNotExists);
        ShiftDao.createTable(db, ifNotExists);
        ShiftBreakDao.createTable(db, ifNotExists);
        ShiftRequestDao.createTable(db, ifNotExists);
        ShiftRequestToMemberDao.createTable(db, ifNotExists);
        SyncDataDao.createTable(db, ifNotExists);
        TagDao.createTable(db, ifNotExists);
        TagToMemberDao.createTable(db, ifNotExists);
        TagToShiftDao.createTable(db, ifNotExists);
        TeamDao.createTable(db, ifNotExists);
        TimeOffReasonDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        UserToTeamDao.createTable(db, ifNotExists);
        WorkPreferencesDayDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        ConversationDao.dropTable(db, ifExists);
        ConversationToUserDao.dropTable(db, ifExists);
        ExternalLinkDao.dropTable(db, ifExists);
        MemberDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        MessageAttachmentDao.dropTable(db, ifExists);
        MessageFeedDao.dropTable(db, ifExists);
        MessageFeedToAffectedUserDao.dropTable(db, ifExists);
        NoteDao.dropTable(db, ifExists);
        RoleDao.dropTable(db, ifExists);
        RoleToMemberDao.dropTable(db, ifExists);
        SharedFileDao.dropTable(db, ifExists);
        ShiftDao.dropTable(db, ifExists);
        ShiftBreakDao.dropTable(db, ifExists);
        ShiftRequestDao.dropTable(db, ifExists);
        ShiftRequestToMemberDao.dropTable(db, ifExists);
        SyncDataDao.dropTable(db, ifExists);
        TagDao.dropTable(db, ifExists);
        TagToMemberDao.dropTable(db, ifExists);
        TagToShiftDao.dropTable(db, ifExists);
        TeamDao.dropTable(db, ifExists);
        TimeOffReasonDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        UserToTeamDao.dropTable(db, ifExists);
        WorkPreferencesDayDao.dropTable(db, ifExists);
    }

    /**
     * Leaves onUpgrade to subclasses; onCreate runs only when the database is first created, so it
     * passes false and an already existing table is an error.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }

    /** Drops all tables on upgrade and recreates them. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Every locally stored row is discarded on each upgrade; tables are dropped with
            // ifExists true and then rebuilt through onCreate.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps the platform database in greenDAO's Database interface before registering DAOs.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        // Each registration records the DAO's table and property metadata in daoConfigMap, which
        // newSession hands to every DaoSession it builds.
        super(db, SCHEMA_VERSION);
        registerDaoClass(ConversationDao.class);
        registerDaoClass(ConversationToUserDao.class);
        registerDaoClass(ExternalLinkDao.class);
        registerDaoClass(MemberDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(MessageAttachmentDao.class);
        registerDaoClass(MessageFeedDao.class);
        registerDaoClass(MessageFeedToAffectedUserDao.class);
        registerDaoClass(NoteDao.class);
        registerDaoClass(RoleDao.class);
        registerDaoClass(RoleToMemberDao.class);
        registerDaoClass(SharedFileDao.class);
        registerDaoClass(ShiftDao.class);
        registerDaoClass(ShiftBreakDao.class);
        registerDaoClass(ShiftRequestDao.class);
        registerDaoClass(ShiftRequestToMemberDao.class);
        registerDaoClass(SyncDataDao.class);
        registerDaoClass(TagDao.class);
        registerDaoClass(TagToMemberDao.class);
        registerDaoClass(TagToShiftDao.class);
        registerDaoClass(TeamDao.class);
        registerDaoClass(TimeOffReasonDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserToTeamDao.class);
        registerDaoClass(WorkPreferencesDayDao.class);
    }

    public DaoSession newSession() {
        // Session identity scope makes repeated loads of the same key within this session return
        // the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick the identity scope, e.g. None for a fresh object on every load.
        return new DaoSession(db, type, daoConfigMap);
    }
}
