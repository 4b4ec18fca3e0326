package ols.microsoft.com.shiftr.service;

import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import ols.microsoft.com.sharedhelperutils.assertion.AppAssert;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.SimpleCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.VoidCallback;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Role;
import microsoft.com.shiftr.model.RoleToMember;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.TagToMember;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.TimeOffReason;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.GetTeamInfo;
import ols.microsoft.com.shiftr.network.commands.SetConversationOptions;
import ols.microsoft.com.shiftr.network.commands.SetConversationRead;
import ols.microsoft.com.shiftr.network.model.response.FlightSettingsResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamSettingResponse;
import ols.microsoft.com.shiftr.prefs.LoginPreferences;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.utils.Logger;

import retrofit2.Call;

/**
 * Handles storing data from the network into the database.
 */
public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {

    private static final String TAG = null;
    private static final Date defaultDate = null;

    private DaoSession daoSession;
    private org.greenrobot.a.a.e asyncSession;
    private SyncState syncState;
    private Team currentTeam;
    private Member currentMember;
    /**
     * Write callbacks, keyed by the int each queued async write returns.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

    private interface ShiftsProcessedCallback {
        void onShiftsProcessed(List<Shift> shifts, List<TagToShift> tagToShifts, List<ShiftBreak> shiftBreaks);
    }

    /**
     * Binder handed to bound clients, exposing this service through the DataService interface.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }

    @Override
    public void markConversationRead(final Conversation conversation,
            final SimpleCallback callback) {

        final String userId = session.getCurrentUserId();
        final String conversationId = conversation.getId();
        final Date oldLastModifiedTime = conversation.getLastModifiedTime();
        // The read time is changed locally before the request. The previous read time is kept so
        // the failure and ticket-failure paths can restore it. A null return means nothing needs
        // sending, so the caller is completed without a request.
        final Date oldReadTime = updateLastReadTime(conversation, oldLastModifiedTime, userId);
        if (oldReadTime == null) {
            callback.onComplete();
            return;
        }

        // Offline, the local read time stays updated and the server is never told.
        if (!isNetworkAvailable()) {
            callback.onComplete();
            return;
        }

        final Team team = getCurrentTeam();
        RetrofitCallbackWithTicketFailure<SetConversationRead.JsonResponse> ticketCallback =
                new RetrofitCallbackWithTicketFailure<SetConversationRead.JsonResponse>() {
                    @Override
                    public void success(SetConversationRead.JsonResponse result) {
                        handleRead(result);
                    }

                    public void handleRead(SetConversationRead.JsonResponse result) {
                        updateLastModifiedTime(conversation, result.lastModifiedTime);
                        org.greenrobot.eventbus.c.a().d(
                                new GlobalEvent.ConversationUpdated(result.conversationId, false));
                        updateUnreadCounts(result.unreadUserConversations,
                                result.unreadTeamConversations,
                                result.unreadConversations);
                        callback.onComplete();
                    }

                    @Override
                    public void failure(Call call, NetworkError networkError) {
                        Logger.logVerbose("ShiftrService", "Reset to last read time because of failure");
                        updateLastReadTime(conversation, oldReadTime, userId);
                        // The callback learns nothing of success or failure; every path ends with
                        // onComplete, and here it runs before the error is reported.
                        callback.onComplete();
                        Bundle bundle = new Bundle();
                        bundle.putString("teamIdKey", team.getId());
                        bundle.putString("conversationIdKey", conversationId);
                        handleNetworkError(networkError, bundle);
                    }

                    @Override
                    public void onTicketFail(Exception e) {
                        Logger.logVerbose("ShiftrService", "Reset to last read time because of ticket fail");
                        updateLastReadTime(conversation, oldReadTime, userId);
                        callback.onComplete();
                    }
                };

        if (session.getSettings().useUserBasedConversations) {
            // The modified time captured before the local update is the one sent.
            setConversationRead(team.getTenantId(), conversationId, oldLastModifiedTime,
                    ticketCallback);
        } else {
            setTeamConversationRead(team.getTenantId(), team.getId(), conversationId,
                    oldLastModifiedTime, ticketCallback);
        }
    }

    @Override
    public void setConversationOptions(final String conversationId,
            Boolean isMutedPermanently, Boolean isArchived, Date muteUntilTime,
            final VoidCallback callback) {

        if (!isNetworkAvailable()) {
            // The callback is optional throughout this method; offline it fails at once without a
            // request.
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        final Team team = getCurrentTeam();
        RetrofitCallbackWithTicketFailure<SetConversationOptions.JsonResponse> ticketCallback =
                new RetrofitCallbackWithTicketFailure<SetConversationOptions.JsonResponse>() {
                    @Override
                    public void success(SetConversationOptions.JsonResponse result) {
                        handleOptions(result);
                    }

                    public void handleOptions(SetConversationOptions.JsonResponse result) {
                        // An archived conversation is removed locally. Otherwise the server's
                        // option values are written back through the four-argument overload and
                        // listeners are told.
                        if (result.isArchived) {
                            removeConversation(result.conversationId);
                        } else {
                            invalidateDatabase();
                            setConversationOptions(result.conversationId, result.isMutedPermanently,
                                    result.isArchived, result.muteUntilTime);

                            org.greenrobot.eventbus.c.a().d(
                                    new GlobalEvent.ConversationUpdated(result.conversationId,
                                            false));
                        }
                        // Unread counts are refreshed in both branches.
                        updateUnreadCounts(result.unreadUserConversations,
                                result.unreadTeamConversations,
                                result.unreadConversations);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void failure(Call call, NetworkError networkError) {
                        Bundle bundle = new Bundle();
                        bundle.putString("teamIdKey", team.getId());
                        bundle.putString("conversationIdKey", conversationId);
                        handleNetworkError(networkError, bundle);
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onTicketFail(Exception e) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                };

        if (session.getSettings().useUserBasedConversations) {
            setConversationOptions(team.getTenantId(), conversationId, isMutedPermanently,
                    isArchived, muteUntilTime, ticketCallback);
        } else {
            setTeamConversationOptions(team.getTenantId(), team.getId(),
                    conversationId, isMutedPermanently, isArchived, muteUntilTime, ticketCallback);
        }
    }

    @Override
    public void setCurrentTeam(Team team) {
        // A null team fails the assert and leaves the previous team in place.
        if (team == null) {
            AppAssert.fail("Team should never be null here", 1);
            return;
        }
        currentTeam = team;

        String teamId = team.getId();

        Analytics.getInstance().setUserProperty("TeamName", currentTeam.getName());
        Analytics.getInstance().setUserProperty("TeamId", teamId);
        Analytics.getInstance().setUserProperty("TeamIdTeamName", teamId + "_" + currentTeam.getName());

        // The tenant id is passed with a PII kind, unlike the other team properties.
        Analytics.getInstance().setUserPropertyWithPiiKind("TenantId", currentTeam.getTenantId(), 10);

        String timeZone = currentTeam.getTimeZone();
        if (!TextUtils.isEmpty(timeZone)) {
            Analytics.getInstance().setUserProperty("TeamTimezone", timeZone);
        }

        // Update the stored team id when it differs from this team
        if (!TextUtils.equals(session.getTeamId(), team.getId())) {
            // Week start, stored id and CurrentTeamChanged change only when the team differs from
            // the stored one. Re-setting the same team, as saveTeam does, posts no event.
            ShiftrApplication.setWeekStartDay(
                    DateHelper.parseFirstDayOfWeek(currentTeam.getStartDayOfWeek()));
            session.setTeamId(teamId);
            org.greenrobot.eventbus.c.a().d(new GlobalEvent.CurrentTeamChanged(teamId));
        }
    }

    @Override
    public Team getCurrentTeam() {
        return getCurrentTeam(false);
    }

    @Override
    public Team getCurrentTeam(boolean calledInsideDataService) {
        // Returns null before the service is ready, without touching local data.
        if (!isReady()) {
            return null;
        }

        // Make sure that what we think is the current team in memory is the same
        // as what the login preferences think it should be
        String memoryTeamId = (currentTeam == null) ? "" : currentTeam.getId();
        String storageTeamId = session.getTeamId();
        if (!TextUtils.equals(memoryTeamId, storageTeamId)) {
            Logger.logVerbose("ShiftrService", "Login preferences current team id: " + storageTeamId);
            Logger.logVerbose("ShiftrService", "Current cached team id: " + memoryTeamId);

            // If the login prefs has a team id, set the current team to it
            if (!TextUtils.isEmpty(storageTeamId)) {
                Logger.logVerbose("ShiftrService", "Loading team from login preferences since there was a " +
                        "mismatch");
                Team team = daoSession.getTeamDao().c(storageTeamId);
                // setCurrentTeam rejects a null result and keeps the previous team, so currentTeam
                // can still differ from the stored id afterwards.
                setCurrentTeam(team);
            }
            // Fires on every mismatch, even when the reload succeeded.
            AppAssert.fail("Current team does not match the one in login preferences.", 1);
        }

        // Even after trying to get from login pref, we didn't find a team, so clear local data
        if (!calledInsideDataService && currentTeam == null) {
            AppAssert.fail("Current team is null even after trying to get from login preferences", 1);
            clearLocalData();
        }

        return currentTeam;
    }

    @Override
    public String getCurrentTeamTimeZone() {
        Team team = getCurrentTeam();
        return (team == null) ? null : team.getTimeZone();
    }

    @Override
    public Member getCurrentMember() {
        return getCurrentMember(false);
    }

    @Override
    public Member getCurrentMember(boolean calledInsideDataService) {
        // Make sure that what we think is the current member in memory is the same
        // as what the login preferences think it should be
        String memoryMemberId = (currentMember == null) ? "" : currentMember.getId();
        String storageMemberId = session.getMemberId();
        if (!TextUtils.equals(memoryMemberId, storageMemberId)) {
            Logger.logVerbose("ShiftrService", "Login preferences current member id: " + storageMemberId);
            Logger.logVerbose("ShiftrService", "Current cached member id: " + memoryMemberId);
            // If the login prefs has a member id, set the current member to it
            if (!TextUtils.isEmpty(storageMemberId)) {
                Logger.logVerbose("ShiftrService", "Loading member from login preferences since there was a " +
                        "mismatch");
                // Unlike the team path, the reloaded member is assigned directly. Neither the
                // session nor analytics are updated, and a null result replaces the cached member.
                currentMember = daoSession.getMemberDao().c(storageMemberId);
            }
            AppAssert.fail("Current member does not match the one in login preferences", 1);
        }

        // Even after trying to get from login pref, we didn't find a member, so clear local data
        if (!calledInsideDataService && currentMember == null) {
            AppAssert.fail("Current member is null even after trying to get from login preferences", 1);
            clearLocalData();
        }

        return currentMember;
    }

    /**
     * Returns whether a current team exists; when none does, local data is cleared here instead of
     * inside getCurrentTeam.
     */
    private boolean ensureCurrentTeam() {
        Team team = getCurrentTeam(true);
        if (team == null) {
            // There's no current team, so reset local data
            Logger.logVerbose("ShiftrService", "No current team, so resetting data");
            clearLocalData();
            return false;
        } else {
            return true;
        }
    }

    protected void setCurrentMember(Member currentMember) {
        String memberId = currentMember.getId();
        Logger.logError("ShiftrService", "Setting current member to id: " + memberId);

        AppAssert.assertNotNull("You should not set member to null, call logout instead", currentMember, 1);
        this.currentMember = currentMember;

        // Storing the id keeps getCurrentMember's comparison with the session in step.
        session.setMemberId(memberId);

        Analytics.getInstance().setUserProperty("IsManager",
                currentMember.getIsAdmin() ? "TRUE" : "FALSE");
        Analytics.getInstance().setUserProperty("MemberId", memberId);
        Analytics.getInstance().setCustomerId(memberId);

        User currentUser = session.getCurrentUser();
        if (currentUser != null) {
            Analytics.getInstance().setUserPropertyWithPiiKind(
                    "UserId",
                    currentUser.id,
                    10);
            Analytics.getInstance().setUserProperty(
                    "AuthMechanism",
                    currentUser.authMechanism);
            Analytics.getInstance().setUserProperty(
                    "UserLocale",
                    currentUser.locale);
        }
    }

    /**
     * Fetches the current team's info from the server and stores it
     */
    public void syncTeamInfo() {
        // Runs only online and with a current team; ensureCurrentTeam clears local data when there
        // is none.
        if (isNetworkAvailable() && ensureCurrentTeam()) {
            final Team team = getCurrentTeam();
            final User currentUser = User.getCurrent(this);

            getTeamInfo(team.getTenantId(), team.getId(),
                    new RetrofitCallbackWithTicketFailure<GetTeamInfo.JsonResponse>() {
                        @Override
                        public void success(GetTeamInfo.JsonResponse result) {
                            handleTeamInfo(result);
                        }

                        public void handleTeamInfo(GetTeamInfo.JsonResponse result) {
                            Team newTeam = Team.fromResponse(result.team);

                            List<Member> allMembers = Member.fromResponses(result.members);

                            List<Role> allRoles = Role.fromResponses(result.roles);

                            List<RoleToMember> allRoleMembers =
                                    RoleToMember.fromMemberResponses(result.members);

                            List<Tag> allTags = Tag.fromResponses(result.tags);

                            List<TagToMember> tagToMembers =
                                    TagToMember.fromResponses(result.tags);

                            List<TimeOffReason> timeOffReasons =
                                    TimeOffReason.fromResponses(result.timeOffReasons);

                            List<User> allUsers = User.fromResponses(result.users);
                            // The current user, captured before the request, is appended so it is
                            // stored alongside the team's users.
                            allUsers.add(currentUser);

                            // Settings are applied to newTeam before syncTeamData, so the team
                            // carries its start day and time zone when written.
                            applyTeamSettings(newTeam, result.teamSettings);
                            applyFlightSettings(newTeam.getId(), result.appSettings.flightSettings);

                            syncTeamData(newTeam, allMembers, allRoles, allRoleMembers,
                                    allTags, tagToMembers, timeOffReasons, allUsers, true);
                        }

                        @Override
                        public void failure(Call call, NetworkError networkError) {
                            Bundle bundle = new Bundle();
                            bundle.putString("teamIdKey", team.getId());
                            handleNetworkError(networkError, bundle);
                        }

                        @Override
                        public void onTicketFail(Exception e) {
                        }
                    });
        }
    }

    private void applyTeamSettings(Team team, List<TeamSettingResponse> teamSettings) {
        for (TeamSettingResponse teamSetting : teamSettings) {
            applyTeamSetting(team, teamSetting);
        }
    }

    private void applyFlightSettings(String teamId, FlightSettingsResponse flightSettings) {
        session.saveFlightSettings(teamId, flightSettings);
    }

    private void applyTeamSetting(Team team, TeamSettingResponse teamSetting) {
        // An empty value falls back to the setting's default.
        String currentValue = (TextUtils.isEmpty(teamSetting.value)) ? teamSetting.defaultValue
                : teamSetting.value;
        if (teamSetting.isStartingDayOfWeekTeamSetting()) {
            team.setStartDayOfWeek(currentValue);
            // The week start is applied app-wide only for the team stored as current; other teams
            // only get the field.
            if (TextUtils.equals(team.getId(), session.getTeamId())) {
                ShiftrApplication.setWeekStartDay(
                        DateHelper.parseFirstDayOfWeek(currentValue));
            }

        } else if (teamSetting.isTimeZoneOlsonCodeTeamSetting()) {
            team.setTimeZone(currentValue);
            // The session keeps the offset in hours derived from the team's zone code.
            session.setTimeZone(DateHelper.getTimeZoneOffsetHours(team.getTimeZone()));
        }
    }

    private void updateUnreadCounts(Integer unreadUserCount, Integer unreadTeamCount,
            Integer unreadCount) {
        Team team = getCurrentTeam();
        if (team != null) {
            // In user-based mode the user count and team count go to separate fields; otherwise
            // only the overall count is stored. Nothing changes without a current team.
            if (LoginPreferences.getInstance().getSettings().useUserBasedConversations) {
                team.setUnreadUserCount(unreadUserCount);
                team.setUnreadConversations(unreadTeamCount);
            } else {
                team.setUnreadConversations(unreadCount);
            }
            saveTeam(team);
        }
    }

    private void updateTeamCount(Integer memberCount) {
        Team team = getCurrentTeam();
        // A null count leaves the team untouched.
        if (memberCount != null && team != null) {
            team.setMemberCount(memberCount);
            saveTeam(team);
        }
    }

    private void saveTeam(Team team) {
        // The in-memory current team is refreshed first when it is the one being saved, so readers
        // see the new values by the time TeamUpdated is posted.
        if (TextUtils.equals(session.getTeamId(), team.getId())) {
            setCurrentTeam(team);
        }
        daoSession.getTeamDao().e(team);
        org.greenrobot.eventbus.c.a().d(new GlobalEvent.TeamUpdated(team));
    }

    private void saveSyncState(final SyncState syncState) {
        daoSession.getSyncDataDao().e(syncState);
        org.greenrobot.eventbus.c.a().d(new GlobalEvent.SyncStateUpdated(syncState));
    }

    private void syncTeamData(final Team team, final List<Member> allMembers,
            final List<Role> allRoles, final List<RoleToMember> allRoleMembers,
            final List<Tag> allTags, final List<TagToMember> tagToMembers,
            final List<TimeOffReason> timeOffReasons, final List<User> allUsers,
            final boolean fullSync) {

        // The session's team id is switched to this team before any write is queued, so
        // getCurrentTeam in the callbacks below compares against this team.
        session.setTeamAndUpn(team.getId(), session.getCurrentUser().mUpn);

        // Each queued write returns an int that keys its callback in pendingCallbacks. The
        // callback must be stored under that same value, or it will not be found when the write
        // finishes.
        int sequenceNumber = asyncSession.a(team).k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                // The in-memory team is replaced only when there is none or it is the same team,
                // so syncing another team never switches the current one.
                if (currentTeam == null || TextUtils.equals(currentTeam.getId(), team.getId())) {
                    setCurrentTeam(team);
                }
                syncState.setTeamSynced(true);
                saveSyncState(syncState);

                // Each callback sets its own flag in syncState. On a full sync the event is posted
                // only once isSyncReady holds, so whichever write finishes last triggers it. On an
                // incremental sync a per-type event goes out instead.
                if (fullSync) {
                    if (isSyncReady()) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.AllTeamInfoDataDownloaded());
                    }
                } else {
                    org.greenrobot.eventbus.c.a().d(new GlobalEvent.TeamAdded(team));
                }
            }
        });

        sequenceNumber = asyncSession.b(User.class, allUsers).k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                // With no current team the flag is not set, so isSyncReady stays false for this
                // sync.
                if (currentTeam != null) {
                    syncState.setUsersSynced(true);
                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            org.greenrobot.eventbus.c.a().d
                                    (new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.UsersAdded(allUsers));
                    }
                }
            }
        });

        for (Member member : allMembers) {

            List<String> memberRoleIds = new ArrayList<>();
            for (RoleToMember roleToMember : allRoleMembers) {
                if (roleToMember.getMemberId().equals(member.getId())) {
                    memberRoleIds.add(roleToMember.getRoleId());
                }
            }

            boolean isAdmin = false;
            // A member is an admin when any of their role ids belongs to a role flagged admin.
            // Only true is written here; a member without an admin role keeps the flag it came
            // with.
            if (!memberRoleIds.isEmpty()) {
                for (Role role : allRoles) {
                    if (role.getAdmin() && memberRoleIds.contains(role.getId())) {
                        // This is an admin
                        isAdmin = true;
                        break;
                    }
                }
                if (isAdmin) {
                    member.setIsAdmin(isAdmin);
                    daoSession.getMemberDao().i(member);
                }
            }

            // Only an Active membership of the signed-in user becomes the current member, and it
            // is set before the member batch is queued.
            if (session.isCurrentUser(member.getUserIdOrDefault())) {
                if (TextUtils.equals(member.getMemberState(), "Active")) {
                    setCurrentMember(member);
                }
            }
        }
        // getCurrentMember(false) also clears local data when no member was found, besides failing
        // the assert.
        AppAssert.assertNotNull("Current member does not seem to be a member of this team.", getCurrentMember(), 1);

        // The same Member objects are queued here, so the admin flags set above are part of this
        // batch.
        sequenceNumber = asyncSession.b(Member.class, allMembers).k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setMembersSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            org.greenrobot.eventbus.c.a().d(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.MembersAdded(allMembers));
                    }
                }
            }
        });

        sequenceNumber = asyncSession.b(Role.class, allRoles).k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setRolesSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            org.greenrobot.eventbus.c.a().d(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.RolesAdded(allRoles));
                    }
                }
            }
        });

        sequenceNumber = asyncSession.b(RoleToMember.class, allRoleMembers)
                .k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setRoleMembersSynced(true);

                    saveSyncState(syncState);

                    // Role-member links, tag-member links and time-off reasons post no event on an
                    // incremental sync; only their flag is saved.
                    if (fullSync) {
                        if (isSyncReady()) {
                            org.greenrobot.eventbus.c.a().d(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    }
                }
            }
        });

        sequenceNumber = asyncSession.b(Tag.class, allTags).k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setTagsSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            org.greenrobot.eventbus.c.a().d(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.TagsUpdated(allTags));
                    }
                }
            }
        });

        sequenceNumber = asyncSession.b(TagToMember.class, tagToMembers).k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setTagMembersSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            org.greenrobot.eventbus.c.a().d(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    }
                }
            }
        });

        sequenceNumber = asyncSession.b(TimeOffReason.class, timeOffReasons)
                .k();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onComplete(org.greenrobot.a.a.b operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setTimeOffReasonsSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            org.greenrobot.eventbus.c.a().d(
                                    new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    }
                }
            }
        });

    }
}
