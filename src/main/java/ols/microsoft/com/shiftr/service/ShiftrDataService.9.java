package ols.microsoft.com.shiftr.service;

import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import ols.microsoft.com.sharedhelperutils.logging.LogHelper;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.ConversationToUserDao;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Message;
import microsoft.com.shiftr.model.MessageDao;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.AddParticipants;
import ols.microsoft.com.shiftr.network.commands.GetWorkPreferences;
import ols.microsoft.com.shiftr.network.commands.LeaveConversation;
import ols.microsoft.com.shiftr.network.commands.SetConversationTitle;
import ols.microsoft.com.shiftr.network.commands.UpdateWorkPreferences;
import ols.microsoft.com.shiftr.network.model.request.InviteeRequest;
import ols.microsoft.com.shiftr.util.Logger;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Service that runs conversation and work-preference requests, writes their results to the local
 * database, reports through caller callbacks and maps server error codes to local cleanup.
 */
public class ShiftrDataService extends NetworkService
        implements DataService, org.greenrobot.a.a.d {
    private static final String TAG = null;
    private static final Date defaultDate = null;

    private DaoSession daoSession;
    private org.greenrobot.a.a.e asyncSession;
    private boolean activityVisible = false;

    /**
     * Maps the id returned by k() to the callback to run for that operation. Values can be null,
     * because updateLastModifiedTime stores null for writes that need no follow-up.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

    private interface ShiftsLoadedCallback {
        void onLoaded(List<Shift> shifts, List<TagToShift> tagToShifts, List<ShiftBreak> shiftBreaks);
    }

    /**
     * Hands bound clients the running service typed as DataService, so they only reach the
     * interface methods.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }

    /**
     * With no network, onFailure is reported at once and no request is sent. On success, the read
     * time, modified time and unread counts are applied before the new members are stored.
     */
    @Override
    public void addParticipants(final String conversationId,
                                List<User> users,
                                final ServiceCallbacks.AddParticipantsCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) callback.onFailure();
            return;
        }

        // The team is read once here, so the failure bundle carries the ids of the team that was
        // current when the request was made, even if the current team changes before the response
        // arrives.
        final Team team = getCurrentTeam();

        RetrofitCallbackWithTicketFailure retrofitCallback =
                new RetrofitCallbackWithTicketFailure() {
                    @Override
                    public void success(Object object) {
                        handleResponse((AddParticipants.JsonResponse) object);
                    }

                    public void handleResponse(final AddParticipants.JsonResponse response) {
                        getConversation(conversationId, new Callbacks.SingleCallback() {
                            @Override
                            public void onResult(final Conversation conversation) {
                                updateLastReadTime(conversation, response.userLastReadTime,
                                        session.getCurrentUserId());
                                updateLastModifiedTime(conversation, response.lastModifiedTime);
                                updateUnreadCounts(response.unreadUserConversations,
                                        response.unreadTeamConversations,
                                        response.unreadConversations);

                                // callback after conversation users have been updated
                                final Callbacks.BucketListCallback bucketListCallback =
                                    new Callbacks.BucketListCallback() {
                                        @Override
                                        public void onResult(List<ConversationToUser> conversationUsers) {
                                            // The conversation's users are cleared and the caller
                                            // told only after the member write completes.
                                            // updateConversation below is started without waiting
                                            // for that write.
                                            saveConversationMembers(conversationUsers, new DbWriteCallback() {
                                                @Override
                                                public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                                    conversation.clearUsers();
                                                    callback.onSuccess();
                                                }
                                            });

                                            updateConversation(response.conversationId,
                                                    "", response.lastModifiedTime, false, null);
                                        }
                                    };

                                // Added member ids are resolved to user ids and merged with
                                // addedUserIds. The set drops duplicates: addedUserIds [u1] plus
                                // members mapping to u1 and u2 gives {u1, u2}.
                                if (response.addedMemberIds != null && !response.addedMemberIds.isEmpty()) {
                                    getMembersByIds(response.addedMemberIds,
                                        new Callbacks.FormListCallback() {
                                            @Override
                                            public void onResult(final List<Member> members) {
                                                Set<String> userIds = new HashSet<>();
                                                if (response.addedUserIds != null) {
                                                    userIds.addAll(response.addedUserIds);
                                                }
                                                for (Member m : members) {
                                                    userIds.add(m.getUserIdOrDefault());
                                                }

                                                bucketListCallback.onResult(ConversationToUser
                                                        .fromUserIds(response.conversationId, userIds));
                                            }
                                        });
                                } else {
                                    // With no member ids, addedUserIds is passed on as received,
                                    // which may be null.
                                    bucketListCallback.onResult(ConversationToUser.fromUserIds(
                                            response.conversationId, response.addedUserIds));
                                }
                            }
                        });
                    }

                    // The caller hears of the failure first. The team and conversation ids then go
                    // into the bundle so the not-found and conflict handlers can find the local
                    // rows to delete or reload.
                    @Override
                    public void failure(Call call, NetworkError networkError) {
                        if (callback != null) callback.onFailure();
                        Bundle bundle = new Bundle();
                        bundle.putString("teamIdKey", team.getId());
                        bundle.putString("conversationIdKey", conversationId);
                        handleNetworkError(networkError, bundle);
                    }

                    @Override
                    public void onTicketFail(Exception exception) {
                        if (callback != null) callback.onFailure();
                    }
                };

        List<InviteeRequest> invitees = buildInvitees(users);
        // The setting picks the tenant-scoped endpoint or the team-scoped one; the team id is only
        // sent in the second case.
        if (session.getAppSettings().useUserBasedConversations) {
            addConversationParticipants(team.getTenantId(), conversationId, invitees, retrofitCallback);
        } else {
            addTeamConversationParticipants(team.getTenantId(), team.getId(), conversationId, invitees, retrofitCallback);
        }
    }

    @Override
    public void leaveConversation(final String conversationId, final ServiceCallbacks.LeaveConversationCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) callback.onFailure();
            return;
        }

        final Team team = getCurrentTeam();

        RetrofitCallbackWithTicketFailure retrofitCallback =
            new RetrofitCallbackWithTicketFailure() {
                @Override
                public void success(Object object) {
                    handleResponse((LeaveConversation.JsonResponse) object);
                }

                // The conversation, its members and its messages are removed locally before the
                // caller is told. Unread counts are applied only when the response carries them
                // and a current team exists. The team used here is read at response time, not
                // taken from the outer capture.
                public void handleResponse(final LeaveConversation.JsonResponse response) {
                    removeConversation(response.conversationId);
                    callback.onSuccess();

                    Team team = getCurrentTeam();
                    if (response.unreadConversations != null && team != null) {
                        updateUnreadCounts(response.unreadUserConversations, response.unreadTeamConversations,
                                response.unreadConversations);
                        saveTeam(team);
                    }
                }

                @Override
                public void failure(Call call, NetworkError networkError) {
                    if (callback != null) callback.onFailure();
                    Bundle bundle = new Bundle();
                    bundle.putString("teamIdKey", team.getId());
                    bundle.putString("conversationIdKey", conversationId);
                    handleNetworkError(networkError, bundle);
                }

                @Override
                public void onTicketFail(Exception exception) {
                    if (callback != null) callback.onFailure();
                }
        };

        if (session.getAppSettings().useUserBasedConversations) {
            requestLeaveConversation(team.getTenantId(), conversationId, retrofitCallback);
        } else {
            leaveTeamConversation(team.getTenantId(), team.getId(), conversationId, retrofitCallback);
        }
    }

    @Override
    public void loadWorkPreferences(final Callbacks.WorkPreferencesCallback callback) {
        // The stored preferences are read first. An empty or null result falls back to a network
        // fetch, so the caller gets either stored data or the server's.
        int id = asyncSession.b(WorkPreference.class).k();
        pendingCallbacks.put(id, new DbWriteCallback() {
            @Override
            public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                List<WorkPreference> prefs = (List<WorkPreference>) operation.d();

                if (prefs == null || prefs.isEmpty()) {
                    fetchWorkPreferences(callback);
                } else {
                    callback.onResult(prefs);
                }
            }
        });
    }

    /**
     * Fails fast with onError when there is no network or no current team. These checks run before
     * getCurrentTeam is read.
     */
    public void fetchWorkPreferences(final Callbacks.WorkPreferencesCallback callback) {
        if (!isNetworkAvailable() || !ensureCurrentTeam()) { // can't fetch
            if (callback != null) callback.onError();
            return;
        }

        final Team team = getCurrentTeam();
        RetrofitCallbackWithTicketFailure retroCallback = new RetrofitCallbackWithTicketFailure() {
            @Override
            public void success(Object object) {
                handleResponse((GetWorkPreferences.JsonResponse) object);
            }

            public void handleResponse(final GetWorkPreferences.JsonResponse response) {
                // The caller gets the list built from the response, and only once the database
                // write for it has completed.
                final List<WorkPreference> prefs = WorkPreference.fromResponses(response.workPreferences);
                int queryId = asyncSession.b(WorkPreference.class, prefs).k();
                pendingCallbacks.put(queryId, new DbWriteCallback() {
                    @Override
                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                        if (callback != null) {
                            callback.onResult(prefs);
                        }
                    }
                });
            }

            @Override
            public void failure(Call call, NetworkError networkError) {
                if (callback != null) {
                    callback.onError();
                }

                Bundle bundle = new Bundle();
                bundle.putString("teamIdKey", team.getId());
                handleNetworkError(networkError, bundle);
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) callback.onError();
            }
        };

        getWorkPreferences(team.getTenantId(), team.getId(), retroCallback);
    }

    @Override
    public void updateWorkPreferences(List<WorkPreference> prefs,
                                      final ServiceCallbacks.WorkPreferencesUpdateCallback callback) {
        if (!isNetworkAvailable() || !ensureCurrentTeam()) { // can't update
            if (callback != null) callback.onError();
            return;
        }

        UpdateWorkPreferences.JsonRequest request = new UpdateWorkPreferences.JsonRequest(prefs);

        final Team team = getCurrentTeam();
        RetrofitCallbackWithTicketFailure retroCallback = new RetrofitCallbackWithTicketFailure() {
            @Override
            public void success(Object object) {
                handleResponse((UpdateWorkPreferences.JsonResponse) object);
            }

            public void handleResponse(final UpdateWorkPreferences.JsonResponse response) {
                // This prefs shadows the parameter, so the caller receives the server's version of
                // the preferences, not the list it sent.
                final List<WorkPreference> prefs = WorkPreference.fromResponses(response.workPreferences);
                int queryId = asyncSession.b(WorkPreference.class, prefs).k();
                pendingCallbacks.put(queryId, new DbWriteCallback() {
                    @Override
                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                        if (callback != null) {
                            callback.onResult(prefs);
                        }
                    }
                });
            }

            @Override
            public void failure(Call call, NetworkError networkError) {
                if (callback != null) {
                    callback.onError();
                }

                Bundle bundle = new Bundle();
                bundle.putString("teamIdKey", team.getId());
                handleNetworkError(networkError, bundle);
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) callback.onError();
            }
        };

        putWorkPreferences(team.getTenantId(), team.getId(), request, retroCallback);
    }

    /*****************************************
     * Network Error Handling
     */
    @Override
    public void handleNetworkError(NetworkError networkError, Bundle params) {
        // Order matters: the top-level NotFound and ConcurrencyConflict codes are checked before
        // the stale-client and mark-as-read codes. Each matched branch returns, so only a null or
        // unmatched error reaches the base handler.
        Logger.logVerbose("ShiftrService", "Handling network error " + networkError + " with bundle " + params);
        if (networkError != null) {
            if (networkError.hasTopLevelErrorCode("NotFound")) {
                handleNotFoundError(networkError, params);
                return;
            } else if (networkError.hasTopLevelErrorCode("ConcurrencyConflict")) {
                handleConcurrencyConflict(networkError, params);
                return;
            } else if (networkError.isClientStale()) {
                activityVisible = true;
                EventBus.getDefault().d(new ErrorEvent.ClientStale(networkError.getMessage()));
                return;
            } else if (networkError.containsErrorCode("ConversationMarkAsReadInvalid")) {
                // The conversation id can only come from the bundle. Without one, the error is
                // logged and the base handler is skipped.
                if (params == null) {
                    LogHelper.log("Bundle is null when not expected", 0);
                    return;
                }
                String conversationId = params.getString("conversationIdKey", null);
                final Conversation conversation = (Conversation) daoSession.getConversationDao().c(conversationId);
                Message latestMessage = conversation.getLatestMessage();
                Logger.logVerbose("ShiftrService", String.format(Locale.ENGLISH,
                        "Latest message convId = %1$s and msgId = %2$s",
                        latestMessage.getConversationId(), latestMessage.getId()));
                final String finalConversationId = conversationId;
                LogHelper.log(networkError.toString(), 1);

                // The conversation is reloaded, and an update event is raised only when the
                // server's last modified time differs from the local one. Errors from the reload
                // are ignored.
                loadConversation(finalConversationId, new ServiceCallbacks.ConversationCallback() {
                    @Override
                    public void onResult(Conversation fetchedConversation) {
                        if (conversation.getLastModifiedTime().equals(fetchedConversation.getLastModifiedTime())) {
                            LogHelper.log("The last modified time we have is the same as the one on service", 1);
                        } else {
                            EventBus.getDefault().d(new GlobalEvent.ConversationUpdated(
                                    finalConversationId, false));
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });

                return;
            } else if (networkError.containsErrorCode("ShiftRequestMarkAsReadInvalid")) {
                // Same pattern as the conversation case: the request is refetched, and an update
                // event is raised only if its last modified time changed.
                String shiftRequestId = params.getString("shiftRequestIdKey", null);
                final ShiftRequest shiftRequest = (ShiftRequest) daoSession.getShiftRequestDao().c(shiftRequestId);
                fetchShiftRequestById(shiftRequestId, new ServiceCallbacks.RequestCallback() {
                    @Override
                    public void onResult(ShiftRequest fetchedShiftRequest) {
                        if (fetchedShiftRequest.getLastModifiedTime().equals(shiftRequest.getLastModifiedTime())) {
                            LogHelper.log("The last modified time we have is the same as the one on service", 1);
                        } else {
                            EventBus.getDefault().d(new GlobalEvent.ShiftRequestUpdated(
                                    fetchedShiftRequest));
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });

                LogHelper.log(networkError.toString(), 1);
                return;
            }
        }

        super.handleNetworkError(networkError, params);
    }

    /**
     * The local row named by the error code is deleted, using the id stored in the bundle under
     * the matching key. An error event follows in every case, even when the bundle is null: a
     * generic error carrying the message, or a service-not-responding error when the message is
     * empty.
     */
    private void handleNotFoundError(NetworkError networkError, Bundle params) {
        String errorMessage = networkError.getMessage();
        if (params == null) {
            LogHelper.log("Bundle is null when not expected", 0);
        } else if (networkError.containsErrorCode("TeamNotFound")) {
            String teamId = params.getString("teamIdKey", null);
            if (!TextUtils.isEmpty(teamId)) {
                deleteTeamById(teamId);
            } else {
                LogHelper.log("Team id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ConversationNotFound") ||
                networkError.containsErrorCode("UserNotInConversation")) {
            String conversationId = params.getString("conversationIdKey", null);
            if (!TextUtils.isEmpty(conversationId)) {
                removeConversation(conversationId);
            } else {
                LogHelper.log("Conversation id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("MemberNotFound")) {
            String memberId = params.getString("memberIdKey", null);
            if (!TextUtils.isEmpty(memberId)) {
                deleteMemberById(memberId);
            } else {
                LogHelper.log("Member id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("RoleNotFound")) {
            String roleId = params.getString("roleIdKey", null);
            if (!TextUtils.isEmpty(roleId)) {
                deleteRoleById(roleId);
            } else {
                LogHelper.log("Role id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ShiftNotFound")) {
            String shiftId = params.getString("shiftIdKey", null);
            if (!TextUtils.isEmpty(shiftId)) {
                deleteShiftById(shiftId);
            } else {
                LogHelper.log("Shift id is null when not expected", 1);
            }
        } else {
            LogHelper.log("Unhandled Not Found: " + errorMessage, 1);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            EventBus.getDefault().d(new ErrorEvent.GenericError(errorMessage));
        } else {
            EventBus.getDefault().d(new ErrorEvent.ServiceNotRespondingError());
        }
    }

    /**
     * A full sync is requested before any targeted reload, whatever the conflict code. Unlike the
     * not-found path, an error event is raised here only when the message is non-empty.
     */
    private void handleConcurrencyConflict(NetworkError networkError, Bundle params) {
        String errorMessage = networkError.getMessage();

        // Sync everything
        EventBus.getDefault().d(new GlobalEvent.SyncRequested());

        if (networkError.containsErrorCode("ConversationUpdateConflict")) {
            final String conversationId = params.getString("conversationIdKey", null);
            if (!TextUtils.isEmpty(conversationId)) {
                loadConversation(conversationId, new ServiceCallbacks.ConversationCallback() {
                    @Override
                    public void onResult(Conversation conversation) {
                        EventBus.getDefault().d(new GlobalEvent.ConversationUpdated(
                                conversation.getId(), false));
                    }

                    @Override public void onError() {}
                });
            } else {
                LogHelper.log("Conversation id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("MemberUpdateConflict")) {
            String memberId = params.getString("memberIdKey", null);
            if (!TextUtils.isEmpty(memberId)) {
                // The member is refetched, but the result is not used here.
                fetchMember(memberId, new Callbacks.FormCallback() {
                    @Override
                    public void onResult(Member member) {
                    }
                });
            } else {
                LogHelper.log("Member id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ShiftUpdateConflict")) {
            String shiftId = params.getString("shiftIdKey", null);
            if (!TextUtils.isEmpty(shiftId)) {
                fetchShiftById(shiftId, new ServiceCallbacks.PayloadCallback() {
                    @Override
                    public void onResult(Shift shift) {
                        EventBus.getDefault().d(new GlobalEvent.ShiftUpdated(shift));
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                LogHelper.log("Shift id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ShiftRequestUpdateConflict")) {
            String shiftRequestId = params.getString("shiftRequestIdKey", null);
            if (!TextUtils.isEmpty(shiftRequestId)) {
                fetchShiftRequestById(shiftRequestId, new ServiceCallbacks.RequestCallback() {
                    @Override
                    public void onResult(ShiftRequest request) {
                        EventBus.getDefault().d(new GlobalEvent.ShiftRequestUpdated(request));
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                LogHelper.log("Shift request id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("TeamUpdateConflict")) {
            // A team conflict needs no id from the bundle; the team info is synced as a whole.
            syncTeamInfo();
        } else {
            LogHelper.log("Unhandled Concurrency Conflict: " + errorMessage, 1);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            EventBus.getDefault().d(new ErrorEvent.GenericError(errorMessage));
        }
    }

    /**
     * The conversation row, its membership rows and its message rows are all deleted by
     * conversation id. Listeners are told only after all three deletes.
     */
    private void removeConversation(String conversationId) {
        daoSession.getConversationDao().g(conversationId);
        daoSession.getConversationToUserDao().i()
                .a(ConversationToUserDao.Properties.ConversationId.a(conversationId))
                .b().b();
        daoSession.getMessageDao().i()
                .a(MessageDao.Properties.ConversationId.a(conversationId))
                .b().b();

        EventBus.getDefault().d(
                new GlobalEvent.ConversationDeleted(conversationId));
    }

    /*****************************************
     * Action Functions
     */
    @Override
    public void setConversationTitle(final String conversationId,
                                     final String title,
                                     final ServiceCallbacks.ShiftCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) callback.onError();
            return;
        }

        final Team team = getCurrentTeam();

        RetrofitCallbackWithTicketFailure retroCallback = new RetrofitCallbackWithTicketFailure() {
            @Override
            public void success(Object object) {
                handleResponse((SetConversationTitle.JsonResponse) object);
            }

            public void handleResponse(final SetConversationTitle.JsonResponse response) {
                invalidateDatabase();
                updateConversation(response.conversationId, response.title, response.lastModifiedTime,
                        true, callback);
                updateUnreadCounts(response.unreadUserConversations, response.unreadTeamConversations,
                        response.unreadConversations);
            }

            @Override
            public void failure(Call call, NetworkError networkError) {
                if (callback != null) callback.onError();
                Bundle bundle = new Bundle();
                bundle.putString("teamIdKey", team.getId());
                bundle.putString("conversationIdKey", conversationId);
                handleNetworkError(networkError, bundle);
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) callback.onError();
            }
        };

        if (session.getAppSettings().useUserBasedConversations) {
            requestSetConversationTitle(team.getTenantId(), conversationId, title, retroCallback);
        } else {
            setTeamConversationTitle(team.getTenantId(), team.getId(), conversationId, title, retroCallback);
        }
    }

    /**
     * Both the current user id and the conversation id are required. The row key is
     * joinIds(conversationId, currentUserId). A missing row is logged, not created. All three
     * fields are overwritten together, so passing a null muteUntil clears it.
     */
    private void setConversationOptions(String conversationId,
                                        boolean mutedPermanently, boolean isArchived, Date muteUntil) {
        final String currentUserId = session.getCurrentUserId();

        if (TextUtils.isEmpty(currentUserId)) {
            LogHelper.log("CurrentUserId is null when trying to set conversation options", 1);
        } else if (TextUtils.isEmpty(conversationId)) {
            LogHelper.log("ConversationId is null when trying to set conversation options", 1);
        } else {
            String conversationToUserId = ConversationToUser.joinIds(conversationId, currentUserId);

            ConversationToUser conversationToUser = (ConversationToUser) daoSession.
                    getConversationToUserDao().c(conversationToUserId);
            if (conversationToUser != null) {
                conversationToUser.setMutedPermanently(mutedPermanently);
                conversationToUser.setArchived(isArchived);
                conversationToUser.setMuteUntil(muteUntil);
                conversationToUser.save();
            } else {
                LogHelper.log("ConversationToUser not found: " + conversationToUserId, 1);
            }
        }
    }

    /**
     * @return the new last read time, or null if nothing was updated
     */
    private Date updateLastReadTime(Conversation conversation, Date lastReadTime, String userId) {
        // Returns null when the membership row is missing or the conversation has no unread
        // messages for it. When the row is missing, the lookup below only logs and writes no read
        // time, even though one was given.
        Date targetTime = null;
        ConversationToUser conversationToUser = TextUtils.isEmpty(userId) ?
            null : conversation.getConversationToUser(userId);
        final String conversationId = conversation.getId();

        if (conversationToUser == null || TextUtils.isEmpty(userId)) {
            getConversationToUser(conversationId, userId, new Callbacks.BucketCallback() {
                @Override
                public void onResult(ConversationToUser conversationToUser) {
                    if (conversationToUser == null) {
                        LogHelper.log("conversationToUser cannot be found for conversation: "
                                + conversationId, 1);
                    }
                }
            });

        } else if (conversation.hasUnread(conversationToUser)) {
            conversationToUser.setLastReadTime(lastReadTime);
            conversationToUser.save();
            targetTime = lastReadTime;
        }

        return targetTime;
    }

    private void updateLastModifiedTime(Conversation conversation, Date lastModifiedTime) {
        // A null time leaves the conversation untouched. Otherwise the write is scheduled and its
        // id is recorded with no callback.
        if (lastModifiedTime != null) {
            conversation.setLastModifiedTime(lastModifiedTime);
            int queryId = asyncSession.a(conversation).k();
            pendingCallbacks.put(queryId, null);
        }
    }
}
