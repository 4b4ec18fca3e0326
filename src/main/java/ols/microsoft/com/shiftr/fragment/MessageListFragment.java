/*
 * Shows one conversation's messages in a reverse-ordered list, with a comment box and an
 * attachment preview, and keeps the list current through event-bus handlers. onDataReady looks up
 * the conversation by the id in the fragment arguments, running one full sync and a second lookup
 * if the first lookup finds nothing. showConversation then builds the adapter from the stored
 * messages, asks for older pages when the list is short, and starts an unread sync. The
 * conversation, adapter and loading flag are shared by the scroll listener, the send listener, the
 * menu and the event handlers. The options menu is rebuilt from the muted flag and the
 * conversation type whenever a mute change completes.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.BaseActivity;
import ols.microsoft.com.shiftr.adapter.MessageAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.Message2;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.ConversationActions;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.Logger;
import ols.microsoft.com.shiftr.view.AttachmentPreviewView;
import ols.microsoft.com.shiftr.view.ShiftrCommentEntryView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageListFragment extends ProgressFragment implements Callbacks.GroupChangeCallback {

    /**
     * Bundle key for the layout manager's scroll state in the saved-instance bundle.
     */
    private static final String LIST_STATE_KEY = "listStateKey";
    /**
     * Holds the images that will be sent with the next message; cleared after a send, on removal
     * and on an invalid attachment.
     */
    protected AttachmentPreviewView attachmentPreview;
    /**
     * Read from SessionManager in onCreate; used to find this user's muted flag and to check for
     * unread messages.
     */
    protected String currentUserId;
    protected ShiftrCommentEntryView commentEntryView;
    private ContentLoadingProgressBar progressBar;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Captured in onDataReady and used to build the adapter and the conversation's display name.
     */
    private Context context;
    /**
     * Saved layout-manager state. It is written in onSaveInstanceState(Bundle), read in onActivityCreated(Bundle) and applied once
     * an adapter is attached.
     */
    private Parcelable listState;
    /**
     * Created once, with reverse layout, so position 0 is drawn at the bottom edge of the list;
     * sending scrolls to it.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Mirrors the progress bar's state and stops the scroll listener from starting a second page
     * request while one is pending.
     */
    private boolean loading;
    /**
     * Null until a lookup succeeds; the send button, the menu and most handlers read it.
     */
    private Conversation conversation;
    /**
     * Drives which of the mute and unmute menu items is visible.
     */
    private boolean muted;
    /**
     * True while a syncConversation request is in flight, so only one such request runs at a time.
     */
    private boolean refreshing = false;

    /**
     * The id is stored under "conversationIdKey", the key read by getNotificationId, onDataReady
     * and the deleted-conversation handler.
     */
    public static ProgressFragment newInstance(String conversationId) {
        ProgressFragment fragment = attachArguments(new MessageListFragment());
        fragment.getArguments().putString("conversationIdKey", conversationId);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        currentUserId = SessionManager.getInstance().getCurrentUserId();
        setHasOptionsMenu(true);
    }

    @Override
    public int getNotificationId() {
        // The notification id is the hash of the conversation id string, so any two fragments for
        // the same conversation share one id.
        return getArguments().getString("conversationIdKey").hashCode();
    }

    @Override
    public boolean isNotificationClearable() {
        return true;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        context = getContext();
        final String conversationId = getArguments().getString("conversationIdKey");
        // The progress bar is shown before the lookup and stays up until the messages or an error
        // clear it.
        setLoading(true);

        Logger.logVerbose("MessageListFragment", "Getting conversation with id: " + conversationId);
        dataService.getConversation(conversationId, new Callbacks.SingleCallback() {

            @Override
            public void onResult(final Conversation conv) {
                // Not found locally: a non-forced sync runs, then the lookup is repeated once; a
                // second miss hides the bar and posts UIEvent 92.
                if (conv == null) {
                    Logger.logVerbose("MessageListFragment", "Conversation with id: " + conversationId + " was null. CALLING SYNC");
                    dataService.sync(false, new Callbacks.FinishCallback() {
                        @Override
                        public void onFinished() {
                            Logger.logVerbose("MessageListFragment", "SYNC FINISHED. Trying again to get conversation with id: " + conversationId );
                            dataService.getConversation(conversationId, new Callbacks.SingleCallback() {

                                @Override
                                public void onResult(Conversation conv) {
                                    if (conv == null) {
                                        setLoading(false);
                                        EventBus.getDefault().post(new UIEvent(92, null));
                                    } else {
                                        Logger.logVerbose("MessageListFragment", "Success loading conversation with id: " + conv.getId());
                                        // Loading is not cleared on this path; showConversation's
                                        // message callback clears it when the list holds two or
                                        // more messages.
                                        showConversation(conv);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    Logger.logVerbose("MessageListFragment", "Success loading conversation with id: " + conv.getId());
                    setLoading(false);
                    showConversation(conv);
                }
            }
        });

        //load older messages when scrolled near the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A flagged conversation never triggers a page request from scrolling, matching
                // the check inside loadMoreMessages.
                if (!conversation.getFlagged()) {
                    int first = layoutManager.getItemCount();
                    int last = layoutManager.findLastVisibleItemPosition();
                    // The pre-decrement makes this compare the last visible position with count -
                    // 1. Example: 20 items with position 19 visible triggers a load. A single item
                    // always triggers. With no items, count - 1 and the layout manager's
                    // NO_POSITION are both -1, so that triggers too.
                    if (first == 1 || last == --first) {
                        // Returns without a request while one is pending, so fast scrolling does
                        // not stack page requests.
                        if (loading) {
                            return;
                        }
                        loadMoreMessages();
                    }
                }
            }
        });

        // Takes the activity's current picture URI into the preview, so an image picked before
        // this fragment was ready is attached here.
        attachmentPreview.setAttachment(((BaseActivity) getActivity()).consumeCurrentPictureUri());

        // If the lookup has not answered yet, conversation is still null and the button is marked
        // as having nothing to send.
        updateSendButton();
    }

    private void updateSendButton() {
        // Content counts as sendable when a conversation is loaded and there is either typed text
        // or at least one attachment URI.
        commentEntryView.setHasContentToSend(conversation != null &&
                    (!TextUtils.isEmpty(commentEntryView.getCommentToSend()) ||
                     (attachmentPreview.getAttachmentImageUris() != null && !attachmentPreview.getAttachmentImageUris().isEmpty())));
    }

    /**
     * Called once a conversation is found. It sets the field and title, then loads messages,
     * starts an unread sync, reads the muted flag and rebuilds the menu.
     */
    private void showConversation(Conversation conv) {
        setConversation(conv);

        //grab exist users
        final List<ConversationToUser> members = new ArrayList<>();
        // Members are sorted in a new list, so the list returned by getConversationUsers keeps its
        // own order.
        members.addAll(conv.getConversationUsers());
        Collections.sort(members, MessageAdapter.memberDateComparator());

        //grab the messages
        dataService.getMessages(conv.getId(), new Callbacks.GroupListCallback() {

            @Override
            public void onMessages(final List<Message2> list) {
                // When isAdded() is false, nothing below runs: no adapter is built and loading stays as
                // it was.
                if (isAdded()) {
                    // The adapter gets the private flag, the stored messages and the sorted
                    // members, and is only now attached to the list.
                    adapter = new MessageAdapter(context, conversation.isPrivate(), list, members);
                    adapter.setMessageActionListener(new MessageAdapter.MessageActionListener() {

                        @Override
                        public void onResend(Message2 message) {
                            // A resend replaces the failed row in place with the message the
                            // service returns.
                            dataService.resendMessage(message.getId(), new Callbacks.GroupCallback() {

                                @Override
                                public void onMessage(Message2 message2) {
                                    adapter.updateMessage(message2);
                                    Analytics.getInstance().logEvent("ResendMessage");
                                }
                            });
                        }
                    });
                    adapter.setLinkClickListener(new MessageAdapter.LinkClickListener() {

                        @Override
                        public void onUrlClick(String url) {
                            Bundle bundle = new Bundle();
                            // The clicked link travels in a bundle under "imageUrlKey" with
                            // UIEvent 93.
                            bundle.putString("imageUrlKey", url);
                            EventBus.getDefault().post(new UIEvent(93, bundle));
                        }
                    });
                    recyclerView.setAdapter(adapter);
                    // Saved scroll state is applied once, right after the adapter is attached,
                    // then dropped so it is not applied again.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    // With no stored messages, the cursor is reset and the flag cleared and saved,
                    // so loadMoreMessages is not blocked and starts from the beginning. Loading
                    // then stays on, because neither branch below matches an empty list.
                    if (list.isEmpty()) {
                        ols.microsoft.com.sharedhelperutils.logging.Logger.logError("We have no messages for this conversation, expected at least one", 1);
                        conversation.setNextMessageCursor(null);
                        conversation.setFlagged(false);
                        conversation.update();
                        loadMoreMessages();
                    }
                    // A single message keeps loading on until loadOlderMessages answers. Any other
                    // non-zero size clears loading here.
                    if (list.size() == 1) {
                        loadMoreMessages();
                    } else if (!list.isEmpty()) {
                        setLoading(false);
                    }
                }
            }
        });

        //sync the conversation while it has unread messages for the current user
        syncConversation();

        //get the muted status from the current conversation
        ConversationToUser conversationToCurrentUser = conversation.getConversationToUser(currentUserId);
        // A missing member record counts as not muted and is logged.
        if (conversationToCurrentUser != null) {
            muted = conversationToCurrentUser.isMuted();
        } else {
            muted = false;
            ols.microsoft.com.sharedhelperutils.logging.Logger.logError("conversationToCurrentUser is null", 1);
        }

        // Rebuilding the menu makes onCreateOptionsMenu read the new muted flag and conversation
        // type; it is skipped when the context is no longer alive.
        if (DateHelper.isContextAlive(getContext())) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The title is set only when the activity is a BaseActivity and isAdded() is true. The field is
     * assigned in every case.
     */
    public void setConversation(Conversation conversation){
        this.conversation = conversation;

        FragmentActivity activity = getActivity();
        // The title uses the context field captured in onDataReady.
        if (activity != null && activity instanceof BaseActivity && isAdded()) {
            ((BaseActivity) activity).setActionBarTitle(this.conversation.getDisplayName(context));
        }
    }

    /**
     * The bar is shown or hidden only when the flag changes. Example: two calls with true in a row
     * show it once.
     */
    private void setLoading(boolean val) {
        if (val && !loading) {
            progressBar.show();
        }else if (!val && loading) {
            progressBar.hide();
        }
        loading = val;
    }

    private void loadMoreMessages() {
        // A flagged conversation makes no request and only clears loading.
        if (!conversation.getFlagged()) {
            setLoading(true);
            dataService.loadOlderMessages(conversation, new ServiceCallbacks.GroupsCallback() {

                @Override
                public void onMessages(List<Message2> list) {
                    setLoading(false);

                    if (list != null) {
                        // The returned list is handed to the adapter with setMessages; a null list
                        // leaves the adapter as it was.
                        adapter.setMessages(list);
                    }
                }

                @Override
                public void onError() {
                    setLoading(false);
                    // setLoading(false) hides the bar only if loading was true, so this extra hide
                    // also covers a bar shown while the flag was already false.
                    progressBar.hide();
                }
            });
        } else {
            setLoading(false);
        }
    }

    /**
     * onCreateView looks up the progress bar, list, entry view and preview by id, so any layout
     * returned here must contain all four.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_message_list;
    }

    /**
     * Called by the data service for a message sent from here: the entry and attachments are
     * reset, then the message is added like an incoming one.
     */
    @Override
    public void onMessageSent(Message2 message) {
        commentEntryView.clearComment();
        commentEntryView.setCommentSendButtonEnabled(true);
        attachmentPreview.clearAttachments();
        ((BaseActivity) getActivity()).clearCurrentPictureUri();

        onMessageChanged(message);
    }

    @Override
    public void onMessageSendComplete() {
        // Re-enables the send button that the send listener disabled before calling sendMessage.
        commentEntryView.setCommentSendButtonEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages_control_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        //all options
        menu.findItem(R.id.action_mute).setVisible(!muted);
        // Exactly one of mute and unmute is visible, chosen by the muted flag.
        menu.findItem(R.id.action_unmute).setVisible(muted);

        // Before a conversation is loaded, only the mute items are set; the rest keep the
        // visibility given in the menu resource.
        if (conversation != null) {
            final boolean isGroup = conversation.isGroup();
            final boolean isTeamChat = conversation.isTeamChat();

            //group only options should be hidden for 1:1 conversations
            menu.findItem(R.id.action_archive).setVisible(!isTeamChat);
            menu.findItem(R.id.action_leave_conversation).setVisible(isGroup);
            menu.findItem(R.id.action_change_conversation_title).setVisible(isGroup);

            // Groups and team chats get a custom action view; tapping it posts UIEvent 90 with the
            // conversation id captured when the menu was built.
            if (isGroup || isTeamChat) {
                //participants
                LayoutInflater li = LayoutInflater.from(getContext());
                View view = li.inflate(R.layout.menu_item_add_participant, null);

                final String conversationId = conversation.getId();

                RelativeLayout viewParticipantsLayout = (RelativeLayout) view.findViewById(R.id.menu_item_view_participants);
                viewParticipantsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putString("conversationIdKey", conversationId);
                        EventBus.getDefault().post(new UIEvent(90, args));
                    }
                });

                MenuItem viewParticipantsMenuItem = menu.findItem(R.id.action_view_participants);
                viewParticipantsMenuItem.setActionView(view);
                viewParticipantsMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_mute:
                // muted is changed only in the completion callback, after the dialog's action
                // finishes, and the menu is then rebuilt to swap the items.
                ConversationActions.showMuteDialog(getContext(), dataService, conversation.getId(), new ConversationActions.CompletionCallback() {

                    @Override
                    public void onComplete() {
                        muted = true;
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }

                });
                break;

            case R.id.action_unmute:
                ConversationActions.unmuteConversation(getContext(), dataService, conversation.getId(), new ConversationActions.CompletionCallback() {

                    @Override
                    public void onComplete() {
                        muted = false;
                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }

                });
                break;

            case R.id.action_change_conversation_title:
                ConversationActions.showChangeTitleDialog(getActivity(), dataService, conversation.getId());
                break;

            case R.id.action_leave_conversation:
                ConversationActions.leaveConversation(dataService, conversation.getId());
                break;

            case R.id.action_archive:
                ConversationActions.archiveConversation(dataService, conversation.getId());
                break;

        }

        // Returns true for every item, including ids not handled above, which marks each selection
        // as consumed.
        return true;
    }

    /**
     * The text is trimmed before the check, so spaces alone count as empty unless attachments are
     * present.
     */
    protected View.OnClickListener createSendListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = commentEntryView.getCommentToSend().trim();
                if (conversation != null && (!TextUtils.isEmpty(message) || attachmentPreview.hasAttachments())) {
                    // Scrolls to position 0 at the bottom, so the new message is in view when it
                    // arrives.
                    scrollToPosition(0);

                    // The button stays disabled until onMessageSent or onMessageSendComplete
                    // re-enables it, which blocks a double send.
                    commentEntryView.setCommentSendButtonEnabled(false);
                    dataService.sendMessage(message, attachmentPreview.getAttachmentImageUris(), conversation.getId(), MessageListFragment.this);

                    //Analytics
                    HashMap<String, String> props = new HashMap<>();
                    // The participant count is the size of the conversation's user-name list.
                    props.put("participants", Integer.toString(conversation.getUserNames().size()));
                    props.put("CurrentlyOnShift", SessionManager.getInstance().isOnShift() ? "TRUE" : "FALSE");
                    Analytics.getInstance().logEventWithProperties("ReplyMessage", props);

                    if (conversation.isTeamChat()) {
                        Analytics.getInstance().logEvent("PostTeamChannel");
                    }
                }
            }
        };
    }

    private void scrollToPosition(final int pos) {
        // Posted to the view's queue, so the scroll runs after work already queued there, such as
        // a layout caused by an adapter change.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                layoutManager.scrollToPosition(pos);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.progress_bar);

        // The list and its layout manager are set up only once. On a later call the new layout's
        // list is not looked up, and the fields keep the first view.
        if (recyclerView == null) {
            recyclerView = (RecyclerView) rootView.findViewById(R.id.comment_recycler_view);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setReverseLayout(true);
            recyclerView.setLayoutManager(layoutManager);
        }
        commentEntryView = (ShiftrCommentEntryView) rootView.findViewById(R.id.comment_entry_view);
        attachmentPreview = (AttachmentPreviewView) rootView.findViewById(R.id.attachment_preview_container);

        //Add click listener to the send button on the comment entry
        commentEntryView.setCommentSendButtonListener(createSendListener());
        commentEntryView.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each text change re-evaluates the send button state.
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Do nothing
            }
        });

        attachmentPreview.setAttachmentRemovedCallback(new AttachmentPreviewView.AttachmentRemovedCallback() {

            @Override
            public void onAttachmentRemoved() {
                // Removing one attachment clears all of them from the preview.
                attachmentPreview.clearAttachments();
                updateSendButton();
            }
        });

        return rootView;
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.MessageAdded messageAdded) {
        // A message posted on the bus goes through the same path as one sent from this screen.
        onMessageChanged(messageAdded.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.MessageUpdated messageUpdated) {
        // A sent message is already listed: its row is redrawn with the new state.
        if (adapter != null) {
            adapter.updateMessage(messageUpdated.getMessage());
        }
    }

    protected void onMessageChanged(Message2 message) {
        // Ignored until the adapter exists, and for messages of other conversations.
        if (message != null && adapter != null && TextUtils.equals(conversation.getId(), message.getConversationId())) {
            adapter.addMessage(message);

            // Read after addMessage. The view scrolls only when layoutManager.findFirstVisibleItemPosition() returns 0 at
            // that point.
            boolean jumpToBottom = layoutManager.findFirstVisibleItemPosition() == 0;

            if (jumpToBottom) {
                scrollToPosition(0);
            }
            // A new message may be unread, so the unread sync is checked again.
            syncConversation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationDeleted conversationDeleted) {
        //if we got deleted, kill ourself; also while the conversation is still being looked up

        if (TextUtils.equals(conversationDeleted.getConversationId(), getArguments().getString("conversationIdKey"))) {
            EventBus.getDefault().post(new UIEvent(91, null));
        }
    }

    private void refreshConversation(final String id) {
        //pull data from conversation
        if (conversation != null && TextUtils.equals(conversation.getId(), id)) {
            dataService.getConversation(id, new Callbacks.SingleCallback() {

                @Override
                public void onResult(Conversation conv) {
                    setConversation(conv);
                    syncConversation();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationUpdated conversationUpdated) {
        refreshConversation(conversationUpdated.getConversationId());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationReadUpdated conversationReadUpdated) {
        // One member's read state is updated in the adapter.
        if (adapter != null && TextUtils.equals(conversationReadUpdated.getConversationId(), conversation.getId())) {
            adapter.updateSeenMember(conversationReadUpdated.getParticipant());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationReadsUpdated conversationReadsUpdated) {
        //update the conversation reads
        if (adapter != null && TextUtils.equals(conversationReadsUpdated.getConversationId(), conversation.getId())) {
            // The reads are copied into a new list before they are handed to the adapter.
            List<ConversationToUser> conversationToUsers = new ArrayList<>();
            conversationToUsers.addAll(conversationReadsUpdated.getReads());
            adapter.updateSeenMembers(conversationToUsers);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationParticipantsChanged changed) {
        //participants changed in a conversation: update the adapter and pull the conversation again

        String conversationId = changed.getConversationId();

        // The participant list feeds the seen-member rows, then the conversation itself is fetched
        // again.
        if (adapter != null && TextUtils.equals(conversation.getId(), conversationId)) {
            List<ConversationToUser> conversationToUsers = new ArrayList<>();
            conversationToUsers.addAll(changed.getParticipants());
            adapter.updateSeenMembers(conversationToUsers);

            refreshConversation(changed.getConversationId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ConversationParticipantChanged changed) {
        //a user in the conversation changed: update that one in the seen list and pull the conversation again

        String conversationId = changed.getConversationId();

        if (adapter != null && TextUtils.equals(conversation.getId(), conversationId)) {
            adapter.updateSeenMember(changed.getParticipant());
            refreshConversation(changed.getConversationId());
        }
    }

    private void syncConversation() {
        // Repeats while the current user has unread messages: each completion clears the flag and
        // calls this again. A call made during a request does nothing, and the re-check on
        // completion covers it.
        if (!refreshing && conversation.hasUnreadFor(currentUserId)) {
            refreshing = true;
            dataService.syncConversation(conversation, new ServiceCallbacks.SimpleCallback() {

                @Override
                public void onComplete() {
                    refreshing = false;
                    syncConversation();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The state is kept in listState as well as in the bundle, so a list rebuilt before a
        // restore can still use it.
        listState = layoutManager.onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, listState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored state waits in listState until showConversation attaches an adapter.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ErrorEvent.InvalidAttachment invalidAttachment) {
        //show error, and then clear the attachments from the current picture uri
        if (DateHelper.isContextAlive(getContext())){
            // The snackbar is posted only while the context is alive; the log and the cleanup
            // below run either way.
            EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.message_image_attachment_invalid)));
        }

        ols.microsoft.com.sharedhelperutils.logging.Logger.logError("Invalid attachment being attached", 1);

        ((BaseActivity) getActivity()).clearCurrentPictureUri();

        attachmentPreview.clearAttachments();
        attachmentPreview.setAttachment(null);

        // After the cleanup the button reflects only the typed text.
        updateSendButton();
    }

    @Override
    public String getScreenName() {
        // This screen reports the name "Messages" but does not track its own screen view.
        return "Messages";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

}
