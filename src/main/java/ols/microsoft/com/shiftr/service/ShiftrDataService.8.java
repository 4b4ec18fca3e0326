package ols.microsoft.com.shiftr.service;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationDao;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.MessageAttachment;
import microsoft.com.shiftr.model.MessageDao;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.UserToTeam;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.CreateConversation;
import ols.microsoft.com.shiftr.network.commands.CreateMessage;
import ols.microsoft.com.shiftr.network.commands.GetAllTeams;
import ols.microsoft.com.shiftr.network.commands.GetMessages;
import ols.microsoft.com.shiftr.network.commands.UploadPicture;
import ols.microsoft.com.shiftr.network.model.request.InviteeRequest;
import ols.microsoft.com.shiftr.network.model.response.ConversationMemberResponse;
import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;

import ols.microsoft.com.sharedhelperutils.logging.Logger;

import org.greenrobot.a.e.i;
import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Answers DataService calls by pairing network requests with local database work. Each queued
 * database operation's token is stored in pendingCallbacks with the step to run when it finishes,
 * or with null when nothing follows.
 */
public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {
    private static final String TAG = null;

    private static final Date defaultDate = null;

    private DaoSession daoSession;
    private org.greenrobot.a.a.e asyncSession;
    private SyncState syncState;
    private List<Team> teams;
    /**
     * Token to continuation. Every entry is put immediately after its operation is queued.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

    private interface ShiftDataCallback {
        void onDataLoaded(List<Shift> shifts, List<TagToShift> tags, List<ShiftBreak> breaks);
    }

    /**
     * Bound clients get this service instance itself, through the DataService interface.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }

    /**
     * Membership rows come from both user entries and member entries. Member entries need a
     * member-to-user lookup first, so saving waits for that map. Either way, the callback is
     * reached through saveConversationMembers, with an empty list when the response has no users
     * or members.
     */
    private void addConversation(final ConversationResponse response, final DbWriteCallback callback) {
        final List<ConversationToUser> conversationToUsers = new ArrayList<>();
        if (response.conversationUsers != null && !response.conversationUsers.isEmpty()) {
            conversationToUsers.addAll(ConversationToUser.fromUserResponses(response.id, response.conversationUsers));
        }
        if (response.conversationMembers != null && !response.conversationMembers.isEmpty()) {
            List<String> memberIds = new ArrayList<>();
            for (ConversationMemberResponse r : response.conversationMembers) {
                memberIds.add(r.memberId);
            }
            // The lookup completes later, and the rows built above are extended inside its
            // callback.
            this.getMemberMap(memberIds, new Callbacks.FormMapCallback() {
                @Override
                public void onMapReady(HashMap<String, Member> map) {
                    for (ConversationMemberResponse r : response.conversationMembers) {
                        String userId = map.get(r.memberId).getUserId();
                        // Members not linked to a user id get no row.
                        if (!TextUtils.isEmpty(userId)) {
                            conversationToUsers.add(ConversationToUser.fromUserResponse(response.id,
                                    r.createConversationUserResponseFromMemberResponse(userId)));
                        }
                    }
                    saveConversationMembers(conversationToUsers, callback);
                }
            });
        } else {
            this.saveConversationMembers(conversationToUsers, callback);
        }
    }

    /**
     * Offline, fails at once. On success the steps run in a fixed order: resolve member ids, read
     * any stored copy, write the conversation, save its members, store the latest message. Only
     * then is the MessageAdded event posted and the callback handed the conversation.
     */
    @Override
    public void createConversation(final List<User> users, final String message, List<Uri> attachments,
                                   final ServiceCallbacks.ConversationCallback callback) {
        if (!this.isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }

            return;
        }

        final Team team = this.getCurrentTeam();
        RetrofitCallbackWithTicketFailure teamCreationCallbackWithFailure = new RetrofitCallbackWithTicketFailure() {
            @Override
            public void success(Object result) {
                this.onConversationCreated((CreateConversation.JsonResponse) result);
            }

            @Override
            public void onTicketFail(Exception e) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            public void onConversationCreated(final CreateConversation.JsonResponse response) {
                final Callbacks.FormMapCallback userMapCallback = new Callbacks.FormMapCallback() {
                    @Override
                    public void onMapReady(HashMap<String, Member> map) {
                        if (map != null) {
                            // Creator ids may arrive as member ids. They are swapped for the
                            // member's user id so the stored conversation and message refer to
                            // users.
                            if (Member.isMemberId(response.conversation.creatorId)) {
                                response.conversation.creatorId = map.get(response.conversation.creatorId).getUserId();
                            }

                            if (Member.isMemberId(response.conversation.latestMessage.creatorId)) {
                                response.conversation.latestMessage.creatorId = map.get(response.conversation.latestMessage
                                        .creatorId).getUserId();
                            }
                        }

                        final Conversation conversation = Conversation.fromResponse(response.conversation);
                        final Message2 latestMessage = Message2.fromResponse(session.getUserId(),
                                response.conversation.latestMessage);

                        final org.greenrobot.a.e.g<Conversation> existingConversationsQuery = daoSession.getConversationDao()
                                .i().a(ConversationDao.Properties.Id.a(conversation.getId()), new i[0]);
                        // The id lookup must finish before the conversation is written, so any
                        // paging state already stored for this id can be carried over. The
                        // completed operation's result is cast to Conversation and is null when no
                        // row with this id exists yet.
                        int conversationToken = asyncSession.b(existingConversationsQuery.a()).k();
                        pendingCallbacks.put(conversationToken, new DbWriteCallback() {
                            @Override
                            public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                Conversation existingConversation = (Conversation) operation.d();
                                // Re-creating a conversation that is already stored keeps its next
                                // cursor and all-loaded flag, so message paging is not restarted
                                // from scratch.
                                if (existingConversation != null) {
                                    conversation.setNextCursor(existingConversation.getNextCursor());
                                    conversation.setAllMessagesLoaded(existingConversation.getAllMessagesLoaded());
                                }

                                // Nothing waits on this write (null entry), and the member save
                                // that follows is not gated on it.
                                int writeToken = asyncSession.a(conversation).k();
                                pendingCallbacks.put(writeToken, null);

                                addConversation(response.conversation, new DbWriteCallback() {
                                    @Override
                                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                        storeMessages(Collections.singletonList(response.conversation.latestMessage),
                                                new Callbacks.GroupsCallback() {
                                                    @Override
                                                    public void onMessagesStored(List<Message2> messagesUpdated) {
                                                        EventBus.getDefault().post(new GlobalEvent.MessageAdded(latestMessage));
                                                        callback.onConversationReady(conversation);
                                                        updateUnreadCounts(response.unreadUserConversations, response
                                                                .unreadTeamConversations, response.unreadConversations);

                                                        Logger.logAssert(
                                                                "Conversations should all have a latest message",
                                                                conversation.hasLatestMessage(), 1);
                                                    }
                                                });
                                    }
                                });
                            }
                        });
                    }
                };

                // A set, so a member who both created the conversation and wrote the latest
                // message is looked up once.
                Set<String> userIdsToFetch = new HashSet<>();
                if (Member.isMemberId(response.conversation.latestMessage.creatorId)) {
                    userIdsToFetch.add(response.conversation.latestMessage.creatorId);
                }

                if (Member.isMemberId(response.conversation.creatorId)) {
                    userIdsToFetch.add(response.conversation.creatorId);
                }

                // Both branches finish through userMapCallback. With no member ids to resolve, the
                // users and their team links are written first, and the callback then runs with a
                // null map, which leaves the creator ids as they are.
                if (!userIdsToFetch.isEmpty()) {
                    getMemberMap(userIdsToFetch, userMapCallback);
                } else {
                    // write users to db
                    final int userWriteToken = asyncSession.b(User.class, users).k();
                    pendingCallbacks.put(userWriteToken, null);

                    // Only this second write carries the continuation, and it is queued after the
                    // user write.
                    final int userTeamWriteToken = asyncSession.b(UserToTeam.class, User.createUserToTeams(users)).k();
                    pendingCallbacks.put(userTeamWriteToken, new DbWriteCallback() {
                        @Override
                        public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                            userMapCallback.onMapReady(null);
                        }
                    });
                }
            }

            @Override
            public void failure(retrofit2.Call call, NetworkError error) {
                Bundle errorHandlingBundle = new Bundle();
                // Uses the team captured when the request was made, even if the current team
                // changes before the failure arrives.
                errorHandlingBundle.putString("teamIdKey", team.getId());
                handleNetworkError(error, errorHandlingBundle);

                if (callback != null) {
                    callback.onFailure();
                }
            }
        };

        // Users with neither cid nor email are left out, so the list can be shorter than users.
        List<InviteeRequest> invitees = this.buildInvitees(users);
        Logger.logAssert("Invitees should never be null or empty", invitees != null && !invitees.isEmpty(), 1);
        // The user-based endpoint takes no team id, and the other one is scoped to the captured
        // team.
        if (session.getFeatureFlags().useUserBasedConversations) {
            this.createConversation(team.getTenantId(), invitees, message, attachments, teamCreationCallbackWithFailure);
        } else {
            this.createConversation(team.getTenantId(), team.getId(), invitees, message, attachments,
                    teamCreationCallbackWithFailure);
        }
    }

    /**
     * One invitee per user that has a cid (through its member) or an email, with the other value
     * possibly null. Users with neither are logged and skipped.
     */
    private List<InviteeRequest> buildInvitees(List<User> users) {
        List<InviteeRequest> invitees = new ArrayList<>();

        for (User u : users) {
            Member m = u.getMember();
            String cid = m == null ? null : m.getCid();

            String mail = u.getEmail();

            boolean isCidEmpty = TextUtils.isEmpty(cid);
            boolean isMailEmpty = TextUtils.isEmpty(mail);

            if (!isCidEmpty || !isMailEmpty) {
                invitees.add(new InviteeRequest(cid, mail));
            } else {
                Logger.logFailure("Invitee is empty", 1);
            }
        }

        return invitees;
    }

    /**
     * Does nothing offline, and the callback is not called. Otherwise it loads the stored message
     * and rebuilds its attachments from their saved URIs. Attachments that cannot be converted are
     * left out of the retry.
     */
    @Override
    public void resendMessage(String messageId, final Callbacks.GroupCallback callback) {
        if (this.isNetworkAvailable()) {
            final ShiftrDataService dataService = this;
            final org.greenrobot.a.e.g<Message2> messageQuery = this.daoSession.getMessageDao().i()
                    .a(MessageDao.Properties.Id.a(messageId), new i[0]);
            int token = this.asyncSession.b(messageQuery.a()).k();
            this.pendingCallbacks.put(token, new DbWriteCallback() {
                @Override
                public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                    final Message2 message = (Message2) operation.d();
                    List<CreateMessage.MessageAttachmentRequest> attachments = new ArrayList<>();
                    List<MessageAttachment> messageAttachments = message.getAttachments();
                    if (messageAttachments != null) {
                        for (MessageAttachment messageAttachment : messageAttachments) {
                            CreateMessage.MessageAttachmentRequest attachment = CreateMessage.convertUriToAttachmentRequest(
                                    dataService, Uri.parse(messageAttachment.getUri()),
                                    messageAttachment.getMessageAttachmentType(), messageAttachment.getWidth(),
                                    messageAttachment.getHeight());
                            if (attachment != null) {
                                attachments.add(attachment);
                            }
                        }
                    }

                    // Reusing the stored message id ties the retried request to the existing local
                    // row instead of creating a new message.
                    final CreateMessage.JsonRequest body = new CreateMessage.JsonRequest(messageId, message.getText(),
                            attachments);
                    postMessage(message, body);
                    // Same status as a newly saved message in sendMessageRequest. It is set after
                    // the post is started, not after it succeeds.
                    message.setSendStatus(1);
                    callback.onMessageReady(message);
                }
            });
        }
    }


    /**
     * Offline, only the callback's failure is reported and nothing is saved.
     */
    @Override
    public void sendMessage(String text, List<Uri> attachments, String conversationId,
                            final Callbacks.GroupChangeCallback callback) {
        if (!this.isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }

            return;
        }

        final String emptyError = this.getString(R.string.message_empty_error);
        // Sending needs non-empty text or at least one attachment URI. Otherwise only the
        // empty-message error is posted and the callback is not called.
        if (!TextUtils.isEmpty(text) || !(attachments == null || attachments.isEmpty())) {
            final ShiftrDataService dataService = this;
            // The task body is invoked directly, so it runs on the calling thread
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return this.sendInBackground((Void[]) params);
                }

                protected Void sendInBackground(Void... ignored) {
                    CreateMessage.JsonRequest body = new CreateMessage.JsonRequest(text, attachments, dataService);
                    // The check is repeated against the built request rather than the raw URIs. A
                    // request left with no text and no attachments posts the empty-message error
                    // instead of sending.
                    if (TextUtils.isEmpty(text) && (body.attachments == null || body.attachments.isEmpty())) {
                        EventBus.getDefault().post(new ErrorEvent.GenericError(emptyError));
                    } else {
                        ShiftrDataService.this.sendMessageRequest(body, conversationId, callback);
                    }

                    return null;
                }
            }.sendInBackground();
        } else {
            EventBus.getDefault().post(new ErrorEvent.GenericError(emptyError));
        }
    }

    /**
     * Attachment rows and the message are queued for saving before the request is posted. The post
     * does not wait for either write, and onMessageSaved fires only after the message write
     * completes.
     */
    private void sendMessageRequest(final CreateMessage.JsonRequest body, String conversationId,
                                    final Callbacks.GroupChangeCallback callback) {
        if (body.attachments != null && !body.attachments.isEmpty()) {
            String teamId = this.session.getCurrentTeamId();
            List<MessageAttachment> messageAttachments = new ArrayList<>();
            for (CreateMessage.MessageAttachmentRequest attachmentRequest : body.attachments) {
                // A missing attachment index is stored as 0.
                int index = attachmentRequest.index == null ? 0 : attachmentRequest.index;
                messageAttachments.add(new MessageAttachment(attachmentRequest.id, null, null,
                        attachmentRequest.messageAttachmentType, attachmentRequest.foreignObjectId,
                        attachmentRequest.uri, attachmentRequest.width, attachmentRequest.height, index, body.id, teamId));
            }

            int messageAttachmentWriteToken = this.asyncSession.b(MessageAttachment.class, messageAttachments).k();
            this.pendingCallbacks.put(messageAttachmentWriteToken, null);
        }

        // The local copy is attributed to the session user, timestamped now, and filed under the
        // current team. Its id is the request id, so the server response can be matched to this
        // row.
        final Message2 message = new Message2(body.id, this.getCurrentTeam().getTenantId(), body.text, DateHelper.now(),
                true, 2, "UserComment", this.session.getUserId(), conversationId, this.session.getCurrentTeamId(), null);
        int messageWriteToken = this.asyncSession.a(message).k();
        this.pendingCallbacks.put(messageWriteToken, new DbWriteCallback() {
            @Override
            public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                message.setSendStatus(Integer.valueOf(1));
                if (callback != null) {
                    callback.onMessageSaved(message);
                }

            }
        });
        this.postMessage(message, body);
    }

    /**
     * On success, stores the server's copy, then updates the conversation's times and unread
     * counts. On either failure, the message is marked with status 2 and saved, then a
     * MessageUpdated event is posted. Only network failures also go through the error handling
     * with team and conversation ids.
     */
    private void postMessage(final Message2 message, CreateMessage.JsonRequest body) {
        final Team team = this.getCurrentTeam();
        RetrofitCallbackWithTicketFailure messageCreationCallback = new RetrofitCallbackWithTicketFailure() {
            @Override
            public void success(Object result) {
                this.onMessageCreated((CreateMessage.JsonResponse) result);
            }

            public void onMessageCreated(final CreateMessage.JsonResponse response) {
                storeMessages(Collections.singletonList(response.message), new Callbacks.GroupsCallback() {
                    @Override
                    public void onMessagesStored(List<Message2> messagesUpdated) {
                        // A single created message is expected back.
                        Logger.logAssert("There should only be one message here", messagesUpdated.size() == 1, 1);
                        for (Message2 val : messagesUpdated) {
                            EventBus.getDefault().post(new GlobalEvent.MessageUpdated(val));
                        }

                    }
                });

                getConversation(response.conversationId, new Callbacks.SingleCallback() {
                    @Override
                    public void onConversationLoaded(Conversation val) {
                        updateLastModifiedTime(val, response.lastModifiedTime);
                        updateLastReadTime(val, response.userLastReadTime, session.getUserId());
                        updateUnreadCounts(response.unreadUserConversations, response.unreadTeamConversations, response
                                .unreadConversations);
                    }
                });
            }

            @Override
            public void failure(retrofit2.Call call, NetworkError error) {
                // Save this message to disk
                message.setSendStatus(2);
                int messageWriteToken = asyncSession.a(message).k();
                pendingCallbacks.put(messageWriteToken, new DbWriteCallback() {
                    @Override
                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                        EventBus.getDefault().post(new GlobalEvent.MessageUpdated(message));
                    }
                });

                Bundle errorHandlingBundle = new Bundle();
                errorHandlingBundle.putString("teamIdKey", team.getId());
                errorHandlingBundle.putString("conversationIdKey", message.getConversationId());
                handleNetworkError(error, errorHandlingBundle);
            }

            @Override
            public void onTicketFail(Exception e) {
                // Save this message to disk
                message.setSendStatus(2);
                int messageWriteToken = asyncSession.a(message).k();
                pendingCallbacks.put(messageWriteToken, new DbWriteCallback() {
                    @Override
                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                        EventBus.getDefault().post(new GlobalEvent.MessageUpdated(message));
                    }
                });
            }
        };

        if (this.session.getFeatureFlags().useUserBasedConversations) {
            this.sendMessage(team.getTenantId(), message.getConversationId(), body, messageCreationCallback);
        } else {
            this.sendMessage(team.getTenantId(), team.getId(), message.getConversationId(), body, messageCreationCallback);
        }
    }

    /**
     * Pages through messages 50 at a time from the stored cursor. Once everything is loaded, the
     * callback gets null rather than a list, and no request is made.
     */
    @Override
    public void fetchMessages(final Conversation conversation, final ServiceCallbacks.MessageListCallback callback) {
        if (conversation.getAllMessagesLoaded()) {
            if (callback != null) {
                callback.onMessagesLoaded(null);
            }

            return;
        }

        final String conversationId = conversation.getId();
        final Team team = this.getCurrentTeam();
        RetrofitCallbackWithTicketFailure messageFetchingCallback = new RetrofitCallbackWithTicketFailure() {
            @Override
            public void success(Object result) {
                this.onMessagesFetched((GetMessages.JsonResponse) result);
            }

            public void onMessagesFetched(GetMessages.JsonResponse response) {
                // A null or empty cursor from the server marks the last page, so later calls
                // return without a request.
                if (TextUtils.isEmpty(response.nextCursor)) {
                    conversation.setAllMessagesLoaded(true);
                }

                // The cursor and flag are queued for saving before the messages are stored, so the
                // next call continues from this page.
                conversation.setNextCursor(response.nextCursor);
                int conversationToken = asyncSession.a(conversation).k();
                pendingCallbacks.put(conversationToken, null);

                storeMessages(response.messages, new Callbacks.GroupsCallback() {
                    @Override
                    public void onMessagesStored(List<Message2> messagesUpdated) {
                        callback.onMessagesLoaded(messagesUpdated);
                    }
                });
            }

            @Override
            public void failure(retrofit2.Call call, NetworkError error) {
                if (callback != null) {
                    callback.onFailure();
                }

                Bundle errorHandlingBundle = new Bundle();
                errorHandlingBundle.putString("teamIdKey", team.getId());
                errorHandlingBundle.putString("conversationIdKey", conversationId);
                handleNetworkError(error, errorHandlingBundle);
            }

            @Override
            public void onTicketFail(Exception e) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };

        if (this.session.getFeatureFlags().useUserBasedConversations) {
            this.sendMessages(team.getTenantId(), conversationId, conversation.getNextCursor(), 50,
                    messageFetchingCallback);
        } else {
            this.sendMessages(team.getTenantId(), team.getId(), conversationId, conversation.getNextCursor(), 50,
                    messageFetchingCallback);
        }
    }

    /**
     * This callback is called without a null check and must be non-null. Offline and ticket
     * failures both report a null error, and only network failures carry one.
     */
    @Override
    public void uploadPicture(String pictureUri, boolean userProfilePicture,
                              final ServiceCallbacks.StringErrorCallback callback) {
        if (!this.isNetworkAvailable()) {
            callback.onError((NetworkError) null);
        } else {
            this.uploadPicture(pictureUri, userProfilePicture, new RetrofitCallbackWithTicketFailure() {
                @Override
                public void success(Object result) {
                    this.onPictureUploaded((UploadPicture.JsonResponse) result);
                }

                public void onPictureUploaded(UploadPicture.JsonResponse response) {
                    if (response.user != null) {
                        ShiftrDataService.this.updateUserFromResponse(response.user);
                    }

                    callback.onSuccess(response.pictureUrl);
                }

                @Override
                public void failure(retrofit2.Call call, NetworkError error) {
                    // onError returns whether the caller handled the error. The generic network
                    // error handling runs only when it did not.
                    if (!callback.onError(error)) {
                        ShiftrDataService.this.handleNetworkError(error, null);
                    }

                }

                @Override
                public void onTicketFail(Exception e) {
                    callback.onError((NetworkError) null);
                }
            });
        }
    }

    @Override
    public void fetchTeams(final ServiceCallbacks.ShiftsCallback callback) {
        if (!this.isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }

            return;
        }

        this.getAllTeams(new RetrofitCallbackWithTicketFailure() {
            @Override
            public void success(Object result) {
                this.onTeamsLoaded((GetAllTeams.JsonResponse) result);
            }

            public void onTeamsLoaded(GetAllTeams.JsonResponse response) {
                daoSession.getTeamDao().h();
                ShiftrDataService.this.teams = Team.fromResponses(response.teams);
                String currentTeamId = session.getCurrentTeamId();
                Iterator teamIterator = ShiftrDataService.this.teams.iterator();

                // Every team before the current one gets the user's UPN saved. The loop stops at
                // the current team and makes it current, so teams after it are never visited. With
                // no current team id, every team is visited and none becomes current.
                while (teamIterator.hasNext()) {
                    Team team = (Team) teamIterator.next();
                    if (TextUtils.isEmpty(currentTeamId) || !TextUtils.equals(currentTeamId, team.getId())) {
                        session.saveTeamUpn(team.getId(), session.getUserInfo().mUpn);
                        continue;
                    }

                    ShiftrDataService.this.setCurrentTeam(team);
                    break;
                }

                // The sync state is marked and persisted only after a non-empty team list has been
                // written. An empty response reports an empty list and leaves the sync state
                // untouched.
                if (teams != null && !teams.isEmpty()) {
                    int token = asyncSession.b(Team.class, teams).k();
                    pendingCallbacks.put(token, new DbWriteCallback() {
                        @Override
                        public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                            ShiftrDataService.this.syncState.setTeamsSynced(true);
                            ShiftrDataService.this.daoSession.getSyncStateDao().i(ShiftrDataService.this.syncState);
                            if (callback != null) {
                                callback.onTeamsReady(teams);
                            }

                        }
                    });
                } else if (callback != null) {
                    callback.onTeamsReady(new ArrayList());
                }
            }

            @Override
            public void failure(Call call, NetworkError error) {
                if (callback != null) {
                    callback.onFailure();
                }

                ShiftrDataService.this.handleNetworkError(error, null);
            }

            @Override
            public void onTicketFail(Exception e) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

}
