/*
 * Builds one database session that owns a data access object for each of 25 tables and hands them
 * out through getters. The constructor copies each shared DaoConfig from the caller's map, gives
 * each copy an identity scope of the requested type, builds each DAO from its copy with this
 * session as parent, and registers each DAO under its entity class with the AbstractDaoSession
 * base. Entities in this package call setDaoSession, then reach their own DAO, or the DAO of a
 * related entity, through these getters. clear() empties the identity scopes held by those copies,
 * so cached entity instances stop being reused.
 */
package microsoft.com.shiftr.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Every instance is bound to the one Database given to the constructor. The base class keeps the
 * class-to-DAO registrations that let generic calls such as insert, update or load by entity class
 * work.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the shared configs. Each copy carries the identity scope its DAO
     * caches loaded entities in, and clear() reaches those caches through these fields, not
     * through the DAOs.
     */
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig conversationToUserDaoConfig;
    private final DaoConfig externalLinkDaoConfig;
    private final DaoConfig memberDaoConfig;
    private final DaoConfig messageDaoConfig;
    private final DaoConfig messageAttachmentDaoConfig;
    private final DaoConfig messageFeedDaoConfig;
    private final DaoConfig messageFeedToAffectedUserDaoConfig;
    private final DaoConfig noteDaoConfig;
    private final DaoConfig roleDaoConfig;
    private final DaoConfig roleToMemberDaoConfig;
    private final DaoConfig sharedFileDaoConfig;
    private final DaoConfig shiftDaoConfig;
    private final DaoConfig shiftBreakDaoConfig;
    private final DaoConfig shiftRequestDaoConfig;
    private final DaoConfig shiftRequestToMemberDaoConfig;
    private final DaoConfig syncDataDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig tagToMemberDaoConfig;
    private final DaoConfig tagToShiftDaoConfig;
    private final DaoConfig teamDaoConfig;
    private final DaoConfig timeOffReasonDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig userToTeamDaoConfig;
    private final DaoConfig workPreferencesDayDaoConfig;

    /**
     * Final, so each DAO is created once per session and shared by every entity attached to it;
     * the getters hand out these same instances.
     */
    private final ConversationDao conversationDao;
    private final ConversationToUserDao conversationToUserDao;
    private final ExternalLinkDao externalLinkDao;
    private final MemberDao memberDao;
    private final MessageDao messageDao;
    private final MessageAttachmentDao messageAttachmentDao;
    private final MessageFeedDao messageFeedDao;
    private final MessageFeedToAffectedUserDao messageFeedToAffectedUserDao;
    private final NoteDao noteDao;
    private final RoleDao roleDao;
    private final RoleToMemberDao roleToMemberDao;
    private final SharedFileDao sharedFileDao;
    private final ShiftDao shiftDao;
    private final ShiftBreakDao shiftBreakDao;
    private final ShiftRequestDao shiftRequestDao;
    private final ShiftRequestToMemberDao shiftRequestToMemberDao;
    private final SyncDataDao syncDataDao;
    private final TagDao tagDao;
    private final TagToMemberDao tagToMemberDao;
    private final TagToShiftDao tagToShiftDao;
    private final TeamDao teamDao;
    private final TimeOffReasonDao timeOffReasonDao;
    private final UserDao userDao;
    private final UserToTeamDao userToTeamDao;
    private final WorkPreferencesDayDao workPreferencesDayDao;

    /**
     * daoConfigMap must hold an entry for each of the 25 DAO classes read below. A missing entry
     * makes get return null, and the clone call then throws NullPointerException before any DAO
     * exists. identityScopeType is applied to every copy alike, so all tables in one session cache
     * the same way.
     */
    public DaoSession(Database db, IdentityScopeType identityScopeType, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // super hands db to the base session, which uses it for its own session-level work such as
        // running transactions.
        super(db);

        // clone leaves the shared config in the map untouched, so sessions built from the same map
        // get separate identity scopes. initIdentityScope must run on the copy before the DAO
        // below is built, because a greenDAO DAO takes its scope from the config when it is
        // constructed; a DAO made earlier would not see the scope.
        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(identityScopeType);

        conversationToUserDaoConfig = daoConfigMap.get(ConversationToUserDao.class).clone();
        conversationToUserDaoConfig.initIdentityScope(identityScopeType);

        externalLinkDaoConfig = daoConfigMap.get(ExternalLinkDao.class).clone();
        externalLinkDaoConfig.initIdentityScope(identityScopeType);

        memberDaoConfig = daoConfigMap.get(MemberDao.class).clone();
        memberDaoConfig.initIdentityScope(identityScopeType);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(identityScopeType);

        messageAttachmentDaoConfig = daoConfigMap.get(MessageAttachmentDao.class).clone();
        messageAttachmentDaoConfig.initIdentityScope(identityScopeType);

        messageFeedDaoConfig = daoConfigMap.get(MessageFeedDao.class).clone();
        messageFeedDaoConfig.initIdentityScope(identityScopeType);

        messageFeedToAffectedUserDaoConfig = daoConfigMap.get(MessageFeedToAffectedUserDao.class).clone();
        messageFeedToAffectedUserDaoConfig.initIdentityScope(identityScopeType);

        noteDaoConfig = daoConfigMap.get(NoteDao.class).clone();
        noteDaoConfig.initIdentityScope(identityScopeType);

        roleDaoConfig = daoConfigMap.get(RoleDao.class).clone();
        roleDaoConfig.initIdentityScope(identityScopeType);

        roleToMemberDaoConfig = daoConfigMap.get(RoleToMemberDao.class).clone();
        roleToMemberDaoConfig.initIdentityScope(identityScopeType);

        sharedFileDaoConfig = daoConfigMap.get(SharedFileDao.class).clone();
        sharedFileDaoConfig.initIdentityScope(identityScopeType);

        shiftDaoConfig = daoConfigMap.get(ShiftDao.class).clone();
        shiftDaoConfig.initIdentityScope(identityScopeType);

        shiftBreakDaoConfig = daoConfigMap.get(ShiftBreakDao.class).clone();
        shiftBreakDaoConfig.initIdentityScope(identityScopeType);

        shiftRequestDaoConfig = daoConfigMap.get(ShiftRequestDao.class).clone();
        shiftRequestDaoConfig.initIdentityScope(identityScopeType);

        shiftRequestToMemberDaoConfig = daoConfigMap.get(ShiftRequestToMemberDao.class).clone();
        shiftRequestToMemberDaoConfig.initIdentityScope(identityScopeType);

        syncDataDaoConfig = daoConfigMap.get(SyncDataDao.class).clone();
        syncDataDaoConfig.initIdentityScope(identityScopeType);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(identityScopeType);

        tagToMemberDaoConfig = daoConfigMap.get(TagToMemberDao.class).clone();
        tagToMemberDaoConfig.initIdentityScope(identityScopeType);

        tagToShiftDaoConfig = daoConfigMap.get(TagToShiftDao.class).clone();
        tagToShiftDaoConfig.initIdentityScope(identityScopeType);

        teamDaoConfig = daoConfigMap.get(TeamDao.class).clone();
        teamDaoConfig.initIdentityScope(identityScopeType);

        timeOffReasonDaoConfig = daoConfigMap.get(TimeOffReasonDao.class).clone();
        timeOffReasonDaoConfig.initIdentityScope(identityScopeType);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(identityScopeType);

        userToTeamDaoConfig = daoConfigMap.get(UserToTeamDao.class).clone();
        userToTeamDaoConfig.initIdentityScope(identityScopeType);

        // The same clone-then-scope pair repeats for each table. A new table needs its own pair
        // here, plus a DAO below, a registration and a field, or it will not be reachable through
        // this session.
        workPreferencesDayDaoConfig = daoConfigMap.get(WorkPreferencesDayDao.class).clone();
        workPreferencesDayDaoConfig.initIdentityScope(identityScopeType);

        // DAOs are built only after all configs have scopes. Each one receives this session, which
        // links the DAO back to the session it belongs to.
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        conversationToUserDao = new ConversationToUserDao(conversationToUserDaoConfig, this);
        externalLinkDao = new ExternalLinkDao(externalLinkDaoConfig, this);
        memberDao = new MemberDao(memberDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);
        messageAttachmentDao = new MessageAttachmentDao(messageAttachmentDaoConfig, this);
        messageFeedDao = new MessageFeedDao(messageFeedDaoConfig, this);
        messageFeedToAffectedUserDao = new MessageFeedToAffectedUserDao(messageFeedToAffectedUserDaoConfig, this);
        noteDao = new NoteDao(noteDaoConfig, this);
        roleDao = new RoleDao(roleDaoConfig, this);
        roleToMemberDao = new RoleToMemberDao(roleToMemberDaoConfig, this);
        sharedFileDao = new SharedFileDao(sharedFileDaoConfig, this);
        shiftDao = new ShiftDao(shiftDaoConfig, this);
        shiftBreakDao = new ShiftBreakDao(shiftBreakDaoConfig, this);
        shiftRequestDao = new ShiftRequestDao(shiftRequestDaoConfig, this);
        shiftRequestToMemberDao = new ShiftRequestToMemberDao(shiftRequestToMemberDaoConfig, this);
        syncDataDao = new SyncDataDao(syncDataDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        tagToMemberDao = new TagToMemberDao(tagToMemberDaoConfig, this);
        tagToShiftDao = new TagToShiftDao(tagToShiftDaoConfig, this);
        teamDao = new TeamDao(teamDaoConfig, this);
        timeOffReasonDao = new TimeOffReasonDao(timeOffReasonDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        userToTeamDao = new UserToTeamDao(userToTeamDaoConfig, this);
        workPreferencesDayDao = new WorkPreferencesDayDao(workPreferencesDayDaoConfig, this);

        // Registration lets the base session find a DAO from an entity class, so session-level
        // calls on an entity object reach the right table. The keys are the entity classes as
        // written: Message2 goes to messageDao, SyncState to syncDataDao and WorkPreference to
        // workPreferencesDayDao, so generic lookups must use those classes.
        registerDao(Conversation.class, conversationDao);
        registerDao(ConversationToUser.class, conversationToUserDao);
        registerDao(ExternalLink.class, externalLinkDao);
        registerDao(Member.class, memberDao);
        registerDao(Message2.class, messageDao);
        registerDao(MessageAttachment.class, messageAttachmentDao);
        registerDao(MessageFeed.class, messageFeedDao);
        registerDao(MessageFeedToAffectedUser.class, messageFeedToAffectedUserDao);
        registerDao(Note.class, noteDao);
        registerDao(Role.class, roleDao);
        registerDao(RoleToMember.class, roleToMemberDao);
        registerDao(SharedFile.class, sharedFileDao);
        registerDao(Shift.class, shiftDao);
        registerDao(ShiftBreak.class, shiftBreakDao);
        registerDao(ShiftRequest.class, shiftRequestDao);
        registerDao(ShiftRequestToMember.class, shiftRequestToMemberDao);
        registerDao(SyncState.class, syncDataDao);
        registerDao(Tag.class, tagDao);
        registerDao(TagToMember.class, tagToMemberDao);
        registerDao(TagToShift.class, tagToShiftDao);
        registerDao(Team.class, teamDao);
        registerDao(TimeOffReason.class, timeOffReasonDao);
        registerDao(User.class, userDao);
        registerDao(UserToTeam.class, userToTeamDao);
        registerDao(WorkPreference.class, workPreferencesDayDao);
    }
    
    /**
     * Drops every cached entity from the 25 identity scopes; rows in the database are not touched.
     * After this, loading a key again reads the row anew and returns a new instance. Objects that
     * callers already hold keep their old field values and are no longer the shared instance for
     * that key. Entities also keep their own relation caches, such as Member's cached team, and
     * this call does not reset them.
     */
    public void clear() {
        conversationDaoConfig.getIdentityScope().clear();
        conversationToUserDaoConfig.getIdentityScope().clear();
        externalLinkDaoConfig.getIdentityScope().clear();
        memberDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
        messageAttachmentDaoConfig.getIdentityScope().clear();
        messageFeedDaoConfig.getIdentityScope().clear();
        messageFeedToAffectedUserDaoConfig.getIdentityScope().clear();
        noteDaoConfig.getIdentityScope().clear();
        roleDaoConfig.getIdentityScope().clear();
        roleToMemberDaoConfig.getIdentityScope().clear();
        sharedFileDaoConfig.getIdentityScope().clear();
        shiftDaoConfig.getIdentityScope().clear();
        shiftBreakDaoConfig.getIdentityScope().clear();
        shiftRequestDaoConfig.getIdentityScope().clear();
        shiftRequestToMemberDaoConfig.getIdentityScope().clear();
        syncDataDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        tagToMemberDaoConfig.getIdentityScope().clear();
        tagToShiftDaoConfig.getIdentityScope().clear();
        teamDaoConfig.getIdentityScope().clear();
        timeOffReasonDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        userToTeamDaoConfig.getIdentityScope().clear();
        workPreferencesDayDaoConfig.getIdentityScope().clear();
    }

    /**
     * The getters return the DAOs built in the constructor and are never null. Entities call them
     * from setDaoSession and from their lazy relation loaders.
     */
    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public ConversationToUserDao getConversationToUserDao() {
        return conversationToUserDao;
    }

    public ExternalLinkDao getExternalLinkDao() {
        return externalLinkDao;
    }

    public MemberDao getMemberDao() {
        return memberDao;
    }

    /**
     * Registered under Message2, whose setDaoSession fetches it here.
     */
    public MessageDao getMessageDao() {
        return messageDao;
    }

    /**
     * Message2.getAttachments queries attachments by message id through this DAO.
     */
    public MessageAttachmentDao getMessageAttachmentDao() {
        return messageAttachmentDao;
    }

    public MessageFeedDao getMessageFeedDao() {
        return messageFeedDao;
    }

    public MessageFeedToAffectedUserDao getMessageFeedToAffectedUserDao() {
        return messageFeedToAffectedUserDao;
    }

    public NoteDao getNoteDao() {
        return noteDao;
    }

    public RoleDao getRoleDao() {
        return roleDao;
    }

    public RoleToMemberDao getRoleToMemberDao() {
        return roleToMemberDao;
    }

    public SharedFileDao getSharedFileDao() {
        return sharedFileDao;
    }

    public ShiftDao getShiftDao() {
        return shiftDao;
    }

    public ShiftBreakDao getShiftBreakDao() {
        return shiftBreakDao;
    }

    public ShiftRequestDao getShiftRequestDao() {
        return shiftRequestDao;
    }

    public ShiftRequestToMemberDao getShiftRequestToMemberDao() {
        return shiftRequestToMemberDao;
    }

    /**
     * Registered under SyncState rather than under a class named after the DAO.
     */
    public SyncDataDao getSyncDataDao() {
        return syncDataDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public TagToMemberDao getTagToMemberDao() {
        return tagToMemberDao;
    }

    public TagToShiftDao getTagToShiftDao() {
        return tagToShiftDao;
    }

    /**
     * Member.getTeam loads a member's team through this DAO.
     */
    public TeamDao getTeamDao() {
        return teamDao;
    }

    public TimeOffReasonDao getTimeOffReasonDao() {
        return timeOffReasonDao;
    }

    /**
     * This is the DAO the entities shown reach most often: Member.getUser, Member.getResolvedUser
     * and Message2.getUser each load a User through it.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public UserToTeamDao getUserToTeamDao() {
        return userToTeamDao;
    }

}
