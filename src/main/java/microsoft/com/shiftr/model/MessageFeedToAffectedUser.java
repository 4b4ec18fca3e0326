/*
 * A row linking a message feed to one affected user, with the user loaded lazily from the User
 * DAO. attach must run before getUser because loading goes through the stored DaoSession.
 */
package microsoft.com.shiftr.model;

import org.greenrobot.greendao.DaoException;

public class MessageFeedToAffectedUser {
    private transient DaoSession session;

    private String id;

    private String messageFeedId;

    private String userId;
    private User user;

    private transient String userId__resolvedKey;

    private transient MessageFeedToAffectedUserDao myDao;

    public MessageFeedToAffectedUser() {
    }

    public MessageFeedToAffectedUser(String id, String messageFeedId, String userId) {
        this.id = id;
        this.messageFeedId = messageFeedId;
        this.userId = userId;
    }

    /**
     * Passing null detaches the row by clearing both the session and the DAO, and getUser then
     * throws DaoException.
     */
    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        myDao = daoSession != null ? daoSession.getMessageFeedToAffectedUserDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageFeedId() {
        return messageFeedId;
    }

    public void setMessageFeedId(String messageFeedId) {
        this.messageFeedId = messageFeedId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // Composite field helpers
    public static String joinKeys(String messageFeedId, String userId) {
        // Plain concatenation with no separator, so "f1" and "u2" give "f1u2".
        return messageFeedId + userId;
    }

    public User getUser() {
        String __key = this.userId;
        // The cached user is reused only while userId is the same key object that was last
        // resolved; setting another string through setUserId forces a fresh load on the next call.
        if (userId__resolvedKey == null || userId__resolvedKey != __key) {
            final DaoSession daoSession = this.session;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            // The user and its resolved key are set together under the lock, so threads holding
            // this lock see them as a consistent pair.
            synchronized (this) {
                user = userNew;
                userId__resolvedKey = __key;
            }
        }
        return user;
    }

}
