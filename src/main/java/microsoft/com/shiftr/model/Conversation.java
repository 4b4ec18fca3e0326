package microsoft.com.shiftr.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.sharedhelperutils.logging.Logger;

import org.greenrobot.greendao.DaoException;

/**
 * Conversation entity stored through greenDAO. Each participant's per-user state lives in a
 * ConversationToUser row whose id is this conversation's id followed directly by the user id.
 * getUserNames, getUsers, getLatestMessage and getConversationToUser use daoSession directly, so
 * they need an attached entity.
 */
public class Conversation {

    private String id;
    private String tenantId;
    private String conversationType;
    private Boolean flagged;
    private String title;
    private Date lastModifiedTime;
    private String nextMessageCursor;
    private String teamId;
    private Boolean hasTitle;
    /**
     * Set once the oldest message has been fetched, so no older page is requested.
     */
    private boolean allMessagesLoaded;

    private Date creationTime;
    private String creatorId;

/** Used to resolve relations */
    private transient DaoSession daoSession;

/** Used for active entity operations. */
    private transient ConversationDao conversationDao;

    private List<ConversationToUser> conversationToUsers;

    public Conversation(String id, String tenantId, String conversationType, String title,
                        Boolean hasTitle, Date creationTime, Date lastModifiedTime, String nextMessageCursor,
                        Boolean flagged, String teamId, String creatorId) {
        this.id = id;
        this.tenantId = tenantId;
        this.conversationType = conversationType;
        this.title = title;
        this.hasTitle = hasTitle;
        this.creationTime = creationTime;
        this.lastModifiedTime = lastModifiedTime;
        this.nextMessageCursor = nextMessageCursor;
        this.flagged = flagged;
        this.teamId = teamId;
        this.creatorId = creatorId;
    }

    public Conversation() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void attach(DaoSession daoSession) {
        // Passing null detaches the entity. The DAO is then null, so update() throws DaoException.
        this.daoSession = daoSession;
        conversationDao = daoSession != null ? daoSession.getConversationDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getConversationType() {
        return conversationType;
    }

    public void setConversationType(String conversationType) {
        this.conversationType = conversationType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getHasTitle() {
        return hasTitle;
    }

    public void setHasTitle(Boolean hasTitle) {
        this.hasTitle = hasTitle;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getNextMessageCursor() {
        return nextMessageCursor;
    }

    public void setNextMessageCursor(String nextMessageCursor) {
        this.nextMessageCursor = nextMessageCursor;
    }

    public Boolean getFlagged() {
        return flagged;
    }

    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public boolean getAllMessagesLoaded() {
        return allMessagesLoaded;
    }

    public void setAllMessagesLoaded(boolean allMessagesLoaded) {
        this.allMessagesLoaded = allMessagesLoaded;
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Fails fast with DaoException when detached, instead of a NullPointerException on the
        // call below.
        if (conversationDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        conversationDao.update(this);
    }

    /**
     * Returns the userId of every mapping row for this conversation, including the current user's.
     * It returns ids, not display names, and an empty list when there are none.
     */
    public List<String> getUserNames() {
        List<ConversationToUser> conversationToUsers = daoSession.getConversationToUserDao().queryBuilder().where(ConversationToUserDao.Properties.ConversationId.eq(id)).list();
        List<String> users = new ArrayList<String>();
        for (ConversationToUser conversationToUser : conversationToUsers) {
            users.add(conversationToUser.getUserId());
        }
        return users;
    }

    /**
     * Excludes the row for currentUserId. Rows whose User cannot be loaded are logged and skipped,
     * so the result can be shorter than the number of matching rows.
     */
    public List<User> getUsers(String currentUserId) {
        List<ConversationToUser> conversationToUsers = daoSession.getConversationToUserDao().queryBuilder().where(ConversationToUserDao.Properties.ConversationId.eq(id))
                .where(ConversationToUserDao.Properties.UserId.notEq(currentUserId))
                .where(ConversationToUserDao.Properties.UserId.notEq(User.getSystemUserId())).list();
        List<User> users = new ArrayList<User>();
        for (ConversationToUser conversationToUser : conversationToUsers) {
            User user = conversationToUser.getUser();
            if (user != null) {
                users.add(user);
            } else {
                Logger.log("conversationToUser " + conversationToUser.getId() + " has a null user", 1);
            }
        }
        return users;
    }

    /**
     * Return conversation to user mapping
     * Note: conversationId + userId forms the id of ConversationToUser
     */
    public ConversationToUser getConversationToUser(String userId) {
        // This is a direct primary-key load using the concatenated id. It returns null when userId
        // is not a participant.
        return daoSession.getConversationToUserDao().load(ConversationToUser.joinIds(this.id, userId));
    }

    public boolean hasUnreadFor(String userId) {
        return hasUnread(getConversationToUser(userId));
    }

    /**
     * Returns false when there is no mapping row. Returns true when the user has never read the
     * conversation (null lastReadTime), or when DateHelper.isAfterMinusOneSecond reports
     * lastModifiedTime after lastReadTime.
     */
    public boolean hasUnread(ConversationToUser conversationToUser) {
        boolean hasUnread = false;
        if (conversationToUser != null) {
            Date lastReadTime = conversationToUser.getLastReadTime();
            if (lastReadTime == null || DateHelper.isAfterMinusOneSecond(lastModifiedTime, lastReadTime)) {
                hasUnread = true;
            }
        }
        return hasUnread;
    }

    /**
     * Sorting by CreatedTime descending with limit(1) fetches only the newest row. An empty
     * conversation logs an assertion failure and returns null.
     */
    public Message2 getLatestMessage() {
        List<Message2> messages = daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.ConversationId.eq(id))
                .orderDesc(MessageDao.Properties.CreatedTime)
                .limit(1)
                .list();

        boolean hasAtleastOneMessage = messages != null && !messages.isEmpty();
        Logger.assertTrue("Latest message should not be null or empty. ConversationId : " + id, hasAtleastOneMessage, 1);
        return hasAtleastOneMessage ? messages.get(0) : null;
    }

    /**
     * Whether a message of this conversation is stored. Unlike getLatestMessage, none is not
     * reported as a failure.
     */
    public boolean hasLatestMessage() {
        return daoSession.getMessageDao().queryBuilder().where(MessageDao.Properties.ConversationId.eq(id)).count() > 0;
    }

    public String getPreviewText(Context context) {
        Message2 message2 = getLatestMessage();
        Logger.assertNotNull("Latest message should never be null", message2, 1);
        if (message2 != null) {
            String currentText;
            if (message2.isSystemMessage() && message2.getMessageFeed() != null) {
                currentText = message2.getMessageFeed().getText(context, true);
            } else {
                currentText = message2.getText();
            }
            // This check runs before any string resources are read. A context that is no longer
            // alive yields an empty preview.
            if (!DateHelper.isContextAlive(context)) {
                return "";
            }

            // System messages keep their feed text, or their raw text when there is no feed, with
            // no sender prefix. Other messages get a sender label. In Private conversations the
            // other participant's name is left out, but the current user's own messages are still
            // labelled.
            if (!message2.isSystemMessage()) {
                boolean isPch = isPrivate();
                boolean isCurrentUser = message2.isOwnMessage();
                User user = message2.getUser();
                Logger.assertNotNull("User should not be null in Conversation.getPreviewString()", user, 1);
                // A missing user gives an empty name instead of a crash.
                String userName = user == null ? "" : user.getDisplayName();
                // An empty text with attachments shows the photo preview string instead of an
                // empty quote.
                if (TextUtils.isEmpty(currentText) && message2.getAttachments() != null && !message2.getAttachments().isEmpty()) {
                    return context.getString(R.string.message_preview_photo, isCurrentUser ? context.getString(R.string.message_preview_from_current_user) : userName);
                }

                currentText = context.getString(R.string.message_preview, isCurrentUser ?
                                context.getString(R.string.message_preview_from_user, context.getString(R.string.message_preview_from_current_user)) :
                                (isPch ? "" : context.getString(R.string.message_preview_from_user, userName)),
                        currentText);
            }
            return currentText;
        }
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the id. Two conversations with null ids are equal.
        return (obj instanceof Conversation) && TextUtils.equals(((Conversation) obj).getId(), id);
    }

    public String getDisplayName(Context context) {
        // TeamChat always shows the localized team chat name. The title is overwritten in memory
        // only and is not saved.
        if (TextUtils.equals(this.conversationType, "TeamChat")) {
            this.title = context.getString(R.string.team_chat_name);
        } else if (!hasTitle || TextUtils.isEmpty(title)) {
            // An untitled conversation is named after the other participants. Falls back to the
            // current user's name when no one else is present. The generated title is saved
            // through conversationDao, so the entity must be attached.
            List<User> nameUsers = getUsers(SessionManager.getInstance().getCurrentUserId());
            if (nameUsers.size() > 0) {
                // Sorting first keeps the generated title the same whatever order the query
                // returned.
                Collections.sort(nameUsers, User.getComparator(context));
                this.title = DateHelper.joinList(nameUsers, false, context);
            } else {
                // No other participants: fall back to the current user's name
                this.title = SessionManager.getInstance().getCurrentUser().getDisplayName();
            }
            conversationDao.update(Conversation.this);
        }
        return this.title;
    }

    public boolean isGroup() {
        return TextUtils.equals(getConversationType(), "Group");
    }

    public boolean isTeamChat() {
        return TextUtils.equals(getConversationType(), "TeamChat");
    }

    public boolean isPrivate() {
        return TextUtils.equals(getConversationType(), "Private");
    }

    /**
     * Builds one Conversation per response, in the same order. Participants are converted
     * separately by ConversationToUser.fromResponses.
     */
    public static List<Conversation> fromResponses(List<ConversationResponse> conversationResponses) {
        List<Conversation> conversations = new ArrayList<>();
        for (ConversationResponse conversationResponse : conversationResponses) {
            conversations.add(fromResponse(conversationResponse));
        }
        return conversations;
    }

    public static Conversation fromResponse(ConversationResponse conversationResponse) {
        // The assertions only log, and conversion continues either way. hasTitle is true only for
        // a non-empty service title, and flagged always starts false.
        Logger.assertTrue("Latest message from service should not be empty",
                conversationResponse.latestMessage != null && !TextUtils.isEmpty(conversationResponse.latestMessage.id), 1);
        Logger.assertFalse("creatorId should not be a MemberId", Member.isMemberId(conversationResponse.creatorId), 1);
        return new Conversation(conversationResponse.id, conversationResponse.tenantId, conversationResponse.conversationType, conversationResponse.title, !TextUtils.isEmpty(conversationResponse.title),
                conversationResponse.creationTime, conversationResponse.lastModifiedTime, conversationResponse.nextMessageCursor, false, conversationResponse.teamId, conversationResponse.creatorId);
    }

    /**
     * Same id compares as 0 first. A TeamChat on the left sorts before anything else. Otherwise
     * the newest lastModifiedTime comes first, and ties fall back to ascending id. Example: 10:00
     * sorts before 09:00. A null id or lastModifiedTime throws NullPointerException.
     */
    public static Comparator<Conversation> comparator() {
        return new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lc, Conversation rc) {
                if (lc.getId().compareTo(rc.getId()) == 0) {
                    return 0;
                } else if (TextUtils.equals(lc.getConversationType(), "TeamChat")) {
                    return -1;
                } else if (TextUtils.equals(rc.getConversationType(), "TeamChat")) {
                    return 1;
                } else {
                    int comparison = rc.getLastModifiedTime().compareTo(lc.getLastModifiedTime());
                    return comparison == 0 ? lc.getId().compareTo(rc.getId()) : comparison;
                }
            }
        };
    }


    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ConversationToUser> getConversationUsers() {
        // The list is loaded once and cached until clearUsers(). Detached entities throw
        // DaoException.
        if (conversationToUsers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ConversationToUser> conversationToUsersNew = daoSession.getConversationToUserDao()._queryConversation_ConversationUsers(id);
            // The query runs outside the lock. The second check keeps a list another thread has
            // already assigned instead of replacing it.
            synchronized (this) {
                if (conversationToUsers == null) {
                    conversationToUsers = conversationToUsersNew;
                }
            }
        }
        return conversationToUsers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void clearUsers() {
        conversationToUsers = null;
    }
}
