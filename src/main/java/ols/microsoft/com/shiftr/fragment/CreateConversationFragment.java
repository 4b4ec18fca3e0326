/*
 * Lets the user pick contacts and send a first message, with optional image attachments, to start
 * a new conversation. The base menu fragment supplies the contact list, adapter and contact well.
 * This class adds a comment entry area that stays hidden until at least one contact is selected.
 * After every text change, attachment change or data load, the entry view is told whether there is
 * content to send. Sending shows a blocking progress view, asks dataService to create the
 * conversation and, on success, posts an event with the new conversation's id, while an analytics
 * event records the participant count and shift state. User ids passed to newInstance are selected
 * once the members load.
 */
package ols.microsoft.com.shiftr.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import com.microsoft.ols.shared.contactpicker.listener.ContactPickerSelectionListener;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.sharedhelperutils.utils.KeyboardUtils;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.BaseActivity;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.view.AttachmentPreviewView;
import ols.microsoft.com.shiftr.view.ShiftrCommentEntryView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing the selection listener is what routes contact checks to onMemberSelectionChanged,
 * which shows or hides the entry area.
 */
public class CreateConversationFragment extends BaseMenuFragment implements ContactPickerSelectionListener<User> {

    private RelativeLayout commentEntryContainer;
    protected ShiftrCommentEntryView commentEntryView;
    protected AttachmentPreviewView attachmentPreviewView;

    /**
     * A null or empty list means nothing is preselected; onMembersLoaded checks for both.
     */
    public static ProgressFragment newInstance(ArrayList<String> preselectedUserIds) {
        ProgressFragment fragmentView = ProgressFragment.attachArguments(new CreateConversationFragment());
        fragmentView.getArguments().putStringArrayList("preselectedUserIdsKey", preselectedUserIds);
        return fragmentView;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        // Takes the picture URI held by the host activity, which must be a BaseActivity for this
        // cast to work, and shows it as the attachment. The send state is then refreshed because
        // the attachment counts as content.
        this.attachmentPreviewView.setAttachment(((BaseActivity)getActivity()).consumeCurrentPictureUri());
        this.commentEntryView.setHasContentToSend(hasCommentOrAttachments());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_create_conversation;
    }

    protected View.OnClickListener createSendClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so input of only spaces with no attachments makes the click
                // do nothing.
                String commentText = commentEntryView.getCommentToSend().trim();
                List<Uri> attachmentImageUris = attachmentPreviewView.getAttachmentImageUris();
                // The && binds tighter than ||, so the test reads: non-empty text, or a non-null
                // and non-empty URI list.
                if (!TextUtils.isEmpty(commentText) || attachmentImageUris != null && !attachmentImageUris.isEmpty()) {
                    EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
                    // The selected contacts are read at click time. A second read below, for
                    // analytics, sees the same selection because nothing in between changes it.
                    dataService.createConversation(getSelectedContacts(), commentText,
                            attachmentImageUris, new ServiceCallbacks.ConversationCallback() {
                        @Override
                        public void onSuccess(Conversation conversation) {
                            // Both outcomes hide the progress view so the screen is not left
                            // blocked; failure shows nothing more here.
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                            EventBus.getDefault().post(new UIEvent(80, conversation.getId()));
                        }

                        @Override
                        public void onFailure() {
                            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                        }
                    });
                    // Logged as soon as the request is made, whether or not it later succeeds.
                    HashMap<String, String> customProperties = new HashMap<String, String>();
                    // One more than the number of selected contacts; for example, three selected
                    // contacts log "4".
                    customProperties.put("participants", Integer.toString(getSelectedContacts().size() + 1));
                    customProperties.put("CurrentlyOnShift", SessionManager.getInstance().isOnShift()?"TRUE":"FALSE");
                    Analytics.getInstance().logEventWithProperties("CreateConversation", customProperties);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        commentEntryContainer = (RelativeLayout) view.findViewById(R.id.member_picker_comment_entry_container);
        commentEntryView = (ShiftrCommentEntryView) view.findViewById(R.id.comment_entry_view);
        this.attachmentPreviewView = (AttachmentPreviewView) view.findViewById(R.id.attachment_preview_container);
        commentEntryContainer.setVisibility(View.GONE);
        // Touching the list hides the keyboard, and returning false lets the touch carry on to
        // scrolling and selection.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(getContext());
                return false;
            }
        });
        commentEntryView.setCommentSendButtonListener(createSendClickListener());
        // Only onTextChanged acts; it re-checks content on every edit.
        commentEntryView.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                commentEntryView.setHasContentToSend(hasCommentOrAttachments());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        attachmentPreviewView.setAttachmentRemovedCallback(new AttachmentPreviewView.AttachmentRemovedCallback() {
            @Override
            public void onAttachmentRemoved() {
                // Removing an attachment clears all attachments, not just the removed one, before
                // the send state is refreshed.
                attachmentPreviewView.clearAttachments();
                commentEntryView.setHasContentToSend(hasCommentOrAttachments());
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    public void onMemberSelectionChanged(User item, boolean isSelected) {
        // Visibility follows whether any contact is still selected after each change; the item and
        // flag passed in are not used.
        if (getSelectedContacts().isEmpty()) {
            commentEntryContainer.setVisibility(View.GONE);
        } else {
            commentEntryContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    public boolean hasCommentOrAttachments() {
        // Unlike the send click, this does not trim, so text of only spaces counts as content
        // here.
        return !TextUtils.isEmpty(commentEntryView.getCommentToSend())
                || (attachmentPreviewView.getAttachmentImageUris() != null && !attachmentPreviewView.getAttachmentImageUris().isEmpty());
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ErrorEvent.InvalidAttachment invalidAttachment) {
        // The snackbar is shown only while the context is alive, but the cleanup below always
        // runs.
        if (DateHelper.isContextAlive(getContext())) {
            EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.message_image_attachment_invalid)));
        }
        Logger.logError("Invalid attachment being attached", 1);
        ((BaseActivity) getActivity()).clearCurrentPictureUri();
        attachmentPreviewView.clearAttachments();
        attachmentPreviewView.setAttachment(null);
        // Recomputed after both clears, so the send state reflects whatever text remains.
        commentEntryView.setHasContentToSend(hasCommentOrAttachments());
    }

    @Override
    protected void onMembersLoaded(List<User> items) {
        super.onMembersLoaded(items);
        // Uses the same key that newInstance writes.
        ArrayList<String> preselectedUserIds = getArguments().getStringArrayList("preselectedUserIdsKey");
        if (preselectedUserIds != null && !preselectedUserIds.isEmpty()) {
            List<User> preselectedUsers = new LinkedList<User>();
            for (User user : items) {
                // Walks the loaded items, so preselected users keep the list's order, and ids that
                // match no loaded user are ignored.
                if (preselectedUserIds.contains(user.getUserId())) {
                    preselectedUsers.add(user);
                    // Selects the user in the list's adapter; the loop below shows the same users
                    // in the contact well.
                    adapter.selectContact(user);
                }
            }
            // Shows the preselected users in the contact well, as checking them in the list does.
            for (User user : preselectedUsers) {
                contactWellView.addContact(user, false);
            }
            // Focuses the message entry, since recipients are already chosen.
            commentEntryView.requestInputFocus();
            // Made visible here directly, because selecting in code does not call
            // onMemberSelectionChanged.
            commentEntryContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getScreenName() {
        return "CreateConversationScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
