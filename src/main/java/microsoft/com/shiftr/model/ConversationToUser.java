/*
 * Represents one user's membership in one conversation as a greenDAO entity, holding that user's
 * read time, mute state and archive state for the conversation, keyed by the conversation id
 * followed by the user id. Static factories build lists of these from network conversation
 * responses or from plain user ids, and each of them derives the key through joinIds. Once attach
 * has given the entity a DaoSession, getUser lazily loads the linked User and caches it against
 * the userId it was loaded for, and update writes changes back through the session's DAO; both
 * throw DaoException while the entity is detached.
 */
package microsoft.com.shiftr.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;
import ols.microsoft.com.shiftr.network.model.response.ConversationUserResponse;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.sharedhelperutils.logging.Logger;

import org.greenrobot.greendao.DaoException;

public class ConversationToUser {

    /**
     * Primary key; the constructors that take ids set it to conversationId followed by userId,
     * giving one row per conversation-user pair.
     */
    private String id;
    private Date lastReadTime;
    private Boolean mutedPermanently;
    private Boolean archived;
    /**
     * End of a temporary mute; isMuted counts it only while it lies after the current time.
     */
    private Date muteUntil;
    private String conversationId;
    private String userId;

/** Used to resolve relations */
    private transient DaoSession daoSession;

/** Used for active entity operations. */
    private transient ConversationToUserDao conversationToUserDao;

    /**
     * Result of the last getUser load, valid only for the userId recorded in cachedUserId.
     */
    private User user;
    /**
     * userId that user was loaded for; null until the first getUser call, and transient so it is
     * not kept when the object is serialized.
     */
    private transient String cachedUserId;

    public ConversationToUser(String id, Date lastReadTime, Boolean mutedPermanently, Boolean archived, Date muteUntil, String conversationId, String userId) {
        this.id = id;
        this.lastReadTime = lastReadTime;
        this.mutedPermanently = mutedPermanently;
        this.archived = archived;
        this.muteUntil = muteUntil;
        this.conversationId = conversationId;
        this.userId = userId;
    }

    public ConversationToUser() {
    }

    /**
     * Builds a membership with no read time, not muted and not archived; e.g. conversation "c1"
     * and user "u9" give the id "c1u9".
     */
    public ConversationToUser(String conversationId, String userId) {
        this(joinIds(conversationId, userId), null, false, false, null, conversationId, userId);
    }

    /**
     * Muted either permanently or until a future instant; e.g. muteUntil one hour ahead gives
     * true, and one hour past gives false unless mutedPermanently is set.
     */
    public boolean isMuted() {
        Date muteUntil = this.getMuteUntil();
        return this.getMutedPermanently() || (muteUntil != null && muteUntil.getTime() > new Date().getTime());
    }

    @Override
    public String toString() {
        // getUser would throw without a session, so a detached entity renders as an empty string;
        // an attached one with no stored User also yields an empty string, after logging.
        if (daoSession != null) {
            User user = getUser();
            if (user != null) {
                return user.getDisplayName();
            } else {
                Logger.log("User is null for ConversationToUser", 1);
            }
        }
        return "";
    }

    @Override
    public boolean equals(Object obj) {
        // Equal to another ConversationToUser with the same id, and also to a String holding that
        // same id; hashCode uses only the id, matching the entity case.
        return obj != null
                && ((obj instanceof ConversationToUser
                    && TextUtils.equals(id, ((ConversationToUser) obj).id))
                    || (obj instanceof String
                    && TextUtils.equals(id, (String) obj)));
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Entries whose User row is absent are skipped, so the result can be shorter than the input;
     * every entry must be attached or getUser throws.
     */
    public static List<User> toUsers(List<ConversationToUser> conversationToUsers) {
        List<User> users = new ArrayList<>();
        for (ConversationToUser conversationToUser : conversationToUsers) {
            User user = conversationToUser.getUser();
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Flattens the users of every conversation into one list; a null list or a null response
     * contributes nothing.
     */
    public static List<ConversationToUser> fromResponses(List<ConversationResponse> conversationResponses) {
        List<ConversationToUser> conversationToUsers = new ArrayList<>();
        if (conversationResponses != null) {
            for (ConversationResponse conversationResponse : conversationResponses) {
                conversationToUsers.addAll(fromResponse(conversationResponse));
            }
        }
        return conversationToUsers;
    }

    public static List<ConversationToUser> fromResponse(ConversationResponse conversationResponse) {
        List<ConversationToUser> conversationToUsers = new ArrayList<>();
        if (conversationResponse != null && conversationResponse.conversationUsers != null) {
            for (ConversationUserResponse conversationUserResponse : conversationResponse.conversationUsers) {
                // Each key is the enclosing conversation's id followed by that user's id.
                conversationToUsers.add(fromUserResponse(conversationResponse.id, conversationUserResponse));
            }
        }
        return conversationToUsers;
    }

    public static List<ConversationToUser> fromUserResponses(String conversationId, List<ConversationUserResponse> conversationUserResponses) {
        List<ConversationToUser> conversationToUsers = new ArrayList<>();
        for	(ConversationUserResponse userResponse : conversationUserResponses) {
            conversationToUsers.add(ConversationToUser.fromUserResponse(conversationId, userResponse));
        }
        return conversationToUsers;
    }

    /**
     * Read time, mute flags and archive flag are copied as the response gives them, so they may be
     * null, unlike the false defaults of the two-argument constructor.
     */
    public static ConversationToUser fromUserResponse(String conversationId, ConversationUserResponse conversationUserResponse) {
        return new ConversationToUser(ConversationToUser.joinIds(conversationId, conversationUserResponse.userId),
                conversationUserResponse.userLastReadTime,
                conversationUserResponse.isMutedPermanently,
                conversationUserResponse.isArchived,
                conversationUserResponse.muteUntilTime,
                conversationId, conversationUserResponse.userId);
    }

    /**
     * Creates an unread, unmuted, unarchived entry for each user id; a null collection gives an
     * empty list.
     */
    public static List<ConversationToUser> fromUserIds(String conversationId, Collection<String> userIds) {
        List<ConversationToUser> conversationToUsers = new ArrayList<>();
        if (userIds != null) {
            for (String userId : userIds) {
                conversationToUsers.add(new ConversationToUser(conversationId, userId));
            }
        }
        return conversationToUsers;
    }

    /**
     * Plain concatenation with no separator, e.g. "conv1" and "userA" give "conv1userA"; a null
     * part becomes the text "null".
     */
    public static String joinIds(String conversationId, String userId) {
        return conversationId + userId;
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // The row must already exist in the table.
        if (conversationToUserDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        conversationToUserDao.update(this);
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        String __key = this.userId;
        // Reloads when nothing is cached yet or the cached key is not the current userId object,
        // so after setUserId the next call fetches the new User.
        if (cachedUserId == null || cachedUserId != __key) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // load can return null when no User row has this id; that null is then cached like any
            // other result.
            User userNew = daoSession.getUserDao().load(__key);
            // Assigns the user and its key together under the entity's lock, so another thread
            // synchronizing on this object sees a matching pair.
            synchronized (this) {
                user = userNew;
                cachedUserId = __key;
            }
        }
        return user;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which update and getUser throw DaoException.
        conversationToUserDao = daoSession != null ? daoSession.getConversationToUserDao() : null;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public Date getMuteUntil() {
        return muteUntil;
    }

    public void setMuteUntil(Date muteUntil) {
        this.muteUntil = muteUntil;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Boolean getMutedPermanently() {
        return mutedPermanently;
    }

    public void setMutedPermanently(Boolean mutedPermanently) {
        this.mutedPermanently = mutedPermanently;
    }

    public Date getLastReadTime() {
        return lastReadTime;
    }

    public boolean isCurrentUser() {
        // Compares with the session's signed-in user; getCurrentUser's result is dereferenced, so
        // a signed-in user is required.
        return TextUtils.equals(userId, SessionManager.getInstance().getCurrentUser().getUserId());
    }

    public boolean isEditable() {
        return true;
    }

    public void setLastReadTime(Date lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
}
