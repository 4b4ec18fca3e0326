package ols.microsoft.com.shiftr.service;

import android.app.Activity;
import android.os.Binder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ols.microsoft.com.sharedhelperutils.logging.AppLogger;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.TimeOffReason;
import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.network.model.notification.LeaveConversationNotification;
import ols.microsoft.com.shiftr.network.model.notification.NotificationWrapper;
import ols.microsoft.com.shiftr.network.model.notification.SetConversationOptionsNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetConversationReadNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetConversationTitleNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationOptionsNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationReadNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationTitleNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTimeOffReasonsNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateWorkPreferencesNotification;
import ols.microsoft.com.shiftr.network.model.notification.UserParticipantLeftNotification;
import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;
import ols.microsoft.com.shiftr.network.model.response.UserReadResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.utils.Logger;

import org.greenrobot.eventbus.Subscribe;

public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {
    private static final String TAG = null;
    private static final Date defaultDate = null;

    /**
     * This lets a client bound in the same process call the service directly.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }

	private interface ShiftDataCallback {
		void onDataLoaded(List<Shift> shifts,
                          List<TagToShift> shiftTags,
                          List<ShiftBreak> breaks);
	}

    // data
    private org.greenrobot.a.a.e asyncSession;
    private SyncState syncState;


    // activity flag
    private boolean activityVisible = false;

    // sync
    private boolean isSyncing = false;
    private int pendingOps;
    private boolean pendingSync;
    private boolean pendingFullSync;

    /**
     * This is keyed by the id returned when an async write is queued. Each entry is stored only
     * after its id is known, one callback per queued write.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

    private void handleLeaveConversation(com.google.gson.n params) {
        final LeaveConversationNotification notification =
                NotificationParser.parse(params, LeaveConversationNotification.class);

        // convert member ids to user ids and send notification to service

        final UserParticipantLeftNotification participantLeft = new UserParticipantLeftNotification();
        participantLeft.conversationId = notification.conversationId;
        participantLeft.lastModifiedTime = notification.lastModifiedTime;
        participantLeft.userReads = new ArrayList<>();

        Set<String> memberIds = new HashSet<>();
        memberIds.add(notification.leavingMemberId);
        if (notification.conversationReads != null) {
            for (MemberReadResponse memberRead : notification.conversationReads) {
                memberIds.add(memberRead.memberId);
            }
        }
        // The outgoing notification is completed only inside this callback. When the leaving
        // member is missing or has no user id, no participant is removed.
        getMemberMap(memberIds, new Callbacks.FormMapCallback() {
            @Override
            public void onMapLoaded(HashMap<String,Member> members) {
                // The leaving member was added to the lookup set before the reads, so it is
                // resolved even when it has no read entry. The set also removes a duplicate when
                // it does have one.
                Member leavingMember = members.get(notification.leavingMemberId);
                if (leavingMember == null) {
                    return;
                }
                String leavingUserId = leavingMember.getUserIdOrDefault();
                if (TextUtils.isEmpty(leavingUserId)) {
                    return;
                }
                participantLeft.userId = leavingUserId;
                participantLeft.leavingUserId = leavingUserId;

                // Reads whose member is not found or has no user id are dropped silently. The rest
                // keep their original read time under the user id.
                if (notification.conversationReads != null) {
                    for (MemberReadResponse memberRead : notification.conversationReads) {
                        Member member = members.get(memberRead.memberId);
                        if (member != null) {
                            String userId = member.getUserIdOrDefault();
                            if (!TextUtils.isEmpty(userId)) {
                                participantLeft.userReads.add(new UserReadResponse(userId, memberRead.userLastReadTime));
                            }
                        }
                    }
                }

                // Only user ids reach this call. Member ids never leave this handler.
                removeParticipant(participantLeft);
            }
        });
    }

    private void handleConversationRead(com.google.gson.n params) {
        final SetConversationReadNotification notification =
                NotificationParser.parse(params, SetConversationReadNotification.class);

        // convert from notification with member ids to notification with user ids

        final SetUserConversationReadNotification userNotification = new SetUserConversationReadNotification();
        userNotification.conversationId = notification.conversationId;
        userNotification.lastModifiedTime = notification.lastModifiedTime;
        userNotification.userReads = new ArrayList<>();
        // When memberReads is null this notification produces no update at all. The leave and
        // title handlers still proceed when their read lists are null.
        if (notification.memberReads != null) {

            // get user ids for all given members, plus the member who read

            Set<String> memberIds = new HashSet<>();
            for (MemberReadResponse memberRead : notification.memberReads) {
                memberIds.add(memberRead.memberId);
            }
            // The reader is looked up even when it has no entry in memberReads. It is used as the
            // notification's userId but is not added to userReads.
            if (!memberIds.contains(notification.memberId)) {
                memberIds.add(notification.memberId);
            }
            getMemberMap(memberIds, new Callbacks.FormMapCallback() {
                @Override
                public void onMapLoaded(HashMap<String,Member> members) {
                    Member member = members.get(notification.memberId);
                    if (member == null) {
                        return;
                    }
                    String userId = member.getUserIdOrDefault();
                    if (TextUtils.isEmpty(userId)) {
                        return;
                    }
                    // A missing reader, or one without a user id, cancels the whole update, not
                    // just its read entry.
                    userNotification.userId = userId;

                    for (MemberReadResponse memberRead : notification.memberReads) {
                        Member reader = members.get(memberRead.memberId);
                        if (reader != null) {
                            String readerUserId = reader.getUserIdOrDefault();
                            if (!TextUtils.isEmpty(readerUserId)) {
                                userNotification.userReads.add(new UserReadResponse(readerUserId, memberRead.userLastReadTime));
                            }
                        }
                    }

                    setConversationRead(userNotification);
                }
            });
        }
    }

    private void handleConversationTitleUpdated(com.google.gson.n params) {
        final SetConversationTitleNotification notification =
                NotificationParser.parse(params, SetConversationTitleNotification.class);

        // convert from notification with member ids to notification with user ids

        final SetUserConversationTitleNotification userNotification = new SetUserConversationTitleNotification();
        userNotification.lastModifiedTime = notification.lastModifiedTime;
        userNotification.conversationId = notification.conversationId;
        userNotification.title = notification.title;
        userNotification.userReads = new ArrayList<>();

        Set<String> memberIds = new HashSet<>();
        memberIds.add(notification.memberId);
        if (notification.conversationReads != null) {
            for (MemberReadResponse memberRead : notification.conversationReads) {
                memberIds.add(memberRead.memberId);
            }
        }
        getMemberMap(memberIds, new Callbacks.FormMapCallback() {
            @Override
            public void onMapLoaded(HashMap<String, Member> members) {
                // As with reads, the acting member must resolve to a non-empty user id, or the
                // title change is not applied.
                Member member = members.get(notification.memberId);
                if (member == null) {
                    return;
                }
                String userId = member.getUserIdOrDefault();
                if (TextUtils.isEmpty(userId)) {
                    return;
                }
                userNotification.userId = userId;

                if (notification.conversationReads != null) {
                    for (MemberReadResponse memberRead : notification.conversationReads) {
                        Member reader = members.get(memberRead.memberId);
                        if (reader != null) {
                            String readerUserId = reader.getUserIdOrDefault();
                            if (!TextUtils.isEmpty(readerUserId)) {
                                userNotification.userReads.add(new UserReadResponse(readerUserId, memberRead.userLastReadTime));
                            }
                        }
                    }
                }

                setConversationTitle(userNotification);
            }
        });
    }

    private void handleConversationOptionsUpdated(com.google.gson.n params) {
        final SetConversationOptionsNotification notification =
                NotificationParser.parse(params, SetConversationOptionsNotification.class);

        // convert from notification with member ids to notification with user ids

        final SetUserConversationOptionsNotification userNotification = new SetUserConversationOptionsNotification();
        // Only the conversation id is copied up front. The conversation user is built once the
        // member's user id is known.
        userNotification.conversationId = notification.conversationId;

        Set<String> memberIds = new HashSet<>();
        memberIds.add(notification.conversationMember.memberId);
        getMemberMap(memberIds, new Callbacks.FormMapCallback() {
            @Override
            public void onMapLoaded(HashMap<String,Member> members) {
                // This applies the update only when exactly one member came back for the single
                // requested id. A null, empty or larger map drops it.
                if (members == null || members.size() != 1) {
                    return;
                }
                String userId = members.get(notification.conversationMember.memberId).getUserIdOrDefault();
                if (TextUtils.isEmpty(userId)) {
                    return;
                }
                userNotification.conversationUser = notification.conversationMember.createConversationUserResponseFromMemberResponse(userId);
                setConversationOptions(userNotification);
            }
        });
    }

    private void handleWorkPreferencesUpdated(com.google.gson.n params) {
        UpdateWorkPreferencesNotification notification =
                NotificationParser.parse(params, UpdateWorkPreferencesNotification.class);
        // Only preferences for the session's own member are stored. Others are ignored without an
        // event.
        if (TextUtils.equals(notification.workPreferences.memberId, session.getMemberId())) {
            final List<WorkPreference> workPreferences =
                    WorkPreference.fromResponses(notification.workPreferences);
            // The write is queued asynchronously. Its returned id keys the callback, so the
            // WorkPreferencesUpdated event is tied to that write rather than posted here.
            int id = asyncSession.b(WorkPreference.class, workPreferences).k();
            pendingCallbacks.put(id, new DbWriteCallback() {
                @Override
                public void onDbWrite(org.greenrobot.a.a.b session) {
                    org.greenrobot.eventbus.c.a().d(new GlobalEvent.WorkPreferencesUpdated(workPreferences));
                }
            });
        }
    }

    private void handleTimeOffReasonsUpdated(com.google.gson.n params) {
        UpdateTimeOffReasonsNotification notification =
                NotificationParser.parse(params, UpdateTimeOffReasonsNotification.class);
        List<TimeOffReason> timeOffReasons = new ArrayList<>();
        if (notification.timeOffReasonsAdded != null) {
            timeOffReasons.addAll(TimeOffReason.fromResponses(notification.timeOffReasonsAdded));
        }
        if (notification.timeOffReasonsUpdated != null) {
            timeOffReasons.addAll(TimeOffReason.fromResponses(notification.timeOffReasonsUpdated));
        }
        if (notification.timeOffReasonsDeleted != null) {
            timeOffReasons.addAll(TimeOffReason.fromResponses(notification.timeOffReasonsDeleted));
        }
        // Added, updated and deleted reasons all go through this one write call, and nothing here
        // treats deletions differently. When all three lists are null, an empty list is still
        // queued and the event still fires.
        int id = asyncSession.b(TimeOffReason.class, timeOffReasons).k();
        pendingCallbacks.put(id, new DbWriteCallback() {
            @Override
            public void onDbWrite(org.greenrobot.a.a.b session) {
                org.greenrobot.eventbus.c.a().d(new GlobalEvent.TimeOffReasonsUpdated());
            }
        });
    }

    // sync

    @Subscribe
    public void onEvent(GlobalEvent.UpdateBadgeCounts event) {
        // Badge updates for any team other than the session's are ignored.
        if (TextUtils.equals(event.getTeamId(), session.getTeamId())) {
            updateUnreadCounts(event.getUnreadMessages(), event.getUnreadShifts(), event.getPendingRequests());
        }
    }

    @Subscribe
    public void onEvent(GlobalEvent.SyncRequested event) {
        // A requested sync is always a full sync with no completion callback.
        sync(true, (Callbacks.FinishCallback) null);
    }

    @Override
    public void sync(boolean fullSync, Callbacks.FinishCallback callback) {
        sync(fullSync, false, callback);
    }

    @Override
    public void sync(boolean fullSync, boolean performingSignIn, Callbacks.FinishCallback callback) {
        // Every external sync starts a new chain at zero calls, using the team id held by the sync
        // state.
        performSync(fullSync, performingSignIn, syncState.getTeamId(), 0, callback);
    }

    private void performSync(final boolean fullSync,
                             final boolean performingSignIn,
                             final String teamId,
                             final int numberOfApiCallsSoFar,
                             final Callbacks.FinishCallback callback) {

        Logger.logError("ShiftrService", "sync - ********** REQUESTED **********");

        // With no network the callback finishes immediately. No sync flags change and nothing is
        // reported, so a later request can start normally.
        if (!isNetworkAvailable()) {
            if (activityVisible) {
                Activity currentActivity = ShiftrApplication.getCurrentActivity();
                if (currentActivity != null) {
                    ShiftrApplication.getHockeyConfig().setCurrentActivity(currentActivity);
                }
            }
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        // only allow up to 50 operations at a time
        if (numberOfApiCallsSoFar >= 50) {
            Logger.logInfo("ShiftrService", "sync - ********** REQUEST LIMIT REACHED - CLIENT OUT OF SYNC **********");
            handleFailedSync(true);
            return;
        }

        // check if local data is ready
        if (!isAllDataReady() &&
                session.getUserId() != null &&
                !session.getUserId().isEmpty()) {
            Logger.logError("ShiftrService", "sync - requested while fetching data, ignore");
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        // set is syncing flag
        if (isSyncing) {
            Logger.logError("ShiftrService", "sync - requested while already performing a sync");
            pendingFullSync = true;
            if (callback != null) {
                callback.onFinished();
            }
            return;
        } else {
            Logger.logError("ShiftrService", "set isSyncing to true");
            isSyncing = true;
            // Starting a sync clears any full sync requested earlier, because this run now stands
            // in for it.
            pendingFullSync = false;
        }

        Logger.logError("ShiftrService", "sync - ********** STARTED **********");
        // pendingOps starts at the count carried in by the caller, so the
        // NumberOfSyncsToDrainQueue metric covers the whole chain of round trips, not just this
        // one.
        pendingOps = numberOfApiCallsSoFar;
        syncData(fullSync, performingSignIn, teamId, new SyncCallback() {
            @Override
            public void onSyncResult(List<NotificationWrapper> notifications, String newTeamId) {

                // An empty or null batch still continues the chain, with a count of 0 and the team
                // id returned by the server.
                if (notifications == null || notifications.isEmpty()) {
                    sync(fullSync, 0, newTeamId, callback, false);
                    return;
                }

                // After this batch is handled it is passed on to the continuation with
                // notifications.size() as the count.
                if (notifications.size() > 30) {
                    // more notifications are still queued
                    pendingSync = true;
                }

                boolean hasPendingNewTeam = false;

                for (final NotificationWrapper notification : notifications) {

                    // Locale updates are skipped before the team checks, so they never touch badge
                    // counts.
                    if (TextUtils.equals(notification.method, "update_user_locale")) {
                        continue;
                    }

                    // handle push notification ping
                    if (TextUtils.equals(notification.method, "push_notification_ping")) {
                        // Pings only show a snackbar. They are not team-filtered and do not affect
                        // badge counts.
                        org.greenrobot.eventbus.c.a()
                                .d(new UIEvent.ShowSnackbar("Received push notification ping on sync queue"));
                        continue;
                    }

                    // check for valid team
                    Team currentTeam = getCurrentTeam(true);
                    // The readiness check does not skip the notification by itself. With a team
                    // but no member it still reaches the switch. Team-level methods here also mark
                    // the sync state out of sync and pass hasPendingNewTeam on to the
                    // continuation.
                    if (getCurrentMember(true) == null || currentTeam == null) {
                        Logger.logError("ShiftrService", "sync - ********** CLIENT NOT READY TO HANDLE SYNC **********");
                        if (TextUtils.equals(notification.method, "new_team") ||
                                TextUtils.equals(notification.method, "team_updated") ||
                                TextUtils.equals(notification.method, "team_deleted") ||
                                TextUtils.equals(notification.method, "new_invite")) {
                            // mark as not in sync
                            syncState.setInSync(false);
                            hasPendingNewTeam = true;
                        }
                    }

                    // Notifications are dropped when there is no current team. They are also
                    // dropped when they name another team and their method is not team-wide. An
                    // empty teamId is treated as belonging to the current team.
                    if (currentTeam == null || (!TextUtils.isEmpty(notification.teamId) && !TextUtils.equals(session.getTeamId(), notification.teamId)
                            && !SyncState.teamWideMethods.contains(notification.method))) {

                        // ignore
                        continue;
                    }

                    // update badge count
                    updateUnreadCounts(notification.unreadUserConversations,
                            notification.unreadTeamConversations,
                            notification.unreadConversations);

                    // Badge counts are applied for every notification that passes the team filter,
                    // including new_schedule, unknown methods and ones whose handler later returns
                    // early.
                    updateTeamCount(notification.unreadShiftRequests);

                    // method must be non-null by here. The TextUtils.equals checks above accept
                    // null, but switching on a null String throws NullPointerException.
                    switch (notification.method) {

                        // shared file
                        case "team_files_updated":
                            refreshShifts();
                            break;

                        // member
                        case "new_member":
                            onMemberAdded(notification.params);
                            break;

                        case "members_updated":
                            invalidateDatabase();
                            handleMembersUpdated(notification.params);
                            break;

                        case "member_updated":
                            invalidateDatabase();
                            handleMemberUpdated(notification.params);
                            break;

                        case "member_deleted":
                            handleMemberDeleted(notification.params);
                            break;

                        // team
                        case "new_team":
                            handleNewTeam(notification.params);
                            break;

                        case "team_updated":
                            invalidateDatabase();
                            onTeamUpdated(notification.params);
                            break;

                        case "team_deleted":
                            onTeamDeleted(notification.params);
                            break;

                        // role
                        case "new_role":
                            onRoleAdded(notification.params);
                            break;

                        case "role_updated":
                            invalidateDatabase();
                            onRoleUpdated(notification.params);
                            break;

                        case "role_deleted":
                            onRoleDeleted(notification.params);
                            break;

                        // schedule
                        case "new_schedule":
                            // This is handled only for the badge counts applied above. There is no
                            // local change.
                            break;

                        case "schedule_updated":
                        case "schedule_deleted":
                            invalidateDatabase();
                            handleScheduleUpdated(notification.params);
                            break;

                        case "schedule_published":
                            onSchedulePublished(notification.params);
                            break;

                        // shift
                        case "new_shift":
                            onShiftAdded(notification.params);
                            break;

                        case "new_shifts":
                            onShiftsAdded(notification.params);
                            break;

                        case "shift_updated":
                            invalidateDatabase();
                            handleShiftUpdated(notification.params);
                            break;

                        case "shifts_updated":
                            invalidateDatabase();
                            handleShiftsUpdated(notification.params);
                            break;

                        case "shift_deleted":
                            onShiftDeleted(notification.params);
                            break;

                        case "shifts_deleted":
                            onShiftsDeleted(notification.params);
                            break;

                        // tag
                        case "new_tag":
                            onTagAdded(notification.params);
                            break;

                        case "tag_updated":
                            invalidateDatabase();
                            onTagUpdated(notification.params);
                            break;

                        case "tag_deleted":
                            invalidateDatabase();
                            onTagDeleted(notification.params);
                            break;

                        // shift request
                        case "create_swap_handoff":
                            handleShiftRequestCreated(notification.params);
                            break;

                        case "shift_requests_deleted":
                            handleShiftRequestsDeleted(notification.params);
                            break;

                        // Deleting, updating and creating a shift request all share one handler,
                        // invalidated first.
                        case "shift_request_deleted":
                        case "shift_request_updated":
                        case "new_shift_request":
                            invalidateDatabase();
                            onShiftRequestUpdated(notification.params);
                            break;

                        case "shift_request_read":
                            handleShiftRequestRead(notification.params);
                            break;

                        case "swap_handoff_manager_accepted":
                            invalidateDatabase();
                            onSwapManagerAccepted(notification.params);
                            break;

                        case "swap_handoff_manager_declined":
                            invalidateDatabase();
                            onSwapManagerDeclined(notification.params);
                            break;

                        case "swap_handoff_receiver_accepted":
                            invalidateDatabase();
                            onSwapReceiverAccepted(notification.params);
                            break;

                        case "swap_handoff_receiver_declined":
                            invalidateDatabase();
                            onSwapReceiverDeclined(notification.params);
                            break;

                        // note
                        case "note_deleted":
                        case "note_updated":
                        case "new_note":
                            invalidateDatabase();
                            handleNoteAdded(notification.params);
                            break;

                        case "new_notes":
                            invalidateDatabase();
                            handleNotesAdded(notification.params);
                            break;

                        // conversation
                        case "new_conversation":
                            handleConversationCreated(notification.params);
                            break;

                        case "conversation_read":
                            handleConversationRead(notification.params);
                            break;

                        case "new_message":
                            handleMessageCreated(notification.params);
                            break;

                        case "participant_left":
                            handleLeaveConversation(notification.params);
                            break;

                        case "new_participants":
                            handleAddParticipants(notification.params);
                            break;

                        case "conversation_title_updated":
                            invalidateDatabase();
                            handleConversationTitleUpdated(notification.params);
                            break;

                        case "conversation_options_updated":
                            invalidateDatabase();
                            handleConversationOptionsUpdated(notification.params);
                            break;

                        // user conversation
                        case "new_user_participants":
                            handleAddUserParticipants(notification.params);
                            break;

                        case "new_user_conversation":
                            handleCreateUserConversation(notification.params);
                            break;

                        case "user_conversation_read":
                            handleSetConversationRead(notification.params);
                            break;

                        case "new_user_message":
                            handleCreateUserMessage(notification.params);
                            break;

                        case "user_participant_left":
                            handleParticipantLeft(notification.params);
                            break;

                        case "user_conversation_title_updated":
                            handleSetConversationTitle(notification.params);
                            break;

                        case "user_conversation_options_updated":
                            handleSetConversationOptions(notification.params);
                            break;

                        case "new_invite":
                            onInviteReceived(notification.params);
                            break;

                        case "update_team_setting":
                            onTeamSettingUpdated(notification.params);
                            break;

                        case "app_settings_updated": {
                            // This handler also receives the notification's teamId, which may
                            // differ from the session team when the method is team-wide.
                            queryMessages(notification.teamId, notification.params);
                            break;
                        }

                        case "work_preferences_updated":
                            handleWorkPreferencesUpdated(notification.params);
                            break;

                        case "time_off_reasons_updated":
                            handleTimeOffReasonsUpdated(notification.params);
                            break;

                        // Unknown methods are only logged. Their badge counts were already applied
                        // and the chain still continues.
                        default:
                            AppLogger.log("Unhandled notification received of type " + notification.method, 2);
                            break;
                    }
                }

                // continue syncing
                sync(fullSync, notifications.size(), newTeamId, callback, hasPendingNewTeam);
            }

            @Override
            public void onSyncFailed(boolean isClientOutOfSync) {
                // Flags are reset before the callback runs, so a sync started from the callback is
                // not rejected as concurrent.
                handleFailedSync(isClientOutOfSync);

                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    // reports the outcome of a sync to analytics
    private void reportSyncResult(boolean success) {
        // This reads pendingOps, so it is only meaningful before the counter is reset.
        HashMap<String, Double> metrics = new HashMap<>();
        // in number of round trips
        metrics.put("NumberOfSyncsToDrainQueue", 1.0 * pendingOps);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("IsSuccess", success ? "TRUE" : "FALSE");
        Analytics.getInstance().sendEventWithPropertiesAndMetrics("SyncDone", properties, metrics);
    }

    // when we've had a failure during syncing
    private void handleFailedSync(boolean isClientOutOfSync) {
        // This clears every sync flag so the next request can start. Only an out-of-sync failure
        // also resets the session and clears local data.
        Logger.logVerbose("ShiftrService", "Handling failed sync. clientOutOfSync = " + isClientOutOfSync + " and setting isSyncing to false");
        // Must run before pendingOps is zeroed below, because the report reads pendingOps as its
        // metric.
        reportSyncResult(false);
        isSyncing = false;
        pendingSync = false;
        pendingOps = 0;
        pendingFullSync = false;
        if (isClientOutOfSync) {
            session.reset();
            clearLocalData();
        }
    }

}
