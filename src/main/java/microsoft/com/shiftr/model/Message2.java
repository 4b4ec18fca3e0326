/*
 * Represents a stored chat message and exposes it to the chat UI through ChatMessage: text, date,
 * sender name, whether it is the user's own message and whether it is a system message.
 * fromResponse maps a server message and decides ownership by comparing the creator id with the
 * caller's own user id. After setDaoSession, the conversation, the message feed and the creator
 * user are loaded on first access and cached with the key they came from. Attachments are loaded
 * once and kept.
 */
package microsoft.com.shiftr.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.chat.model.ChatMessage;
import ols.microsoft.com.shiftr.network.model.response.MessageResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.sharedhelperutils.logging.Logger;

import org.greenrobot.greendao.DaoException;

public class Message2 implements ChatMessage {

    private String id;
    private String tenantId;
    private String text;
    private Date creationTime;
    private Boolean creator;
    private Integer level;
    private String messageType;
    private String creatorId;
    private String conversationId;
    private String teamId;
    private String messageFeedId;

    private transient MessageDao messageDao;
    private transient DaoSession daoSession;

    /**
     * Each cached key pairs with the relation field that follows it, and the related object is
     * reloaded when its key no longer matches.
     */
    private transient String cachedConversationId;
    private Conversation conversation;
    private transient String cachedFeedId;
    private MessageFeed messageFeed;
    private transient String cachedCreatorId;
    private List<MessageAttachment> attachments;
    private User user;

    public Message2() {
    }

    public Message2(String id, String tenantId, String text, Date creationTime, Boolean creator, Integer level, String messageType, String creatorId, String conversationId, String teamId, String messageFeedId) {
        this.id = id;
        this.tenantId = tenantId;
        this.text = text;
        this.creationTime = creationTime;
        this.creator = creator;
        this.level = level;
        this.messageType = messageType;
        this.creatorId = creatorId;
        this.conversationId = conversationId;
        this.teamId = teamId;
        this.messageFeedId = messageFeedId;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.messageDao = this.daoSession != null ? this.daoSession.getMessageDao() : null;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Boolean isCreator() {
        return creator;
    }

    public void setCreator(Boolean creator) {
        this.creator = creator;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getMessageFeedId() {
        return messageFeedId;
    }

    public void setMessageFeedId(String messageFeedId) {
        this.messageFeedId = messageFeedId;
    }

    /** To-one relationship, resolved on first access. */
    public Conversation getConversation() {
        String __key = this.conversationId;
        // Reference comparison: a conversationId set to an equal but distinct String causes a
        // reload, and a null conversationId reloads on every call.
        if (cachedConversationId == null || cachedConversationId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ConversationDao targetDao = daoSession.getConversationDao();
            Conversation conversationNew = targetDao.load(__key);
            synchronized (this) {
                conversation = conversationNew;
                cachedConversationId = __key;
            }
        }
        return conversation;
    }

    /** To-one relationship, resolved on first access. */
    public MessageFeed getMessageFeed() {
        String __key = this.messageFeedId;
        if (cachedFeedId == null || cachedFeedId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageFeedDao targetDao = daoSession.getMessageFeedDao();
            MessageFeed messageFeedNew = targetDao.load(__key);
            synchronized (this) {
                messageFeed = messageFeedNew;
                cachedFeedId = __key;
            }
        }
        return messageFeed;
    }

    /**
     * To-many relationship, resolved on first access.
     */
    public List<MessageAttachment> getAttachments() {
        // Loads only while attachments is null. Afterwards the same list is returned, even if id
        // changes or attachments are stored later.
        if (attachments == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageAttachmentDao targetDao = daoSession.getMessageAttachmentDao();
            List<MessageAttachment> attachmentsNew = targetDao.queryByMessageId(id);
            // The second null check keeps a list that another thread set during this query, so all
            // callers end up with the same list instance.
            synchronized (this) {
                if(attachments == null) {
                    attachments = attachmentsNew;
                }
            }
        }
        return attachments;
    }

    @Override
    public String getMessageText() {
        return getText();
    }

    @Override
    public String getSenderName(Context context) {
        // Starts as an empty string so a message with no stored creator still returns a name; that
        // case is also reported through Logger.fail. getUser throws DaoException if the message is
        // detached.
        String userName = "";
        User user = getUser();
        if (user != null) {
            userName = user.getName(context);
        } else {
            Logger.fail("User should not be null here", 1);
        }
        return userName;
    }

    @Override
    public Date getMessageDate() {
        return getCreationTime();
    }

    @Override
    public String getFormattedDate(Context context) {
        return DateHelper.formatRelativeDate(context, getMessageDate(), false);
    }

    /**
     * creator is unboxed here, so a message built with a null creator throws NullPointerException.
     * fromResponse always sets it.
     */
    @Override
    public boolean isOwnMessage() {
        return creator;
    }

    /**
     * Matches on id against either a Message2 or a MessageResponse, so a fetched response can be
     * found in a list of stored messages. hashCode uses the same id for Message2 instances.
     */
    @Override
    public boolean equals(Object o) {
        String otherId = null;
        if (o instanceof Message2) {
            otherId = ((Message2) o).id;
        } else if (o instanceof MessageResponse) {
            otherId = ((MessageResponse) o).id;
        }
        return TextUtils.equals(id, otherId);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean isSystemMessage() {
        return TextUtils.equals(getMessageType(), "SystemFeed");
    }

    /**
     * Converts in list order, using the same ownUserId for each message. A null list throws
     * NullPointerException.
     */
    public static List<Message2> fromResponses(String ownUserId, List<MessageResponse> messages) {
        List<Message2> convertedMessages = new ArrayList<>();
        for (MessageResponse messageResponse : messages) {
            convertedMessages.add(Message2.fromResponse(ownUserId, messageResponse));
        }
        return convertedMessages;
    }

    /**
     * creator becomes true only when ownUserId equals creatorId, and two nulls count as equal.
     * level is fixed at 3. messageFeedId is the nested feed's id, or null when the response has no
     * feed. Example: ownUserId u1 with creatorId u1 gives an own message; creatorId u2 does not.
     */
    public static Message2 fromResponse(String ownUserId, MessageResponse messageResponse) {
        Logger.check("creatorId should not be MemberId", Member.isMemberId(messageResponse.creatorId), 1);
        return new Message2(messageResponse.id,
                messageResponse.tenantId,
                messageResponse.text,
                messageResponse.creationTime,
                TextUtils.equals(ownUserId, messageResponse.creatorId),
                3,
                messageResponse.getMessageType(),
                messageResponse.creatorId,
                messageResponse.conversationId,
                messageResponse.teamId,
                messageResponse.messageFeed != null ? messageResponse.messageFeed.id : null);
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        // Loads the sender from the user table by creatorId, using cachedCreatorId with the same
        // reference check as the other to-one loaders.
        String __key = this.creatorId;
        if (cachedCreatorId == null || cachedCreatorId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
                cachedCreatorId = __key;
            }
        }
        return user;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }
}
