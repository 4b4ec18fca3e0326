/*
 * Shows a conversation's messages with the newest at index 0, using three row kinds: the user's
 * own messages, other people's messages and feed comments. Under a message it marks which members
 * have seen it. memberPositions ties each member to the row of the newest user comment they have
 * read, found from their last read time by walking from an older row towards newer ones.
 * addMessage, setMessages, updateMessage and updateSeenMember keep these positions in step with
 * the rows and refresh the affected ones. Tapping a message selects it and expands its seen text,
 * long-pressing copies its text, and picture attachments load through Glide at a size that keeps
 * their aspect ratio.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ols.microsoft.com.messaging.adapter.MessageListAdapter;
import ols.microsoft.com.messaging.viewholder.MessageViewHolder;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.MessageAttachment;
import microsoft.com.shiftr.model.MessageFeed;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;

public class MessageAdapter extends MessageListAdapter<MessageViewHolder, Message2> {

    private final String privateSeenText;

    /**
     * Shown under a sent message that no member has read yet.
     */
    private final String sentReadText;

    private final float readExceptPercentage;

    /**
     * A larger value is an older row. A member with no known position stays in the map with a null
     * value, so setMessages can still find them and search again.
     */
    private HashMap<ConversationToUser, Integer> memberPositions;

    /**
     * When true, rows with readers show privateSeenText instead of member names.
     */
    private boolean showPrivateSeen;

    private LinkClickListener linkClickListener;

    /**
     * At most one message is selected. Its row shows the selected state and also lists members who
     * have read past it.
     */
    private Message2 selectedMessage;

    /**
     * -1 means there is no marker. Otherwise it holds the row of a sent message that nobody has
     * read, set while that row's seen text is bound.
     */
    private int unreadMarkerIndex = -1;

    /**
     * Must be set before a failed message is tapped, since the resend click calls it directly.
     */
    private MessageActionListener messageActionListener;

    private int greyTextColor;
    private int darkRedColor;

    public MessageAdapter(Context context, boolean showPrivateSeen, List<Message2> messages, List<ConversationToUser> members) {
        super(context, messages);

        privateSeenText = context.getString(R.string.private_user_seen_string);
        sentReadText = context.getString(R.string.sent_read_string);

        // getValue with resolveRefs set to true follows resource references before the float is
        // read from the TypedValue.
        TypedValue value = new TypedValue();
        context.getResources().getValue(R.dimen.user_read_except_percentage, value, true);
        readExceptPercentage = value.getFloat();

        this.showPrivateSeen = showPrivateSeen;
        memberPositions = new HashMap<>();
        // The search starts at the oldest row. Each later member's search begins at the row
        // returned for the member before it, so only the rows from there towards index 0 are
        // walked. A null result, for the current user, non-editable members or members with no
        // read time, leaves the start unchanged.
        int startingPosition = messages.size() - 1;
        for (ConversationToUser member : members) {
            Integer memberPosition = computeMemberPosition(member, startingPosition);
            if (memberPosition != null) {
                startingPosition = memberPosition;
            }
        }

        // Both colors are resolved once here and reused on every bind.
        greyTextColor = ContextCompat.getColor(context, R.color.secondary_grey_text);
        darkRedColor = ContextCompat.getColor(context, R.color.status_dark_red);
    }

    @Override
    public MessageViewHolder createMyMessageViewHolder(View myMessageView) {
        return new MyMessageViewHolder(getContext(), myMessageView);
    }

    @Override
    public MessageViewHolder createOtherMessageViewHolder(View otherMessageView) {
        return new OtherMessageViewHolder(getContext(), otherMessageView);
    }

    @Override
    public MessageViewHolder createFeedCommentViewHolder(View feedCommentView) {
        return new FeedCommentViewHolder(getContext(), feedCommentView);
    }

    @Override
    protected int getMyMessageLayout() {
        return R.layout.view_holder_my_message;
    }

    @Override
    protected int getOtherMessageLayout() {
        return R.layout.view_holder_other_message;
    }

    @Override
    protected int getFeedCommentLayout() {
        return R.layout.view_holder_feed_comment;
    }

    @Override
    public void setMessages(List<Message2> messages) {
        super.setMessages(messages);

        // For members that have no position yet
        HashSet<ConversationToUser> memberIds = new HashSet<>(memberPositions.keySet());
        // Looping over a copy of the keys lets updateSeenMember replace entries in memberPositions
        // without a ConcurrentModificationException. Each member with no position is searched
        // again from the oldest row of the new list.
        for (ConversationToUser member : memberIds) {
            if (memberPositions.get(member) == null) {
                updateSeenMember(member);
            }
        }
    }

    @Override
    public void addMessage(Message2 message) {
        super.addMessage(message);

        // This is a copy for the same reason as in setMessages, since setMemberPosition removes
        // and adds keys.
        HashSet<ConversationToUser> members = new HashSet<>(memberPositions.keySet());
        for (ConversationToUser member : members) {
            // The writer is placed at row 0. Everyone else moves one row older so they still point
            // at the same message, for example from 2 to 3, and a null position stays null.
            if (TextUtils.equals(message.getCreatorId(), member.getUserId())) {
                // The member wrote the new message
                setMemberPosition(member, 0);
            } else {

                Integer memberIndex = memberPositions.get(member);
                if (memberIndex != null) {
                    // Shift the member's last read position past the new message
                    setMemberPosition(member, memberIndex + 1);
                }
            }
        }

        // Increment index of unread position
        if (unreadMarkerIndex >= 0) {
            // Moving it one row older keeps it on the same message after the new row is added.
            unreadMarkerIndex++;
        }
    }

    /**
     * Accepts null, which keeps the member as a key with no position.
     */
    private void setMemberPosition(ConversationToUser member, Integer index) {
        if (memberPositions.containsKey(member)) {
            memberPositions.remove(member);
        }
        memberPositions.put(member, index);
    }

    @Override
    public void updateMessage(Message2 message) {
        // Each member with a position is searched again from that row towards newer rows. When the
        // position moves to a newer row, the old row is refreshed too so its seen text goes away,
        // and the new row is always refreshed.
        super.updateMessage(message);

        HashSet<ConversationToUser> members = new HashSet<>(memberPositions.keySet());
        for (ConversationToUser member : members) {
            Integer memberIndex = memberPositions.get(member);
            if (memberIndex != null) {
                Integer newIndex = computeMemberPosition(member, memberIndex);
                if (newIndex != null) {
                    if (memberIndex > newIndex) {
                        notifyItemChanged(memberIndex);
                    }

                    notifyItemChanged(newIndex);
                }
            }
        }
    }

    public void updateSeenMembers(List<ConversationToUser> members) {
        for (ConversationToUser member : members) {
            updateSeenMember(member);
        }
    }

    /**
     * A null member is only logged. An editable member is searched again from their previous row,
     * and the old and new rows are refreshed so the seen text moves. For the current user the
     * search returns null and the map is unchanged.
     */
    public void updateSeenMember(ConversationToUser member) {
        if (member != null) {
            if (member.isEditable()) {
                Integer prevMemberPosition = memberPositions.get(member);

                // Example: with 5 rows and no previous position, the search starts at row 4, the
                // oldest.
                int startingPosition = prevMemberPosition == null ? items.size() - 1 : prevMemberPosition;
                Integer newMemberPosition = computeMemberPosition(member, startingPosition);

                // Any seen update drops an unread marker above row 0 and refreshes that row.
                if (unreadMarkerIndex > 0) {
                    // Remove unread marker
                    notifyItemChanged(unreadMarkerIndex);
                    unreadMarkerIndex = -1;
                }

                if (newMemberPosition != null) {
                    notifyItemChanged(newMemberPosition);
                }

                if (prevMemberPosition != null) {
                    notifyItemChanged(prevMemberPosition);
                }
            } else {
                // Remove non editable members
                int removedPosition = memberPositions.remove(member);
                notifyItemChanged(removedPosition);
            }
        } else {
            Logger.log("ConversationToMember should not be null here", 1);
        }
    }

    /**
     * Returns null for non-editable members, for the current user and for members with no last
     * read time; the last case also stores null. For example, rows 0 (10:05), 1 (comment, 10:03)
     * and 2 (comment, 10:01) with a read time of 10:04, starting at 2, return 1. An empty list
     * returns -1 and stores null.
     */
    private Integer computeMemberPosition(ConversationToUser member, int startingPosition) {
        // Only editable members other than the current user get a position. Everyone else gets
        // null and the map is left untouched.
        if (member.isEditable() && !member.isCurrentUser()) {
            // index stays at the start row when the walk passes no user comment, so that row is
            // what gets stored and returned.
            int index = startingPosition;

            // Walk towards newer messages until one was created after the last read date
            Date previousLastReadTime = member.getLastReadTime();

            if (previousLastReadTime != null) {
                // Lower indexes are newer rows, so decrementing walks forward in time. A message
                // created at exactly the read time counts as read, because before is strict.
                while (startingPosition >= 0) {
                    Message2 m = items.get(startingPosition);
                    if (previousLastReadTime.before(m.getCreationTime())) {
                        break;
                    }
                    if (TextUtils.equals(m.getMessageType(), "UserComment")) {
                        // Only user comments count as read positions
                        index = startingPosition;
                    }
                    startingPosition--;
                }

                // messagePosition is the newest row the walk passed. When nothing was passed it is
                // one older than the start row, which equals items.size() only for a start at the
                // oldest row.
                int messagePosition = startingPosition + 1;

                // The result is stored unless the very first message checked, at the oldest row,
                // is already newer than the read time. In that case the member is kept with no
                // position, for setMessages to try again with older messages, and the start index
                // is returned.
                if (messagePosition < items.size()) {
                    setMemberPosition(member, index);
                } else {
                    setMemberPosition(member, null);
                }

                return index;
            } else {
                // Clear the position of members with no last read time
                setMemberPosition(member, null);
            }
        }
        return null;
    }

    public void setMessageActionListener(MessageActionListener messageActionListener) {
        this.messageActionListener = messageActionListener;
    }

    /**
     * Binds the user's own messages. The message level picks the status text, its color and what a
     * tap does, and each branch sets or clears the click listeners because holders are reused for
     * other messages.
     */
    protected class MyMessageViewHolder extends MessageViewHolder<Message2> {

        private View messageHolder;
        private TextView messageText;
        private TextView messageTime;
        private ImageView attachmentPreview;
        private TextView seenText;

        public MyMessageViewHolder(Context context, View itemView) {
            super(context, itemView);
            messageHolder = itemView.findViewById(R.id.message_holder);
            messageText = (TextView) itemView.findViewById(R.id.message_text);
            messageTime = (TextView) itemView.findViewById(R.id.message_time);
            attachmentPreview = (ImageView) itemView.findViewById(R.id.message_attachment_preview);
            seenText = (TextView) itemView.findViewById(R.id.user_seen);
        }

        @Override
        public void bind(final Message2 message) {
            final Context context = getContext();
            int colorId = greyTextColor;
            int stringId;
            // Hidden first because only the sent branch may show it again.
            seenText.setVisibility(View.GONE);
            // Level 1 shows the sending text with no tap action. Level 2 shows the failed text in
            // dark red and resends on tap. Level 3 shows the time, with selection and seen text.
            // Any other value is logged and shows the time with no tap action.
            switch (message.getLevel()) {
                case 1:
                    // Disable clicking
                    itemView.setOnClickListener(null);
                    messageHolder.setOnClickListener(null);
                    stringId = R.string.message_state_sending;
                    break;
                case 2:
                    stringId = R.string.message_state_failed;
                    View.OnClickListener statusListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            messageActionListener.onResend(message);
                        }
                    };
                    itemView.setOnClickListener(statusListener);
                    messageHolder.setOnClickListener(statusListener);
                    colorId = darkRedColor;
                    break;
                case 3:
                    itemView.setOnClickListener(createMessageClickListener(message));
                    messageHolder.setOnClickListener(createMessageClickListener(message));

                    bindSeenText(message, seenText);
                    stringId = 0;
                    break;
                default:
                    itemView.setOnClickListener(null);
                    messageHolder.setOnClickListener(null);
                    Logger.log("Invalid message state", 1);
                    stringId = 0;
                    break;
            }

            // Toggle selected state
            messageHolder.setSelected(message.equals(selectedMessage));

            String messageTextString = message.getText();
            messageText.setText(messageTextString);
            messageText.setVisibility(TextUtils.isEmpty(messageTextString) ? View.GONE : View.VISIBLE);
            // A stringId of 0 means there is no status string, so the formatted date is shown. For
            // example, a failed message shows the failed string in red, and a sent one shows its
            // date in grey.
            messageTime.setText(stringId == 0 ? message.getFormattedDate(context) : context.getString(stringId));
            messageTime.setTextColor(colorId);

            itemView.setTag(message.getId());

            bindAttachment(message, attachmentPreview, this);

            // copyMessageText returns true, which marks the long press as handled so it is not
            // also taken as a click.
            messageHolder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return copyMessageText(context, message);
                }
            });
        }
    }

    /**
     * Binds other people's messages: sender picture and name, text, time, attachment and seen
     * text, with the same tap-to-select and long-press copy as the user's own messages.
     */
    protected class OtherMessageViewHolder extends MessageViewHolder<Message2> {

        private View messageHolder;
        private TextView commenterName;
        private TextView messageText;
        private TextView messageTime;
        private ImageView attachmentPreview;
        private ContactPictureView contactPicture;
        private TextView seenText;

        public OtherMessageViewHolder(Context context, View itemView) {
            super(context, itemView);
            contactPicture = (ContactPictureView) itemView.findViewById(R.id.message_contact_picture);
            contactPicture.setDisableBadge(true);
            messageHolder = itemView.findViewById(R.id.message_holder);
            commenterName = (TextView) itemView.findViewById(R.id.message_commenter);
            messageText = (TextView) itemView.findViewById(R.id.message_text);
            messageTime = (TextView) itemView.findViewById(R.id.message_time);
            attachmentPreview = (ImageView) itemView.findViewById(R.id.message_attachment_preview);
            seenText = (TextView) itemView.findViewById(R.id.user_seen);
        }

        @Override
        public void bind(final Message2 message) {
            final Context context = getContext();

            final User user = message.getUser();
            contactPicture.setImageLoader(ImageLoaders.getDefault());
            contactPicture.setData(user);

            // Tapping the picture logs an analytics event and posts a LaunchMemberProfile event
            // with the sender's member on the default EventBus. Opening the profile is left to its
            // subscribers.
            contactPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.getInstance().logEvent("ClickMessageParticipantPhoto");
                    EventBus.getDefault().post(new UIEvent.LaunchMemberProfile(user.getMember()));
                }
            });
            commenterName.setText(message.getSenderName(context));

            String messageTextString = message.getText();

            messageText.setText(messageTextString);
            messageText.setVisibility(TextUtils.isEmpty(messageTextString) ? View.GONE : View.VISIBLE);

            messageTime.setText(message.getFormattedDate(context));

            itemView.setTag(message.getId());

            bindAttachment(message, attachmentPreview, this);

            bindSeenText(message, seenText);

            messageHolder.setSelected(message.equals(selectedMessage));

            itemView.setOnClickListener(createMessageClickListener(message));
            messageHolder.setOnClickListener(createMessageClickListener(message));

            messageHolder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return copyMessageText(context, message);
                }
            });
        }
    }

    /**
     * Binds feed comments as plain text rows with no tap, long press, attachment or seen text.
     */
    protected class FeedCommentViewHolder extends MessageViewHolder<Message2> {

        private TextView commentText;

        public FeedCommentViewHolder(Context context, View itemView) {
            super(context, itemView);
            commentText = (TextView) itemView.findViewById(R.id.feed_comment_text);
        }

        @Override
        public void bind(Message2 message) {
            Context context = getContext();
            itemView.setTag(message.getId());

            // Show header message format
            MessageFeed feedMessage = message.getMessageFeed();
            // A feed message shows its own formatted text and hides the whole row when that text
            // is empty. Otherwise the message text is shown. Visibility is set on every path
            // because a reused row may have been hidden before.
            if (feedMessage != null) {
                String messageText = feedMessage.getText(context, true);
                if (TextUtils.isEmpty(messageText)) {
                    itemView.setVisibility(View.GONE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                    commentText.setText(messageText);
                }
            } else {
                itemView.setVisibility(View.VISIBLE);
                commentText.setText(message.getText());
            }
        }
    }

    /**
     * The same text serves as both the clip label and its content, and a toast confirms the copy.
     */
    private boolean copyMessageText(Context context, Message2 message) {
        Analytics.getInstance().logEvent("LongPressChatMessage");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(message.getText(), message.getText());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(context, context.getString(R.string.copied_text), Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Tapping the selected message clears the selection, and tapping another message moves the
     * selection there. Both the old and new rows are refreshed so only one row shows as selected
     * with expanded seen text. Rows are looked up with indexOf at tap time, so the positions
     * reflect changes made since binding.
     */
    private View.OnClickListener createMessageClickListener(final Message2 message) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (message.equals(selectedMessage)) {
                    selectedMessage = null;
                    notifyItemChanged(items.indexOf(message));
                } else {
                    if (selectedMessage != null) {
                        notifyItemChanged(items.indexOf(selectedMessage));
                    }
                    selectedMessage = message;
                    notifyItemChanged(items.indexOf(message));
                }
            }
        };
    }

    /**
     * Only the first attachment is checked, and only the Picture type shows a preview. Every other
     * case hides the preview so a reused row shows no old image.
     */
    private void bindAttachment(final Message2 message, final ImageView attachmentPreview, RecyclerView.ViewHolder viewHolder) {
        boolean haveAttachment = false;
        List<MessageAttachment> messageAttachments = message.getAttachments();
        if (messageAttachments != null && !messageAttachments.isEmpty()) {
            final MessageAttachment attachment = messageAttachments.get(0);
            if (TextUtils.equals(attachment.getType(), "Picture")) {
                haveAttachment = true;

                // Change view to have aspect ratio
                Integer imageHeight = attachment.getHeight();
                Integer imageWidth = attachment.getWidth();

                // The longer side is set to the preview size and the shorter side scales with it.
                // For example, with a preview size of 200, a 400-wide by 300-high image becomes
                // 200 by 150. Square images, and images without dimensions, use the preview size
                // for both sides.
                if (imageHeight != null && imageWidth != null && imageHeight > 0 && imageWidth > 0) {
                    // Casting to int drops the fraction. With a preview size of 200, an image 333
                    // wide and 1000 high gives a scale of 0.2 and a width of 66.
                    int previewSize = getContext().getResources().getDimensionPixelSize(R.dimen.message_image_preview_max_height_width);

                    ViewGroup.LayoutParams params = attachmentPreview.getLayoutParams();
                    if (imageHeight > imageWidth) {
                        float scale = (float) previewSize / imageHeight;
                        params.height = previewSize;
                        params.width = (int) (scale * imageWidth);
                    } else if (imageHeight < imageWidth) {
                        float scale = (float) previewSize / imageWidth;
                        params.height = (int) (scale * imageHeight);
                        params.width = previewSize;
                    } else {
                        params.height = previewSize;
                        params.width = previewSize;
                    }

                    attachmentPreview.setLayoutParams(params);
                } else {
                    int previewSize = getContext().getResources().getDimensionPixelSize(R.dimen.message_image_preview_max_height_width);
                    ViewGroup.LayoutParams params = attachmentPreview.getLayoutParams();
                    params.height = previewSize;
                    params.width = previewSize;
                    attachmentPreview.setLayoutParams(params);
                }

                // The thumbnail URL is used in place of the picture URL whenever it is non-empty.
                String imageUrl = attachment.getPictureUrl();
                String thumbnailUrl = attachment.getThumbnailUrl();
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    imageUrl = thumbnailUrl;
                }

                String glideLoadObject;
                String glideSignatureObject;

                // With a URL, Glide loads it joined with the session access token through
                // DateHelper.joinPath; without one, it is given the attachment name. The signature
                // uses the URL without the token, or the name.
                if (!TextUtils.isEmpty(imageUrl)) {
                    glideLoadObject = DateHelper.joinPath(imageUrl, SessionManager.getInstance().getAccessToken(true));
                } else {
                    glideLoadObject = attachment.getName();
                }

                if (TextUtils.isEmpty(imageUrl)) {
                    glideSignatureObject = attachment.getName();
                } else {
                    glideSignatureObject = imageUrl;
                }

                Glide.with(getContext()).load(glideLoadObject).dontAnimate()
                        .signature(new com.bumptech.glide.signature.StringSignature(glideSignatureObject)).into(attachmentPreview);
                attachmentPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap passes the formatted picture URL to linkClickListener, which must
                        // be set before then.
                        linkClickListener.onUrlClick(attachment.getFormattedPictureUrl());
                    }
                });
                attachmentPreview.setVisibility(View.VISIBLE);
            }
        }

        if (!haveAttachment) {
            attachmentPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Members whose position is this row are listed first. When the message is selected, members
     * at newer rows, who have read past it, follow. Text shows only for the selected row or row 0.
     * Example: with A at row 2 and B at row 0, selecting row 2 lists A then B, an unselected row 2
     * shows nothing, and row 0 lists only B.
     */
    private void bindSeenText(Message2 message, TextView seenText) {
        Context context = getContext();
        int position = items.indexOf(message);
        boolean messageSelected = message.equals(selectedMessage);

        List<ConversationToUser> readMembers = new ArrayList<>();
        List<ConversationToUser> readExceptThoseMembers = new ArrayList<>();
        for (ConversationToUser member : new HashSet<ConversationToUser>(memberPositions.keySet())) {
            Integer memberPosition = memberPositions.get(member);
            if (memberPosition != null) {
                // memberPosition is an Integer compared with == against an int, so it is unboxed
                // and compared by value.
                if (memberPosition == position) {
                    // This member's last read message is here
                    readMembers.add(member);
                } else if (messageSelected && memberPosition <= position) {
                    // This member has read past this message
                    readExceptThoseMembers.add(member);
                }
            }
        }

        readMembers.addAll(readExceptThoseMembers);

        if (messageSelected || position == 0) {
            if (readMembers.isEmpty()) {
                // Nobody has read up to here, show "sent" for sent messages
                if (message.getLevel() == 3) {

                    // Set message position where we should start showing message read.
                    unreadMarkerIndex = position;

                    seenText.setVisibility(View.VISIBLE);
                    seenText.setText(sentReadText);
                } else {
                    seenText.setVisibility(View.GONE);
                }
            } else {
                seenText.setVisibility(View.VISIBLE);

                if (showPrivateSeen) {
                    seenText.setText(privateSeenText);
                } else {
                    seenText.setText(buildSeenText(context, readMembers));
                }

                // The text is one line when the row is not selected, and may wrap to show every
                // name when it is.
                seenText.setSingleLine(!messageSelected);
            }
        } else {
            seenText.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the member names with DateHelper.joinList and places them into the seen string
     * resource.
     */
    private String buildSeenText(Context context, List<ConversationToUser> readMembers) {
        String seen;

        List<ConversationToUser> seenNames = readMembers;

        String namesString = DateHelper.joinList(seenNames, false, context);

        seen = context.getString(R.string.user_seen_string, namesString);

        return seen;
    }

    public void setLinkClickListener(LinkClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }

    /**
     * Receives the picture URL when an attachment preview is tapped.
     */
    public interface LinkClickListener {
        void onUrlClick(String url);
    }

    /**
     * Receives a failed message when its row is tapped, so it can be sent again.
     */
    public interface MessageActionListener {
        void onResend(Message2 message);
    }

    /**
     * Orders members by last read time, oldest first; members without one come first.
     */
    public static Comparator<ConversationToUser> memberDateComparator() {
        // This is a raw Comparator, so compare casts each argument, and anything other than
        // ConversationToUser throws ClassCastException. A null member sorts like a member with no
        // read time.
        return new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareConversations((ConversationToUser) lhs, (ConversationToUser) rhs);
            }

            public int compareConversations(ConversationToUser lhs, ConversationToUser rhs) {
                Date lhsTime = lhs == null ? null : lhs.getLastReadTime();
                Date rhsTime = rhs == null ? null : rhs.getLastReadTime();

                if (lhsTime == null && rhsTime == null) {
                    return 0;
                } else if (lhsTime == null) {
                    return -1;
                } else if (rhsTime == null) {
                    return 1;
                } else {
                    // Checking the sign of the long difference avoids casting it to int. Example:
                    // lhs at 10:00 and rhs at 10:05 give 300000 ms, so -1 puts lhs first.
                    long result = rhsTime.getTime() - lhsTime.getTime();
                    if (result == 0) {
                        return 0;
                    } else if (result <= 0) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        };
    }
}
