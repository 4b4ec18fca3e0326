/*
 * Holds one message attachment as the server's reply gives it; the fields are public and read
 * directly, and only the type has a getter.
 */
package ols.microsoft.com.shiftr.network.model.response;

/**
 * A picture attached to a message.
 */
public class MessageAttachmentResponse {
    public String id;
    public String messageAttachmentType;
    public String pictureUrl;
    public String thumbnailUrl;
    public String foreignObjectId;
    public Integer width;
    public Integer height;
    public Integer index;

    public String getMessageAttachmentType() {
        return messageAttachmentType;
    }
}
