package ols.microsoft.com.shiftr.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ols.microsoft.com.sharedhelperutils.logging.ScoutLogger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.MessageAttachment;
import microsoft.com.shiftr.model.MessageFeed;
import microsoft.com.shiftr.model.MessageFeedToAffectedUser;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.UserDao;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.ShiftrGcmListenerService;
import ols.microsoft.com.shiftr.network.commands.DeleteRequest;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffManagerAccept;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffManagerDecline;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffReceiverAccept;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffReceiverDecline;
import ols.microsoft.com.shiftr.network.model.response.MessageResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

/**
 * Service that sends shift-request and swap-handoff calls to the server, writes the results into
 * the local database through asyncSession, and keeps the next-shift reminder alarm in step with
 * the current member's shifts. Every queued database write is recorded in pendingCallbacks under
 * the int token returned when it is queued.
 */
public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {
    private static final String TAG = null;
    private static final Date defaultDate = null;
    private DaoSession daoSession;
    private org.greenrobot.a.a.e asyncSession;
    /**
     * Maps each queued write's token to the action to run when it completes. A null value means
     * the caller attached no follow-up to that write. The key is the token itself, so a token must
     * be put here right after its write is queued.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

    public class LocalBinder extends Binder {
        /**
         * @return this instance of the service
         */
        public DataService getService() {
            // Return this instance of ShiftrDataService so clients can call public methods
            return ShiftrDataService.this;
        }
    }

    /**
     * Rewrites each message creator that is a member id into that member's user id, then hands the
     * messages to storeMessageFeeds. If there is no current user id, local data is cleared and
     * nothing is stored. A null or empty list is also not stored, and callback is not called in
     * either case.
     */
    private void storeMessagesWithCreators(final List<MessageResponse> list, final int level, final Callbacks.GroupsCallback callback) {
        final String currentUserId = session.getCurrentUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            ScoutLogger.log("currentUserId is null when not expected, reset data without logout", 1);
            clearLocalData();
        } else {
            final Set<String> memberIds = new HashSet<>();
            if (list != null && !list.isEmpty()) {
                for (MessageResponse messageResponse : list) {
                    // Only member ids need a lookup; creator ids of any other form are kept as
                    // they are.
                    if (Member.isMemberId(messageResponse.creatorId)) {
                        memberIds.add(messageResponse.creatorId);
                    }
                }
                getMemberMap(memberIds, new Callbacks.FormMapCallback() {
                    @Override
                    public void onMapLoaded(HashMap<String, Member> memberIdToMemberMap) {
                        for (MessageResponse messageResponse : list) {
                            if (Member.isMemberId(messageResponse.creatorId)) {
                                // replace and store message as created by shift user id
                                Member member = memberIdToMemberMap.get(messageResponse.creatorId);
                                if (member != null) {
                                    // If the member is not found in the map, the creator id stays
                                    // as the member id.
                                    messageResponse.creatorId = member.getUserIdOrDefault();
                                }
                            }
                        }
                        List<Message2> messages = Message2.fromResponses(currentUserId, list);
                        // A level of 3 leaves each message with the level set by
                        // Message2.fromResponses. Any other value, for example 1, is written onto
                        // every message in the batch.
                        if (level != 3) {
                            for (Message2 message : messages) {
                                message.setLevel(level);
                            }
                        }
                        storeMessageFeeds(messages, list, callback);
                    }
                });
            }
        }
    }

    /**
     * Stores messages with level 3, so no level is overridden.
     */
    private void storeMessages(List<MessageResponse> responseList, Callbacks.GroupsCallback callback) {
        storeMessagesWithCreators(responseList, 3, callback);
    }

    /**
     * Builds attachments, feeds and feed-to-user rows from the responses, then queues four writes
     * in a fixed order. callback.onSuccess(messages) is attached only to the last write, the
     * affected-user rows. The first three writes carry no follow-up.
     */
    private void storeMessageFeeds(final List<Message2> messages, final List<MessageResponse> responses, final Callbacks.GroupsCallback callback) {
        final List<MessageAttachment> attachments = new ArrayList<>();
        final List<MessageFeed> feeds = new ArrayList<>();
        final List<MessageFeedToAffectedUser> affectedUsers = new ArrayList<>();
        Set<String> memberIds = new HashSet<>();
        // The first pass only gathers member ids, so every needed member can be loaded in a single
        // getMemberMap call before any rows are built.
        for (MessageResponse response : responses) {
            // Get all ids to fetch corresponding users for userToMember mapping
            if (response.messageFeed != null) {
                if (response.messageFeed.feedAffectedMemberIds != null) {
                    memberIds.addAll(response.messageFeed.feedAffectedMemberIds);
                }
                if (Member.isMemberId(response.messageFeed.feedCreatorId)) {
                    memberIds.add(response.messageFeed.feedCreatorId);
                }
            }
        }

        getMemberMap(memberIds, new Callbacks.FormMapCallback() {
            @Override
            public void onMapLoaded(HashMap<String, Member> memberIdToMemberMap) {
                HashSet<String> userIds = new HashSet<>();
                for (MessageResponse response : responses) {
                    attachments.addAll(MessageAttachment.fromResponses(response.messageAttachments, response.id, response.teamId));
                    if (response.messageFeed != null) {
                        if (Member.isMemberId(response.messageFeed.feedCreatorId)) {
                            Member creator = memberIdToMemberMap.get(response.messageFeed.feedCreatorId);
                            if (creator != null) {
                                // replace and store feed as created by shift user id
                                response.messageFeed.feedCreatorId = creator.getUserIdOrDefault();
                                userIds.add(creator.getUserIdOrDefault());
                            }
                        } else {
                            userIds.add(response.messageFeed.feedCreatorId);
                        }
                        // populate affected users with user and member ids
                        Set<String> affectedUserIds = new HashSet<>();
                        if (response.messageFeed.feedAffectedUserIds != null) {
                            affectedUserIds.addAll(response.messageFeed.feedAffectedUserIds);
                            userIds.addAll(response.messageFeed.feedAffectedUserIds);
                        }
                        if (response.messageFeed.feedAffectedMemberIds != null) {
                            for (String memberId : response.messageFeed.feedAffectedMemberIds) {
                                Member member = memberIdToMemberMap.get(memberId);
                                if (member != null) { // member may not have been matched so we don't want uninvited users on feed
                                    String userId = member.getUserId();
                                    if (!TextUtils.isEmpty(userId)) { // Member may not converted to User and this is okay for message feed
                                        affectedUserIds.add(userId);// Might be redundant since user id might be passed in as well
                                        userIds.add(userId);
                                    }
                                }
                            }

                        }
                        // A feed row is stored only if at least one affected user was resolved. An
                        // affected member with no matched user adds no row.
                        if (!affectedUserIds.isEmpty()) {
                            for (String userId : affectedUserIds) {
                                // One row per distinct user, keyed by joining the feed id and the
                                // user id. Because affectedUserIds is a set, a user named both
                                // directly and through a member gets a single row.
                                affectedUsers.add(new MessageFeedToAffectedUser(MessageFeedToAffectedUser.joinKeys(response.messageFeed.id, userId), response.messageFeed.id, userId));
                            }
                            feeds.add(MessageFeed.fromResponse(response.messageFeed, response.id));
                        } else {
                            messages.remove(response);
                        }
                    }
                }
                // Join member and user ids
                getUsersByIds(new ArrayList<>(userIds), new Callbacks.ShiftListLoadCallback() {
                    @Override
                    public void onLoaded(List<User> users) {
                        int token = asyncSession.b(Message2.class, messages).k();
                        pendingCallbacks.put(token, null);
                        token = asyncSession.b(MessageAttachment.class, attachments).k();
                        pendingCallbacks.put(token, null);
                        token = asyncSession.b(MessageFeed.class, feeds).k();
                        pendingCallbacks.put(token, null);
                        token = asyncSession.b(MessageFeedToAffectedUser.class, affectedUsers).k();
                        // Only this last write reports success, so the messages are handed back
                        // after all four writes have been queued.
                        pendingCallbacks.put(token, new DbWriteCallback() {
                            @Override
                            public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                callback.onSuccess(messages);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void deleteShiftRequest(final String shiftRequestId, final ServiceCallbacks.RequestCallback callback) {
        if (isNetworkAvailable() && ensureCurrentTeam()) {
            final Team team = getCurrentTeam();
            // if network is available we hit the server
            deleteRequest(team.getTenantId(), team.getId(), shiftRequestId, new RetrofitCallbackWithTicketFailure() {
                @Override
                public void success(Object data) {
                    handleResponse((DeleteRequest.JsonResponse) data);
                }

                public void handleResponse(DeleteRequest.JsonResponse response) {
                    // The local database is invalidated before the server result is written, so
                    // the write below lands on the invalidated state.
                    invalidateDatabase();
                    final ShiftRequest deletedRequest = ShiftRequest.fromResponse(response.deletedShiftRequest);
                    // On completion, an error is reported through showError and the callback is
                    // not told of success. Without an error, the deleted request is passed to
                    // onSuccess.
                    int token = asyncSession.a(deletedRequest).k();
                    pendingCallbacks.put(token, new DbWriteCallback() {
                        @Override
                        public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                            if (operation.h()) {
                                ShiftrDataService.this.showError(operation.a());
                            } else {
                                callback.onSuccess(deletedRequest);
                            }
                        }
                    });
                }

                @Override
                public void failure(Call requestCall, NetworkError error) {
                    // callback may be null here. A null callback skips the notice, but the error
                    // is still handled.
                    if (callback != null) {
                        callback.onFailure();
                    }
                    // The team id and request id travel with the error so handleNetworkError can
                    // refer to the request that failed.
                    Bundle bundle = new Bundle();
                    bundle.putString("teamIdKey", team.getId());
                    bundle.putString("shiftRequestIdKey", shiftRequestId);
                    ShiftrDataService.this.handleNetworkError(error, bundle);
                }

                @Override
                public void onTicketFail(Exception e) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void acceptSwapHandoffAsReceiver(final ShiftRequest shiftRequest, String note,
                                            final ServiceCallbacks.RequestListCallback callback) {
        if (isNetworkAvailable() && ensureCurrentTeam()) {
            final Team team = getCurrentTeam();
            acceptSwapHandoffAsReceiver(team.getTenantId(), team.getId(),
                    shiftRequest.getId(), note, shiftRequest.getETag(),
                    new RetrofitCallbackWithTicketFailure() {
                        @Override
                        public void success(Object data) {
                            handleResponse((SwapHandoffReceiverAccept.JsonResponse) data);
                        }

                        public void handleResponse(SwapHandoffReceiverAccept.JsonResponse response) {
                            invalidateDatabase();
                            getTagsByMember(response.unreadShiftRequests);
                            // Deleted and replacement shifts are each optional in this reply.
                            // Every list that is present posts its own global event once its write
                            // completes.
                            if (response.deletedShifts != null) {
                                final List<Shift> deletedShifts = Shift.fromResponses(response.deletedShifts, true);
                                int shiftsDeletedToken = asyncSession.b(Shift.class, deletedShifts).k();
                                pendingCallbacks.put(shiftsDeletedToken, new DbWriteCallback() {
                                    @Override
                                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                        EventBus.getDefault().post(new GlobalEvent.ShiftsDeleted(deletedShifts));
                                    }
                                });
                            }

                            if (response.replacementShifts != null) {
                                final List<Shift> replacementShifts = Shift.fromResponses(response.replacementShifts, true);
                                int shiftsAddedToken = asyncSession.b(Shift.class, replacementShifts).k();
                                pendingCallbacks.put(shiftsAddedToken, new DbWriteCallback() {
                                    @Override
                                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                        EventBus.getDefault().post(new GlobalEvent.ShiftsAdded(replacementShifts));
                                    }
                                });
                            }
                            // callback.onSuccess runs only when the reply carries at least one
                            // updated request. With a null or empty list, only the shift events
                            // above are posted.
                            if (response.updatedShiftRequests != null && !response.updatedShiftRequests.isEmpty()) {
                                final List<ShiftRequest> updatedRequests = ShiftRequest.fromResponses(response.updatedShiftRequests);
                                int token = asyncSession.b(ShiftRequest.class, updatedRequests).k();
                                pendingCallbacks.put(token, new DbWriteCallback() {
                                    @Override
                                    public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                        callback.onSuccess(updatedRequests);
                                    }
                                });
                            }
                        }

                        @Override
                        public void failure(Call requestCall, NetworkError error) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("teamIdKey", team.getId());
                            bundle.putString("shiftRequestIdKey", shiftRequest.getId());
                            ShiftrDataService.this.handleNetworkError(error, bundle);
                        }

                        @Override
                        public void onTicketFail(Exception e) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void declineSwapHandoffAsReceiver(final ShiftRequest shiftRequest, String note,
                                             final ServiceCallbacks.RequestCallback callback) {
        if (isNetworkAvailable() && ensureCurrentTeam()) {
            final Team team = getCurrentTeam();
            declineSwapHandoffAsReceiver(team.getTenantId(), team.getId(),
                    shiftRequest.getId(), note, shiftRequest.getETag(),
                    new RetrofitCallbackWithTicketFailure() {
                        @Override
                        public void success(Object data) {
                            handleResponse((SwapHandoffReceiverDecline.JsonResponse) data);
                        }

                        public void handleResponse(SwapHandoffReceiverDecline.JsonResponse response) {
                            invalidateDatabase();
                            // Unread shift requests in the reply are passed to getTagsByMember
                            // before the updated request is written.
                            getTagsByMember(response.unreadShiftRequests);

                            final ShiftRequest updatedRequest = ShiftRequest.fromResponse(response.shiftRequest);
                            int token = asyncSession.a(updatedRequest).k();
                            pendingCallbacks.put(token, new DbWriteCallback() {
                                @Override
                                public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                    callback.onSuccess(updatedRequest);
                                }
                            });
                        }

                        @Override
                        public void failure(Call requestCall, NetworkError error) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("teamIdKey", team.getId());
                            bundle.putString("shiftRequestIdKey", shiftRequest.getId());
                            ShiftrDataService.this.handleNetworkError(error, bundle);
                        }

                        @Override
                        public void onTicketFail(Exception e) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void acceptSwapHandoffAsManager(final ShiftRequest shiftRequest, String note,
                                           final ServiceCallbacks.RequestListCallback callback) {
        if (isNetworkAvailable() && ensureCurrentTeam()) {
            final Team team = getCurrentTeam();
            acceptSwapHandoffAsManager(team.getTenantId(), team.getId(),
                    shiftRequest.getId(), note, shiftRequest.getETag(),
                    new RetrofitCallbackWithTicketFailure() {
                        @Override
                        public void success(Object data) {
                            handleResponse((SwapHandoffManagerAccept.JsonResponse) data);
                        }

                        public void handleResponse(SwapHandoffManagerAccept.JsonResponse response) {
                            invalidateDatabase();
                            getTagsByMember(response.unreadShiftRequests);

                            final List<Shift> deletedShifts = Shift.fromResponses(response.deletedShifts, true);
                            int shiftsDeletedToken = asyncSession.b(Shift.class, deletedShifts).k();
                            pendingCallbacks.put(shiftsDeletedToken, new DbWriteCallback() {
                                @Override
                                public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                    EventBus.getDefault().post(new GlobalEvent.ShiftsDeleted(deletedShifts));
                                }
                            });

                            final List<Shift> replacementShifts = Shift.fromResponses(response.replacementShifts, true);
                            int shiftsAddedToken = asyncSession.b(Shift.class, replacementShifts).k();
                            pendingCallbacks.put(shiftsAddedToken, new DbWriteCallback() {
                                @Override
                                public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                    EventBus.getDefault().post(new GlobalEvent.ShiftsAdded(replacementShifts));
                                }
                            });

                            final List<ShiftRequest> updatedRequests = ShiftRequest.fromResponses(response.updatedShiftRequests);
                            int token = asyncSession.b(ShiftRequest.class, updatedRequests).k();
                            pendingCallbacks.put(token, new DbWriteCallback() {
                                @Override
                                public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                    // ShiftRequestsUpdated is posted before onSuccess, so event
                                    // subscribers hear of the change before the caller does.
                                    EventBus.getDefault().post(new GlobalEvent.ShiftRequestsUpdated(updatedRequests));
                                    callback.onSuccess(updatedRequests);
                                }
                            });
                        }

                        @Override
                        public void failure(Call requestCall, NetworkError error) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("teamIdKey", team.getId());
                            bundle.putString("shiftRequestIdKey", shiftRequest.getId());
                            ShiftrDataService.this.handleNetworkError(error, bundle);
                        }

                        @Override
                        public void onTicketFail(Exception e) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void declineSwapHandoffAsManager(final ShiftRequest shiftRequest, String note,
                                            final ServiceCallbacks.RequestCallback callback) {
        if (isNetworkAvailable() && ensureCurrentTeam()) {
            final Team team = getCurrentTeam();
            declineSwapHandoffAsManager(team.getTenantId(), team.getId(),
                    shiftRequest.getId(), note, shiftRequest.getETag(),
                    new RetrofitCallbackWithTicketFailure() {
                        @Override
                        public void success(Object data) {
                            handleResponse((SwapHandoffManagerDecline.JsonResponse) data);
                        }

                        public void handleResponse(SwapHandoffManagerDecline.JsonResponse response) {
                            invalidateDatabase();
                            getTagsByMember(response.unreadShiftRequests);

                            final ShiftRequest updatedRequest = ShiftRequest.fromResponse(response.shiftRequest);
                            int token = asyncSession.a(updatedRequest).k();
                            pendingCallbacks.put(token, new DbWriteCallback() {
                                @Override
                                public void onOperationCompleted(org.greenrobot.a.a.b operation) {
                                    callback.onSuccess(updatedRequest);
                                }
                            });
                        }

                        @Override
                        public void failure(Call requestCall, NetworkError error) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("teamIdKey", team.getId());
                            bundle.putString("shiftRequestIdKey", shiftRequest.getId());
                            ShiftrDataService.this.handleNetworkError(error, bundle);
                        }

                        @Override
                        public void onTicketFail(Exception e) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
        } else if (callback != null) {
            callback.onFailure();
        }
    }

    @Subscribe
    public void onEvent(GlobalEvent.NextShiftNotificationReceived event) {
        scheduleNextShiftAlarm(event.getStartTime());
    }

    /**
     * Any change to shifts reschedules the reminder, so the alarm follows the current earliest
     * shift.
     */
    @Subscribe
    public void onEvent(GlobalEvent.IShiftsModified event) {
        scheduleNextShiftNotification();
    }

    @Subscribe
    public void onEvent(GlobalEvent.DownloadAzureStorageToken event) {
        refreshBlobToken();
    }

    /**
     * Logs the failure and posts UnexpectedError so the UI can react. throwable must not be null.
     */
    private void showError(Throwable throwable) {
        ScoutLogger.log(throwable.getMessage(), 1);
        throwable.printStackTrace();
        EventBus.getDefault().post(new ErrorEvent.UnexpectedError());
    }

    private interface ShiftDataCallback {
        void onDataLoaded(List<Shift> shifts, List<TagToShift> shiftToTags, List<ShiftBreak> shiftBreaks);
    }

    /**
     * Update alarm on shift modifications
     *
     * @param shift Shift for which alarm should be canceled
     */
    private void cancelNextShiftAlarm(Shift shift) {
        if (currentMember() == null) {
            ScoutLogger.log("Current member cannot be null", 1);
            return;
        }
        if (shift == null) {
            ScoutLogger.log("Shift cannot be null", 1);
            return;
        }
        // If shift belongs to current member
        if (currentMember().equals(shift.getMember()) &&
                (shift.getStartTime().after(new Date()) || shift.isDeleted())) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The PendingIntent built for any shift matches the one that is pending. Android
            // compares the component and request code of a PendingIntent and ignores its extras,
            // so this cancels the single next-shift alarm whichever shift it was set for.
            PendingIntent intent = buildNextShiftAlarmIntent(shift);
            alarmManager.cancel(intent);
            // Reschedule alarm
            scheduleNextShiftNotification();
        }
    }

    /**
     * Always uses request code 0 and the same receiver, so only one next-shift alarm can exist at
     * a time. FLAG_UPDATE_CURRENT replaces the extras of an existing intent with this shift's
     * values.
     */
    private PendingIntent buildNextShiftAlarmIntent(Shift shift) {
        long timeUntilShift = getResources().getInteger(R.integer.time_to_notify_before_next_shift_time_ms);
        Intent alarmIntent = new Intent(this, ShiftrGcmListenerService.NextShiftAlarmReceiver.class);
        alarmIntent.putExtra("NextShiftTimeUntilShift", timeUntilShift);
        alarmIntent.putExtra("NextShiftId", shift.getId());
        alarmIntent.putExtra("NextShiftTeamId", shift.getTeam().getId());
        alarmIntent.putExtra("NextShiftStartTime", shift.getStartTime().getTime());
        return PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void scheduleNextShiftNotification() {
        scheduleNextShiftAlarm(getResources().getInteger(R.integer.time_to_notify_before_next_shift_time_ms));
    }

    /**
     * Looks up the first shift starting on or after now plus timeUntilShift and sets an alarm for
     * that shift's start minus the configured lead time. Nothing is scheduled without a current
     * member or a matching shift.
     */
    public void scheduleNextShiftAlarm(final long timeUntilShift) {
        final Date nowDate = new Date();
        final Date policyNotificationDate = new Date(nowDate.getTime() + timeUntilShift);
        if (getCurrentMember(true) != null) {
            queryFirstShiftOnDate(policyNotificationDate, true, true, new Callbacks.PayloadCallback() {
                @Override
                public void onResult(Shift shift) {
                    if (shift != null) {
                        long timeBeforeShift = getResources().getInteger(R.integer.time_to_notify_before_next_shift_time_ms);
                        // For example, with a lead time of 900000 ms and a shift at 10:00, the
                        // alarm is at 9:45.
                        long shiftNotificationTimeMS = shift.getStartTime().getTime() - timeBeforeShift;
                        Date notificationDate = new Date();
                        // If that moment has already passed, the alarm is moved to one second from
                        // now. In the example, a call at 9:50 sets the alarm for 9:50:01, so a
                        // late reminder still fires instead of being dropped.
                        if (notificationDate.after(new Date(shiftNotificationTimeMS))) {
                            Date secondLater = new Date(notificationDate.getTime() + 1000);
                            shiftNotificationTimeMS = secondLater.getTime();
                        }
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // nowDate was taken before the query ran, so after the move above the time
                        // is normally later than nowDate. Only a time not after nowDate reaches
                        // the log branch.
                        if (shiftNotificationTimeMS > nowDate.getTime()) {
                            try {
                                // From KitKat on, set() may be delayed and batched with other
                                // alarms, so setExact is used to keep the reminder on time. Older
                                // versions fire set() at the requested time.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, shiftNotificationTimeMS, buildNextShiftAlarmIntent(shift));
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, shiftNotificationTimeMS, buildNextShiftAlarmIntent(shift));
                                }
                            } catch (Exception e) {
                                ScoutLogger.log("Setting reminder alarm failed", e, 1);
                            }
                        } else {
                            ScoutLogger.log("Time to notify should be in the future", 1);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void updateUserFromResponse(UserResponse response) {
        super.updateUserFromResponse(response);
        User user;
        UserDao dao = daoSession.getUserDao();
        if (dao != null) {
            user = (User) dao.c(response.userId);
            // When no stored user is found for response.userId, the session's current user is
            // updated instead. If both are absent, nothing is written.
            if (user == null) {
                user = session.getCurrentUser();
            }
            if (user != null) {
                // The user's existing mUpn and upnKey are passed back in alongside the response.
                User.updateFromResponse(user, response, user.mUpn, user.upnKey);
                int token = asyncSession.a(user).k();
                pendingCallbacks.put(token, null);
            }
        }
    }
}
