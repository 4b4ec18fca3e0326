/*
 * Holds one attachment of a chat message, keyed to its message and conversation, and converts
 * server attachment responses into entities. Message2.getAttachments loads these through the
 * attachment DAO by message id. Two URL helpers choose what to show: getDisplayUrl returns the
 * picture URL or the name, and getFormattedPictureUrl adds the session access token to the picture
 * URL.
 */
package microsoft.com.shiftr.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.network.model.response.MessageAttachmentResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;

public class MessageAttachment {

    private String id;
    private String pictureUrl;
    private String thumbnailUrl;
    private String type;
    private String foreignObjectId;
    private String name;
    private Integer width;
    private Integer height;
    private Integer index;
    private String messageId;
    private String conversationId;

    private transient MessageAttachmentDao attachmentDao;
    private transient DaoSession daoSession;

    public MessageAttachment() {
    }

    public MessageAttachment(String id, String pictureUrl, String thumbnailUrl, String type, String foreignObjectId, String name, Integer width, Integer height, Integer index, String messageId, String conversationId) {
        this.id = id;
        this.pictureUrl = pictureUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.type = type;
        this.foreignObjectId = foreignObjectId;
        this.name = name;
        this.width = width;
        this.height = height;
        this.index = index;
        this.messageId = messageId;
        this.conversationId = conversationId;
    }

    /**
     * Attaches the entity to a session and caches its attachment DAO; passing null detaches both.
     */
    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.attachmentDao = this.daoSession != null ? this.daoSession.getMessageAttachmentDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getForeignObjectId() {
        return foreignObjectId;
    }

    public void setForeignObjectId(String foreignObjectId) {
        this.foreignObjectId = foreignObjectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Falls back only on null, so an empty pictureUrl is returned as is. Attachments from
     * fromResponse have a null name, so with no picture this returns null.
     */
    public String getDisplayUrl() {
        return pictureUrl != null ? pictureUrl : name;
    }

    /**
     * A null response list gives an empty list rather than failing. Each attachment gets the same
     * messageId and conversationId.
     */
    public static List<MessageAttachment> fromResponses(List<MessageAttachmentResponse> messageAttachmentResponses, String messageId, String conversationId) {
        List<MessageAttachment> attachments = new ArrayList<>();
        if (messageAttachmentResponses != null) {
            for (MessageAttachmentResponse messageAttachmentResponse : messageAttachmentResponses) {
                attachments.add(MessageAttachment.fromResponse(messageAttachmentResponse, messageId, conversationId));
            }
        }
        return attachments;
    }

    /**
     * name is always null and a null index becomes 0, so index is never null for converted
     * attachments; width and height may stay null. The type string comes from the response's
     * getMessageAttachmentType.
     */
    public static MessageAttachment fromResponse(MessageAttachmentResponse messageAttachmentResponse, String messageId, String conversationId) {
        return new MessageAttachment(messageAttachmentResponse.id,
                messageAttachmentResponse.pictureUrl,
                messageAttachmentResponse.thumbnailUrl,
                messageAttachmentResponse.getMessageAttachmentType(),
                messageAttachmentResponse.foreignObjectId,
                null,
                messageAttachmentResponse.width,
                messageAttachmentResponse.height,
                messageAttachmentResponse.index == null ? 0 : messageAttachmentResponse.index, messageId, conversationId);
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Unlike getDisplayUrl, an empty pictureUrl also falls back to name. Otherwise the URL is
     * joined with the access token from SessionManager, fetched on each call. Example: an empty
     * pictureUrl with a null name gives null; a set pictureUrl gives joinPath(pictureUrl, token).
     */
    public String getFormattedPictureUrl() {
        String pictureurl = name;
        if (!TextUtils.isEmpty(this.pictureUrl)) {
            pictureurl = DateHelper.joinPath(this.pictureUrl, SessionManager.getInstance().getAccessToken(true));
        }
        return pictureurl;
    }
}
