package microsoft.com.shiftr.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.network.model.response.MessageFeedResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.greendao.DaoException;

/**
 * Chat feed event stored through greenDAO. The display text is rendered lazily and cached with the
 * language it was rendered in, so it is rendered again after the device language changes.
 */
public class MessageFeed {
    private transient DaoSession session;

    private String id;

    private String type;

    private String conversationTitle;

    private String renderedText;

    private String cachedLanguage;

    private String creatorMemberId;
    private Message2 creatorMember;

    private String creatorUserId;
    private User creatorUser;

    /**
     * Key that the cached creatorMember was loaded for. It is compared by reference, so an equal
     * but distinct string triggers a reload.
     */
    private transient String creatorMemberId__resolvedKey;

    private transient String creatorUserId__resolvedKey;

    private transient MessageFeedDao myDao;

    public MessageFeed(String id, String type, String conversationTitle, String renderedText, String cachedLanguage, String creatorMemberId, String creatorUserId) {
        this.id = id;
        this.type = type;
        this.conversationTitle = conversationTitle;
        this.renderedText = renderedText;
        this.cachedLanguage = cachedLanguage;
        this.creatorMemberId = creatorMemberId;
        this.creatorUserId = creatorUserId;
    }

    public MessageFeed() {
    }

    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        myDao = daoSession != null ? daoSession.getMessageFeedDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getRenderedText() {
        return renderedText;
    }

    public void setRenderedText(String renderedText) {
        this.renderedText = renderedText;
    }

    public String getLanguage() {
        return cachedLanguage;
    }

    public void setLanguage(String language) {
        this.cachedLanguage = language;
    }

    public String getCreatorMemberId() {
        return creatorMemberId;
    }

    public void setCreatorMemberId(String creatorMemberId) {
        this.creatorMemberId = creatorMemberId;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public Message2 getCreatorMember() {
        String __key = this.creatorMemberId;
        // Reloads when nothing was resolved yet or when the key object has changed. A null key
        // resolves again on every call.
        if (creatorMemberId__resolvedKey == null || creatorMemberId__resolvedKey != __key) {
            final DaoSession daoSession = this.session;
            if (daoSession == null) {
                // Relations can only be loaded on an entity that is attached to a session.
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            // The lookup runs outside the lock. Only the entity and its key are swapped together
            // under it.
            Message2 creatorMemberNew = targetDao.load(__key);
            synchronized (this) {
                creatorMember = creatorMemberNew;
                creatorMemberId__resolvedKey = __key;
            }
        }
        return creatorMember;
    }

    public void update() {
        // Persisting needs attach() first. A detached entity throws rather than skipping the
        // write.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Return the rendered text in the current default locale. Also persists the result to the DB if allowed.
     * When rendering the text, it is important to be aware that the current default locale may have changed
     * from when this text was rendered last, so we must update the text based on user locale.
     *
     * @param context       a Context used to look up human-readable strings
     * @param updateFeed    whether the DB should be updated with the rendered text
     * @return The message feed string in the current locale
     */
    public String getText(Context context, boolean updateFeed) {
        String curLanguage = Locale.getDefault().getLanguage();
        // The fast path applies only to non-empty text in the current language. Anything else goes
        // through loading and buildText.
        if (TextUtils.equals(cachedLanguage, curLanguage) && !TextUtils.isEmpty(renderedText)) {
            return renderedText;
        }

        // 1. First get all the data we need to render the text
        List<User> feedAffectedUsers = loadAffectedUsers(context);
        User feedCreatorUser = getCreatorUser();

        // 2. Build the text
        return buildText(context, feedCreatorUser, feedAffectedUsers, updateFeed);
    }

    /**
     * Builds the text.
     *
     * @param context               a Context used to look up human-readable strings
     * @param feedCreatorUser       the user that created the feed, needed for title changes
     * @param feedAffectedUsers     the affected users, needed for added and removed members
     * @param updateFeed            whether the DB should be updated with the rendered text
     * @return The message feed string in the current locale
     */
    public String buildText(Context context, User feedCreatorUser, List<User> feedAffectedUsers, boolean updateFeed) {
        final String curLanguage = Locale.getDefault().getLanguage();
        // When the language matches, non-empty stored text is returned as is. Empty or null text is
        // rendered again.
        if (TextUtils.equals(cachedLanguage, curLanguage) && !TextUtils.isEmpty(renderedText)) {
            return renderedText;
        }
        // The language is recorded before rendering, so a failed case below still counts as
        // rendered for this language.
        cachedLanguage = curLanguage;

        // Update rendered text based on what kind of message feed it is
        renderedText = "";
        // A null type throws NullPointerException here, since switching on a String dereferences
        // it.
        switch (type) {
            case "MemberAdded":
                if (feedAffectedUsers != null && !feedAffectedUsers.isEmpty()) {
                    // If the current user is among those added to a team chat, use the dedicated string
                    if (session != null && "TeamChat".equals(getCreatorMember().getConversation().getConversationType())
                            && feedAffectedUsers.contains(SessionManager.getInstance().getCurrentUser())) {
                        renderedText = context.getString(R.string.feed_message_add_current_member_team_chat,
                                SessionManager.getInstance().getCurrentUser().getDisplayName());
                    } else {
                        renderedText = context.getString(R.string.feed_message_add_member,
                                DateHelper.joinList(feedAffectedUsers, true, context));
                    }
                } else {
                    Logger.fail("There were no feedAffectedUserIds. One was expected.", 2);
                }
                break;
            case "MemberRemoved":
                if (feedAffectedUsers != null && !feedAffectedUsers.isEmpty()) {
                    renderedText = context.getString(R.string.feed_message_remove_member,
                            DateHelper.joinList(feedAffectedUsers, true, context));
                } else {
                    Logger.fail("There were no feedAffectedUserIds. One was expected.", 2);
                }
                break;
            case "ConversationTitleChange":
                if (feedCreatorUser != null) {
                    renderedText = context.getString(R.string.feed_message_conversation_title_change,
                            feedCreatorUser.getDisplayName(), conversationTitle);
                } else {
                    Logger.fail("There were no feedCreatorUser. One was expected.", 2);
                }
                break;
            default:
                Logger.fail("Invalid or unhandled message feed type", 2);
        }
        // Writes both the new text and its language. Throws if the entity is detached.
        if (updateFeed) {
            update();
        }
        return renderedText;
    }

    /**
     * Returns the affected users for this feed, sorted with the User comparator for the given
     * context. Join rows whose user cannot be loaded are reported and skipped, and no rows give an
     * empty list. Needs an attached session.
     */
    public List<User> loadAffectedUsers(Context context) {
        List<MessageFeedToAffectedUser> affectedUserIds = session.getMessageFeedToAffectedUserDao()
                .queryBuilder()
                .where(MessageFeedToAffectedUserDao.Properties.MessageFeedId.eq(id))
                .list();

        List<User> feedAffectedUsers = new ArrayList<>();
        for (MessageFeedToAffectedUser messageFeedToAffectedUser : affectedUserIds) {
            User user = messageFeedToAffectedUser.getUser();
            Logger.assertNotNull("messageFeedToAffectedUser " + messageFeedToAffectedUser.getId() + " has a null user", user, 1);
            if (user != null) {
                feedAffectedUsers.add(user);
            }
        }

        Collections.sort(feedAffectedUsers, User.getComparator(context));

        return feedAffectedUsers;
    }

    /**
     * Builds a detached feed with no rendered text or language, so the first getText renders it.
     * The creator user id comes from feedCreatorId, and the member id is supplied separately.
     */
    public static MessageFeed fromResponse(MessageFeedResponse response, String creatorMemberId) {
        // Verify that feedCreatorId is a userId, not a memberId
        Logger.assertFalse("feedCreatorId should not be a memberId", Member.isMemberId(response.feedCreatorId), 1);

        return new MessageFeed(
                response.id,
                response.getMessageFeedType(),
                response.newConversationTitle,
                null,
                null,
                creatorMemberId,
                response.feedCreatorId
        );
    }

    /**
     * Same caching rule as getCreatorMember: it reloads when the key reference changes and throws
     * when the entity is detached.
     */
    public User getCreatorUser() {
        String __key = this.creatorUserId;
        if (creatorUserId__resolvedKey == null || creatorUserId__resolvedKey != __key) {
            final DaoSession daoSession = this.session;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User creatorUserNew = targetDao.load(__key);
            synchronized (this) {
                creatorUser = creatorUserNew;
                creatorUserId__resolvedKey = __key;
            }
        }
        return creatorUser;
    }
}
