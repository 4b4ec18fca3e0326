package ols.microsoft.com.shiftr.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.helpshift.support.Log;
import com.microsoft.ols.o365auth.olsauth_android.O365Auth;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationDao;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.ConversationToUserDao;
import microsoft.com.shiftr.model.DaoMaster;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.ExtensibilityLinks;
import microsoft.com.shiftr.model.ExternalLink;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.MemberDao;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.MessageAttachment;
import microsoft.com.shiftr.model.MessageDao;
import microsoft.com.shiftr.model.MessageFeed;
import microsoft.com.shiftr.model.MessageFeedToAffectedUser;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.NoteDao;
import microsoft.com.shiftr.model.Role;
import microsoft.com.shiftr.model.RoleDao;
import microsoft.com.shiftr.model.RoleToMember;
import microsoft.com.shiftr.model.RoleToMemberDao;
import microsoft.com.shiftr.model.SharedFile;
import microsoft.com.shiftr.model.SharedFileDao;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.ShiftDao;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestDao;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import microsoft.com.shiftr.model.ShiftRequestToMemberDao;
import microsoft.com.shiftr.model.SyncDataDao;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.TagDao;
import microsoft.com.shiftr.model.TagToMember;
import microsoft.com.shiftr.model.TagToMemberDao;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.TagToShiftDao;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.TeamDao;
import microsoft.com.shiftr.model.TimeOffReason;
import microsoft.com.shiftr.model.TimeOffReasonDao;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.UserDao;
import microsoft.com.shiftr.model.UserToTeam;
import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.Callbacks.BucketCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.BucketListCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.DownloadCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.EntriesCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.FormCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.FormMapCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.GroupListCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.ItemListCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.ItemsCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.KeyListCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.PayloadListCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.ShiftListLoadCallback;
import ols.microsoft.com.shiftr.callback.Callbacks.SingleCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.ConversationCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.ShiftCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.ShiftsListCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.SimpleCallback;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks.VoidCallback;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.ShiftrGcmListenerService;
import ols.microsoft.com.shiftr.network.commands.AcceptInviteCode;
import ols.microsoft.com.shiftr.network.commands.AddParticipants;
import ols.microsoft.com.shiftr.network.commands.CreateConversation;
import ols.microsoft.com.shiftr.network.commands.CreateMessage;
import ols.microsoft.com.shiftr.network.commands.CreateSwapHandoffShift;
import ols.microsoft.com.shiftr.network.commands.CreateTimeOffRequest;
import ols.microsoft.com.shiftr.network.commands.DeleteRequest;
import ols.microsoft.com.shiftr.network.commands.GetAllDataInDateRange;
import ols.microsoft.com.shiftr.network.commands.GetAllTeams;
import ols.microsoft.com.shiftr.network.commands.GetBlobToken;
import ols.microsoft.com.shiftr.network.commands.GetConversation;
import ols.microsoft.com.shiftr.network.commands.GetConversations;
import ols.microsoft.com.shiftr.network.commands.GetFiles;
import ols.microsoft.com.shiftr.network.commands.GetMember;
import ols.microsoft.com.shiftr.network.commands.GetMessages;
import ols.microsoft.com.shiftr.network.commands.GetPublicTenantSettings;
import ols.microsoft.com.shiftr.network.commands.GetShift;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequest;
import ols.microsoft.com.shiftr.network.commands.GetShiftRequests;
import ols.microsoft.com.shiftr.network.commands.GetShifts;
import ols.microsoft.com.shiftr.network.commands.GetTeamInfo;
import ols.microsoft.com.shiftr.network.commands.GetUser;
import ols.microsoft.com.shiftr.network.commands.GetUsers;
import ols.microsoft.com.shiftr.network.commands.GetWorkPreferences;
import ols.microsoft.com.shiftr.network.commands.LeaveConversation;
import ols.microsoft.com.shiftr.network.commands.SearchUsers;
import ols.microsoft.com.shiftr.network.commands.SetConversationOptions;
import ols.microsoft.com.shiftr.network.commands.SetConversationRead;
import ols.microsoft.com.shiftr.network.commands.SetConversationTitle;
import ols.microsoft.com.shiftr.network.commands.SetShiftRequestRead;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffManagerAccept;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffManagerDecline;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffReceiverAccept;
import ols.microsoft.com.shiftr.network.commands.SwapHandoffReceiverDecline;
import ols.microsoft.com.shiftr.network.commands.TimeOffManagerRequestComplete;
import ols.microsoft.com.shiftr.network.commands.UpdateWorkPreferences;
import ols.microsoft.com.shiftr.network.commands.UploadPicture;
import ols.microsoft.com.shiftr.network.model.notification.AddParticipantsNotification;
import ols.microsoft.com.shiftr.network.model.notification.AddUserParticipantsNotification;
import ols.microsoft.com.shiftr.network.model.notification.BaseNoteNotification;
import ols.microsoft.com.shiftr.network.model.notification.BaseShiftRequestNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateConversationNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateMessageNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateSwapHandoffNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateUserConversationNotification;
import ols.microsoft.com.shiftr.network.model.notification.CreateUserMessageNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteMemberNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteRoleNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteShiftNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteShiftRequestsNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteShiftsNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteTagNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteTeamNotification;
import ols.microsoft.com.shiftr.network.model.notification.LeaveConversationNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewInviteNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewMemberNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewNotesNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewRoleNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewShiftNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewShiftsNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewTagNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewTeamNotification;
import ols.microsoft.com.shiftr.network.model.notification.NotificationWrapper;
import ols.microsoft.com.shiftr.network.model.notification.SchedulePublishedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetConversationOptionsNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetConversationReadNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetConversationTitleNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetShiftRequestReadNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationOptionsNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationReadNotification;
import ols.microsoft.com.shiftr.network.model.notification.SetUserConversationTitleNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffManagerAcceptedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffManagerDeclinedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffReceiverAcceptedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffReceiverDeclineNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateAppSettingsNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateMemberNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateMembersNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateRoleNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateScheduleNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateShiftNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateShiftsNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTagNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTeamNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTeamSettingNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTimeOffReasonsNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateWorkPreferencesNotification;
import ols.microsoft.com.shiftr.network.model.notification.UserParticipantLeftNotification;
import ols.microsoft.com.shiftr.network.model.request.InviteeRequest;
import ols.microsoft.com.shiftr.network.model.response.ConversationMemberResponse;
import ols.microsoft.com.shiftr.network.model.response.ConversationResponse;
import ols.microsoft.com.shiftr.network.model.response.FlightSettingsResponse;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;
import ols.microsoft.com.shiftr.network.model.response.MemberResponse;
import ols.microsoft.com.shiftr.network.model.response.MessageFeedResponse;
import ols.microsoft.com.shiftr.network.model.response.MessageResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;
import ols.microsoft.com.shiftr.network.model.response.TagResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamSettingResponse;
import ols.microsoft.com.shiftr.network.model.response.UserReadResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.FileUtils;
import ols.microsoft.com.shiftr.ratings.Logger;
import ols.microsoft.com.shiftr.task.ShiftRequestBucketTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import retrofit2.Call;

/**
 * Handles storing data from the network into the database.
 *
 * Data service that runs the shift, conversation, request and message queries
 * and passes their results to callbacks.
 *
 * Answers DataService calls by pairing network requests with local database work. Each queued
 * database operation's token is stored in pendingCallbacks with the step to run when it finishes,
 * or with null when nothing follows.
 *
 * Applies incoming notifications to the local database. Each handler parses its payload with gson,
 * queues writes through asyncSession and records every returned request id in pendingCallbacks.
 * The callback stored under the last id of a chain is what posts the GlobalEvent.
 *
 * Each notification handler parses its payload, queues database writes on asyncSession, and parks
 * any follow-up in pendingCallbacks under the integer key returned for that write. Results go out
 * on the default EventBus.
 *
 * Service that runs conversation and work-preference requests, writes their results to the local
 * database, reports through caller callbacks and maps server error codes to local cleanup.
 *
 * Network-backed DataService. Most calls check the network first, then ensureCurrentTeam, then
 * send the request. Server results are queued as writes on asyncSession, and any follow-up action
 * is stored in pendingCallbacks under the write's tag.
 *
 * Service that sends shift-request and swap-handoff calls to the server, writes the results into
 * the local database through asyncSession, and keeps the next-shift reminder alarm in step with
 * the current member's shifts. Every queued database write is recorded in pendingCallbacks under
 * the int token returned when it is queued.
 */
public class ShiftrDataService extends NetworkService implements DataService, AsyncOperationListener {
    public class LocalBinder extends Binder {
        public DataService getService() {
            // Returns this service so clients can call its public methods
            return ShiftrDataService.this;
        }
    }

    /**
     * Null marks an unset value. hasCurrentUserId and hasCurrentUpn compare against it, and
     * TextUtils.equals treats two nulls as equal, so an empty string still counts as set.
     */
    private static final String defaultString = null;
    private static final Date defaultDate = null;

    /**
     * Static, so the flag is shared by every instance of the service; initData resets it.
     */
    private static boolean dataReady = false;
    private DaoSession daoSession;
    private AsyncSession asyncSession;
    private int pendingOps;
    private boolean pendingSync;
    private boolean pendingFullSync;
    private SyncState syncState;
    private Team currentTeam;
    private List<Team> teams;
    private Member currentMember;
    private final IBinder binder = new LocalBinder();
    private boolean activityVisible = false;
    private boolean isSyncing = false;
    private boolean serviceReady = false;
    private boolean loggingIn = false;
    /**
     * Keyed by the int id of each queued async operation. A null value means nothing runs after
     * that operation.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();
    private Set<Integer> ignoredCallbackIds = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The database must be opened first, because initData reads through daoSession.
        openDatabase();
        initData();

        O365Auth.getInstance().addListener(new O365Auth.IdentityListener() {
            @Override
            public void callback(O365Auth.IdentityEvent event) {
                // Only CHANGE_ACTIVE is handled, and only while logged in; every other identity
                // event is ignored.
                switch (event) {
                    case CHANGE_ACTIVE: {
                        if (session.isLoggedIn()) {
                            handleFailedSync(true);
                        }
                    }
                    break;
                    default: {

                    }
                }
            }
        });

        // Set last, so isReady() reports true only after the database, the data load and the
        // identity listener are all in place.
        serviceReady = true;
        Logger.logVerbose("ShiftrService", "ShiftrDataService onCreate() complete");
    }

    @Override
    public boolean isReady() {
        return serviceReady;
    }

    private void invalidateDatabase() {
        Logger.logError("ShiftrService", "----------- Invalidating database ------------");
        daoSession.clear();
    }

    /**
     * Called on create, after logout and after a local clear, so it must cope with empty tables
     * and an empty session.
     */
    protected void initData() {
        Logger.logVerbose("ShiftrService", "Initializing data");
        activityVisible = false;
        isSyncing = false;
        dataReady = false;
        pendingFullSync = false;

        SyncDataDao syncDataDao = daoSession.getSyncDataDao();
        // The sync state lives in a single row under key 0. When that row is missing, a default
        // row is stored and the current team is reset, so a team selection never outlives its sync
        // state.
        syncState = syncDataDao.load(0L);
        if (syncState == null) {
            syncState = new SyncState(0L, defaultString, defaultString, false, defaultString, false, false, defaultDate,
                    false, false, false, false, false, false, false, false, false, false);
            syncDataDao.insert(syncState);
            session.resetCurrentTeam();
        }

        // Check to see if we have at least logged in.
        // If so then reload our data from the DB
        if (session.isLoggedIn()) {
            TeamDao teamDao = daoSession.getTeamDao();
            if (teamDao.count() > 0) {
                String currentTeamId = session.getTeamId();
                // An empty team id skips restoring the current team, but the team list is still
                // loaded.
                if (!TextUtils.isEmpty(currentTeamId)) {
                    Team team = teamDao.load(currentTeamId);
                    if (team == null) {
                        Logger.logVerbose("ShiftrService", "There were " + teamDao.count() + " teams in DB with ids: " + DateHelper.joinList(teamDao.loadAll(), true, this));
                        session.resetCurrentTeam();
                        ols.microsoft.com.sharedhelperutils.logging.Logger.fail("We failed to find the current team in db even though we have team data", 1);
                    } else {
                        setCurrentTeam(team);
                    }
                }

                teams = teamDao.loadAll();
            }

            MemberDao memberDao = daoSession.getMemberDao();
            // Members stored without a current member id counts as inconsistent and forces a
            // logout with data cleared. handleLogout calls initData again, so this relies on
            // clearDatabase leaving the member table empty, or the recursion repeats.
            if (memberDao.count() > 0) {
                String currentMemberId = session.getMemberId();
                if (TextUtils.isEmpty(currentMemberId)) {
                    ols.microsoft.com.sharedhelperutils.logging.Logger.fail("We should have a current member here.", 1);
                    Analytics.getInstance().logEvent("UserLoggedOutByClient");
                    handleLogout(true);
                } else {
                    setCurrentMember(memberDao.load(currentMemberId));
                }

                ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("Current member should not be null by now", getCurrentMember(), 1);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.logError("ShiftrService", "Received start id " + startId + ": " + intent);
        // With START_STICKY the system may restart the service with a null intent, which the log
        // line above then prints.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Does nothing when daoSession is null. Ids still in pendingCallbacks are moved into
     * ignoredCallbackIds before the map is cleared, and the set keeps growing across clears, so
     * late completions from before the wipe can still be recognised.
     */
    protected void clearDatabase() {
        Logger.logVerbose("ShiftrService", "Clearing database");
        if (daoSession != null) {
            asyncSession.waitForCompletion();
            // Callbacks still queued are ignored when their operations complete
            if (ignoredCallbackIds == null) {
                ignoredCallbackIds = new HashSet<>(pendingCallbacks.keySet());
            } else {
                ignoredCallbackIds.addAll(pendingCallbacks.keySet());
            }

            pendingCallbacks.clear();
            Logger.logVerbose("ShiftrService", "Ignoring " + ignoredCallbackIds.size() + " callbacks on async queue out of " + pendingCallbacks.size());

            Collection allDaos = daoSession.getAllDaos();
            try {
                for (AbstractDao dao : (Collection<AbstractDao>) allDaos) {
                    dao.deleteAll();
                }
            } catch (SQLiteException e) {
                ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Failed to clear database, e", 1);
            }
            daoSession.clear();
            currentTeam = null;
            currentMember = null;
        }
    }

    /**
     * initData runs last, so it reloads using whatever session state super.handleLogout leaves
     * behind.
     */
    @Override
    public void handleLogout(boolean clearData) {
        Logger.logVerbose("ShiftrService", "Logout called");
        clearDatabase();
        ShiftrGcmListenerService.clearAllNotifications(getBaseContext());
        super.handleLogout(clearData);
        initData();
    }

    /**
     * The already-logged-in dialog reports false once the user agreed to sign the other account
     * out, so the signed-in accounts are logged out and the sign-in can be started again.
     */
    @Override
    public void onLoginResult(boolean success) {
        if (!success) {
            handleLogout(false);
        }
    }

    /**
     * TeamDataCleared is created only after initData, so anything reacting to it sees the reset
     * state.
     */
    @Override
    public void clearLocalData() {
        Logger.logVerbose("ShiftrService", "Clearing database without logging out");
        super.clearLocalData();
        clearDatabase();
        initData();
        EventBus.getDefault().postSticky(new GlobalEvent.TeamDataCleared());
    }

    /**
     * Whether a sign-in started from the login screens is under way; they clear it when an attempt
     * fails or the start screen comes back, so another attempt starts from a clean state.
     */
    @Override
    public void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    @Override
    public void resetLoginState() {
        setLoggingIn(false);
    }

    @Override
    public void clearDataIfPending() {
        if (dataCleared) {
            Logger.logError("ShiftrService", "Clearing data onDataBound");
            clearLocalData();
            // Reset only after clearLocalData returns; if that throws, the flag stays set and the
            // clear is retried on the next call.
            dataCleared = false;
        }
    }

    @Override
    public boolean isSyncDataComplete() {
        return syncState.isSyncDataComplete();
    }

    @Override
    public List<Team> getTeams() {
        return teams;
    }

    /**
     * A null login-team list wipes local data and returns false. A count mismatch is only repaired
     * when the login list is empty but the database holds teams. For example, with 3 teams in the
     * database and 0 in the login list, all 3 are added under the current user's UPN; other
     * mismatches are left alone.
     */
    @Override
    public boolean checkTeams() {
        boolean hasTeams;

        if (session.getLoginTeams() == null) {
            clearLocalData();
            hasTeams = false;
        } else {
            int loginLookupTeamCount = session.getLoginTeams().size();
            TeamDao teamDao = daoSession.getTeamDao();
            long localCount = teamDao.count();
            if (localCount != loginLookupTeamCount) {
                if (loginLookupTeamCount == 0) {
                    List<Team> teams = teamDao.loadAll();
                    User user = session.getCurrentUser();
                    for (Team team : teams) {
                        session.addTeam(team.getId(), user.mUpn);
                    }
                    ols.microsoft.com.sharedhelperutils.logging.Logger.fail("We do not have any teams in login preferences but do in database", 1);
                }
            }
            // Read after the repair above, so the result reflects any teams just added.
            hasTeams = !session.getLoginTeams().isEmpty();
        }
        return hasTeams;
    }

    @Override
    public boolean hasTeamData() {
        return syncState != null && syncState.isTeamDataReady();
    }

    /**
     * Always false until a current team is selected, whatever the sync flags say.
     */
    private boolean isSyncReady() {
        return !TextUtils.isEmpty(session.getTeamId()) && syncState != null && syncState.isTeamDataReady()
                && syncState.isTeamsSynced() && syncState.isMembersSynced() && syncState.isRolesSynced()
                && syncState.isTagsSynced() && syncState.isShiftsSynced() && syncState.isNotesSynced()
                && syncState.isUsersSynced();
    }

    /**
     * Whether the major data is ready to consume.
     */
    @Override
    public boolean isAllDataReady() {
        return !TextUtils.isEmpty(session.getTeamId()) && syncState != null && syncState.isTeamDataReady() && isSyncReady();
    }

    @Override
    public boolean isInitialSyncComplete() {
        return syncState.isInitialSyncComplete();
    }

    @Override
    public boolean hasCurrentUserId() {
        return !TextUtils.equals(syncState.getCurrentUserId(), defaultString);
    }

    @Override
    public boolean hasCurrentUpn() {
        return !TextUtils.equals(syncState.getCurrentUpn(), defaultString);
    }

    @Override
    public boolean hasPendingSync() {
        return syncState.hasPendingSync();
    }

    @Override
    public boolean areMessagesLoaded() {
        return syncState.areMessagesLoaded();
    }

    protected String getDatabaseName() {
        return getString(R.string.database_name);
    }

    private void openDatabase() {
        // As greenDAO generates it, DevOpenHelper drops and recreates all tables when the schema
        // version changes, so local data is lost on upgrade.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, getDatabaseName(), null).getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
        asyncSession = daoSession.startAsyncSession();
        asyncSession.setListenerMainThread(this);
    }

    private List<String> getShiftIds(List<Shift> shifts) {
        List<String> ids = new ArrayList<>();
        for (Shift shift : shifts) {
            ids.add(shift.getId());
        }

        return ids;
    }

    private List<TagToShift> getTagShifts(List<String> ids) {
        return daoSession.getTagToShiftDao().queryBuilder().where(TagToShiftDao.Properties.shiftId.in(ids)).list();
    }

    private List<TagToShift> getShiftsForTag(String shiftId) {
        return daoSession.getTagToShiftDao().queryBuilder().where(TagToShiftDao.Properties.shiftId.eq(shiftId)).list();
    }

    private List<TagToMember> getTagMembers(String memberId) {
        return daoSession.getTagToMemberDao().queryBuilder().where(TagToMemberDao.Properties.memberId.eq(memberId)).list();
    }

    private List<RoleToMember> getRoleMembers(String memberId) {
        return daoSession.getRoleToMemberDao().queryBuilder().where(RoleToMemberDao.Properties.MemberId.eq(memberId)).list();
    }

    /**
     * True only when at least one linked role has state exactly "Active", case-sensitive, and is
     * an admin. Null or empty input gives false.
     */
    private boolean hasActiveAdminRole(final List<RoleToMember> roleToMembers) {
        boolean retVal = false;
        if ((roleToMembers != null) && (!roleToMembers.isEmpty())) {
            List<String> roleIds = new ArrayList<>();

            for (RoleToMember roleToMember : roleToMembers) {
                roleIds.add(roleToMember.getRoleId());
            }

            List<Role> roles = loadRoles(roleIds);
            if ((roles != null) && (!roles.isEmpty())) {
                for (Role role : roles) {
                    if (TextUtils.equals(role.getState(), "Active") && role.getAdmin()) {
                        retVal = true;
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    private interface ShiftDataCallback {
        void onDataLoaded(List<Shift> shifts, List<TagToShift> tagToShiftList,
                List<ShiftBreak> breakList);
    }

    private void handleNoteAdded(JsonObject json) {
        final BaseNoteNotification notification = gson.fromJson(json, BaseNoteNotification.class);

        final Note note = Note.fromResponse(notification.note, notification.isNotePublished);
        // The returned id is the key used when this write's completion is looked up in
        // pendingCallbacks.
        int addNoteId = asyncSession.insertOrReplace(note).getSequenceNumber();
        pendingCallbacks.put(addNoteId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                // Created only after the write completes, so anything that rereads the note finds
                // it stored.
                EventBus.getDefault().post(new GlobalEvent.NoteAddedOrUpdatedOrDeleted(note));
            }
        });
    }

    private void handleNotesAdded(JsonObject json) {
        final NewNotesNotification notification = gson.fromJson(json, NewNotesNotification.class);

        final List<Note> notes = Note.fromResponses(notification.publishedNotes, true);
        notes.addAll(Note.fromResponses(notification.unpublishedNotes, false));
        int addNotesId = asyncSession.insertOrReplaceInTx(Note.class, notes).getSequenceNumber();

        pendingCallbacks.put(addNotesId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                EventBus.getDefault().post(new GlobalEvent.NotesUpdated(notes));
            }
        });
    }

    /**
     * Two independent chains are queued. Old tag rows for the shift are deleted before the new
     * ones are inserted, and the shift is written before its breaks are replaced. Each insert is
     * queued from the previous step's completion so it cannot be removed by the delete. Nothing
     * orders the tag chain against ShiftUpdated, so that event can arrive before the new tags are
     * stored.
     */
    private void handleShiftUpdated(JsonObject json) {
        final UpdateShiftNotification notification = gson.fromJson(json, UpdateShiftNotification.class);

        final Shift shift = Shift.fromResponse(notification.shift, notification.isShiftPublished);
        final List<TagToShift> tagShifts = TagToShift.fromShiftResponse(notification.shift);
        // Despite the method name, this reads the TagToShift rows matching this shift id,
        // synchronously, before anything is queued.
        final List<TagToShift> existingShifts = getShiftsForTag(notification.shift.id);
        final List<ShiftBreak> breaks = ShiftBreak.breaksFromResponse(notification.shift);

        int deleteTagId = asyncSession.deleteInTx(TagToShift.class, existingShifts).getSequenceNumber();

        pendingCallbacks.put(deleteTagId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                int addTagId = asyncSession.insertOrReplaceInTx(TagToShift.class, tagShifts).getSequenceNumber();

                pendingCallbacks.put(addTagId, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                    }
                });
            }
        });

        int addShiftsId = asyncSession.insertOrReplace(shift).getSequenceNumber();

        pendingCallbacks.put(addShiftsId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                final List<ShiftBreak> oldBreaks = shift.getBreaks();
                int delBreaksId = asyncSession.deleteInTx(ShiftBreak.class, oldBreaks).getSequenceNumber();

                pendingCallbacks.put(delBreaksId, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        shift.clearBreaks();
                        int addBreaksId = asyncSession.insertOrReplaceInTx(ShiftBreak.class, breaks).getSequenceNumber();

                        // A null entry registers the id with no follow-up work.
                        pendingCallbacks.put(addBreaksId, null);

                        EventBus.getDefault().post(new GlobalEvent.ShiftUpdated(shift));
                    }
                });
            }
        });
    }

    /**
     * Each of the four response lists may be null. shiftResponsesAll skips the null ones, so the
     * tags and breaks are built only from the lists present.
     */
    private void handleShiftsUpdated(JsonObject json) {
        final UpdateShiftsNotification notification = gson.fromJson(json, UpdateShiftsNotification.class);

        final List<ShiftResponse> shiftResponsesAll = new ArrayList<>();
        final List<Shift> shifts = Shift.fromResponses(notification.publishedAssignedShifts, true);
        shifts.addAll(Shift.fromResponses(notification.publishedOtherShifts, false));
        shifts.addAll(Shift.fromResponses(notification.unpublishedAssignedShifts, false));
        shifts.addAll(Shift.fromResponses(notification.unpublishedOtherShifts, false));

        if (notification.publishedAssignedShifts != null) {
            shiftResponsesAll.addAll(notification.publishedAssignedShifts);
        }

        if (notification.publishedOtherShifts != null) {
            shiftResponsesAll.addAll(notification.publishedOtherShifts);
        }

        if (notification.unpublishedAssignedShifts != null) {
            shiftResponsesAll.addAll(notification.unpublishedAssignedShifts);
        }

        if (notification.unpublishedOtherShifts != null) {
            shiftResponsesAll.addAll(notification.unpublishedOtherShifts);
        }

        final List<TagToShift> tagShifts = TagToShift.fromShiftResponses(shiftResponsesAll);
        final List<TagToShift> existingShifts = getTagShifts(getShiftIds(shifts));
        final List<ShiftBreak> breaks = ShiftBreak.fromShiftResponses(shiftResponsesAll);

        int deleteTagId = asyncSession.deleteInTx(TagToShift.class, existingShifts).getSequenceNumber();

        pendingCallbacks.put(deleteTagId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                int addTagId = asyncSession.insertOrReplaceInTx(TagToShift.class, tagShifts).getSequenceNumber();

                pendingCallbacks.put(addTagId, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                    }
                });
            }
        });

        int addShiftsId = asyncSession.insertOrReplaceInTx(Shift.class, shifts).getSequenceNumber();

        pendingCallbacks.put(addShiftsId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                // Each shift's cached break list is collected and then cleared before the delete
                // is queued; the fresh breaks are inserted only after that delete completes.
                final List<ShiftBreak> allBreaks = new ArrayList<>();
                for (Shift shift : shifts) {
                    allBreaks.addAll(shift.getBreaks());
                    shift.clearBreaks();
                }
                int delBreaksId = asyncSession.deleteInTx(ShiftBreak.class, allBreaks).getSequenceNumber();
                pendingCallbacks.put(delBreaksId, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        int addBreaksId = asyncSession.insertOrReplaceInTx(ShiftBreak.class, breaks).getSequenceNumber();

                        pendingCallbacks.put(addBreaksId, null);

                        EventBus.getDefault().post(new GlobalEvent.ShiftsUpdated(shifts));

                        // Runs only after the new breaks are queued and the event is created, so
                        // it sees the updated shifts.
                        scheduleNextShiftNotification();
                    }
                });
            }
        });
    }

    /**
     * No database write happens here; the whole window from the schedule is fetched again.
     */
    private void handleScheduleUpdated(JsonObject json) {
        UpdateScheduleNotification notification = gson.fromJson(json, UpdateScheduleNotification.class);
        fetchShifts(true, notification.schedule.startTime, notification.schedule.endTime);
    }

    /**
     * Existing role rows are read before queuing, so the delete removes only rows that existed
     * when the notification arrived. The invited flag is derived from the new roles, not the
     * stored ones.
     */
    private void handleMemberUpdated(JsonObject json) {
        final UpdateMemberNotification notification = gson.fromJson(json, UpdateMemberNotification.class);

        final Member member = Member.fromResponse(notification.member);
        final List<RoleToMember> roleToMembers = RoleToMember.fromMemberResponse(notification.member);
        final List<RoleToMember> existingRoleMembers = getRoleMembers(notification.member.id);
        member.setInvited(hasActiveAdminRole(roleToMembers));

        // The in-memory current member is refreshed at once, before the queued write completes.
        if (TextUtils.equals(session.getMemberId(), member.getId())) {
            setCurrentMember(member);
        }

        int addMemberId = asyncSession.insertOrReplace(member).getSequenceNumber();
        pendingCallbacks.put(addMemberId, null);

        int deleteRoleId = asyncSession.deleteInTx(RoleToMember.class, existingRoleMembers).getSequenceNumber();

        pendingCallbacks.put(deleteRoleId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                int addRoleId = asyncSession.insertOrReplaceInTx(RoleToMember.class, roleToMembers).getSequenceNumber();
                pendingCallbacks.put(addRoleId, null);
            }
        });

        //Lookup and update user
        final String userId = member.getUserIdOrDefault();
        // Without a user id the event fires immediately. For an unknown user it fires only after
        // the fetch completes. For a cached user it fires first, and then the cached user is
        // written synchronously.
        if (!TextUtils.isEmpty(userId)) {
            User cachedUser = findUser(userId);
            if (cachedUser == null) {
                fetchUser(userId, new Callbacks.ShiftCallback() {
                    @Override
                    public void handleUser(User user) {
                        EventBus.getDefault().post(new GlobalEvent.MemberUpdated(member));
                    }
                });
            } else {
                EventBus.getDefault().post(new GlobalEvent.MemberUpdated(member));
                String oldUser = cachedUser.toString();
                if (cachedUser.updateFromMember(member)) {
                    daoSession.getUserDao().insertOrReplace(cachedUser);
                    EventBus.getDefault().post(new GlobalEvent.UserUpdated(cachedUser));

                    // If the user record changed, refresh the conversations that include this user.
                    String newUser = cachedUser.toString();
                    // The string forms act as the change check, so a true from updateFromMember
                    // with an unchanged string does not refresh any conversations.
                    if (!TextUtils.equals(newUser, oldUser)) {
                        QueryBuilder<ConversationToUser> queryBuilder = daoSession.getConversationToUserDao().queryBuilder()
                                .where(ConversationToUserDao.Properties.UserId.eq(cachedUser.getUserId()));

                        int queryId = asyncSession.queryList(queryBuilder.build()).getSequenceNumber();

                        pendingCallbacks.put(queryId, new DbWriteCallback() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                List<ConversationToUser> entities = (List<ConversationToUser>) operation.getResult();
                                // A null query result means no conversations are refreshed.
                                if (entities != null) {
                                    for (ConversationToUser entity : entities) {
                                        updateConversation(entity.getConversationId(), "", null, false, null);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } else {
            EventBus.getDefault().post(new GlobalEvent.MemberUpdated(member));
        }
    }

    /**
     * Adds, updates and deletes are merged into one list and every entry is written as a member.
     * Existing role rows are queried once per member inside the loop.
     */
    private void handleMembersUpdated(JsonObject json) {
        final UpdateMembersNotification notification = gson.fromJson(json, UpdateMembersNotification.class);

        List<MemberResponse> allMembers = new ArrayList<>();
        if (notification.membersToAdd != null) {
            allMembers.addAll(notification.membersToAdd);
        }
        if (notification.membersToUpdate != null) {
            allMembers.addAll(notification.membersToUpdate);
        }
        if (notification.membersToDelete != null) {
            allMembers.addAll(notification.membersToDelete);
        }

        final List<Member> members = new ArrayList<>();
        final List<RoleToMember> roleToMembers = new ArrayList<>();
        final List<RoleToMember> existingRoleMembers = new ArrayList<>();

        for (MemberResponse mem : allMembers) {
            Member member = Member.fromResponse(mem);
            List<RoleToMember> roleMembers = RoleToMember.fromMemberResponse(mem);
            member.setInvited(hasActiveAdminRole(roleMembers));

            if (TextUtils.equals(session.getMemberId(), member.getId())) {
                setCurrentMember(member);
            }

            members.add(member);
            roleToMembers.addAll(roleMembers);
            existingRoleMembers.addAll(getRoleMembers(mem.id));
        }

        int addMemberId = asyncSession.insertOrReplaceInTx(Member.class, members).getSequenceNumber();
        pendingCallbacks.put(addMemberId, null);

        int deleteRoleId = asyncSession.deleteInTx(RoleToMember.class, existingRoleMembers).getSequenceNumber();

        pendingCallbacks.put(deleteRoleId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                int addRoleId = asyncSession.insertOrReplaceInTx(RoleToMember.class, roleToMembers).getSequenceNumber();
                pendingCallbacks.put(addRoleId, null);
            }
        });

        //Fetch and cache new users
        List<String> userIdsToFetch = new ArrayList<>();
        // Collects only user ids that have no cached user, so MembersUpdated waits for a fetch
        // only when some are missing.
        for (Member member : members) {
            String userId = member.getUserIdOrDefault();
            if (!TextUtils.isEmpty(userId) && findUser(userId) == null) {
                userIdsToFetch.add(userId);
            }
        }

        if (!userIdsToFetch.isEmpty()) {
            fetchUsers(userIdsToFetch, members, new Callbacks.ShiftListLoadCallback() {
                @Override
                public void handleUsers(List<User> list) {
                    EventBus.getDefault().post(new GlobalEvent.MembersUpdated(members));
                }
            });
        } else {
            EventBus.getDefault().post(new GlobalEvent.MembersUpdated(members));
        }
    }

    private void handleMemberDeleted(JsonObject json) {
        DeleteMemberNotification notification = gson.fromJson(json, DeleteMemberNotification.class);

        // The member to delete is built from the notification payload, not loaded from the
        // database.
        Member member = Member.fromResponse(notification.member);
        deleteMember(member);
    }

    private static final String TAG = null;

    /**
     * A null member is ignored. If the member is the session's own member, nothing is queued and
     * handleFailedSync(true) runs instead. Otherwise the member and its role and tag links are
     * queued as three requests. Only the last one carries MemberDeleted.
     */
    private void deleteMember(Member member) {

        if (member == null) {
            return;
        }

        String memberId = member.getId();

        if (TextUtils.equals(session.getMemberId(), memberId)) {
            Log.d("ShiftrService", "Deleting current member");
            handleFailedSync(true);
            return;
        }

        // Both link lists are collected before any request below is queued.
        List<RoleToMember> roleMembers = getRoleMembers(memberId);
        List<TagToMember> tagMembers = getTagMembers(memberId);

        int requestId = asyncSession.insertOrReplace(member).getSequenceNumber();
        pendingCallbacks.put(requestId, null);

        requestId = asyncSession.deleteInTx(RoleToMember.class, roleMembers).getSequenceNumber();
        pendingCallbacks.put(requestId, null);

        requestId = asyncSession.deleteInTx(TagToMember.class, tagMembers).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.MemberDeleted(member));
                    }
                });
    }

    private void deleteMemberById(String id) {
        Member member = daoSession.getMemberDao()
                .load(id);
        deleteMember(member);
    }

    /**
     * Stores the role, then re-checks the invited flag of each member holding it. If a member's
     * flag differs from the role's admin flag, all of that member's role links are loaded. The
     * flag is then set to hasActiveAdminRole of those links, and the member is written only if that
     * result changed. Example: invited=false and admin=true loads the roles. A true result saves
     * invited=true and posts MemberUpdated; a false result writes nothing.
     */
    private void onRoleUpdated(JsonObject data) {

        UpdateRoleNotification message = gson.fromJson(data, UpdateRoleNotification.class);

        final Role role = Role.fromResponse(message.role);

        // Read once here so every nested callback compares against the same value.
        final boolean adminFlag = role.getAdmin();

        // update the role
        int requestId = asyncSession.insertOrReplace(role).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.RoleUpdated(role));
                    }
                });

        // get the role members
        final RoleToMemberDao roleToMemberDao = daoSession.getRoleToMemberDao();

        final QueryBuilder<RoleToMember> queryToRoleMember = roleToMemberDao.queryBuilder()
                .where(RoleToMemberDao.Properties.RoleId.eq(role.getId()));

        requestId = asyncSession.queryList(queryToRoleMember.build()).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        // Unchecked cast: the query above must stay a RoleToMember query for this
                        // list to hold the right type.
                        List<RoleToMember> rmtm = (List<RoleToMember>) operation.getResult();

                        for (final RoleToMember roleToMember : rmtm) {
                            // get all roles for the member associated with the updated role
                            final Member member = roleToMember.getMember();
                            boolean wasAdmin = member.getInvited();
                            if (wasAdmin != adminFlag) {

                                QueryBuilder<RoleToMember> q = roleToMemberDao.queryBuilder()
                                        .where(RoleToMemberDao.Properties.MemberId.eq(member.getId()));

                                // check to see if any of these roles have the new flag
                                int requestId = asyncSession.queryList(q.build()).getSequenceNumber();
                                pendingCallbacks.put(requestId,
                                        new DbWriteCallback() {
                                            @Override
                                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                                List<RoleToMember> rtm = (List<RoleToMember>) operation.getResult();
                                                boolean isAdmin = hasActiveAdminRole(rtm);
                                                // An unchanged flag produces neither a write nor a
                                                // MemberUpdated event.
                                                if (wasAdmin != isAdmin) {
                                                    // if the status has changed on the member, update them
                                                    member.setInvited(isAdmin);
                                                    int requestId = asyncSession.insertOrReplace(member).getSequenceNumber();
                                                    pendingCallbacks.put(requestId,
                                                            new DbWriteCallback() {
                                                                @Override
                                                                public void onAsyncOperationCompleted(AsyncOperation operation) {
                                                                    EventBus.getDefault().post(new GlobalEvent.MemberUpdated(member));
                                                                }
                                                            });
                                                }
                                            }
                                        });
                            }
                        }
                    }
                });

    }

    private void onRoleDeleted(JsonObject data) {

        DeleteRoleNotification message = gson.fromJson(data, DeleteRoleNotification.class);

        Role role = Role.fromResponse(message.role);
        deleteRole(role);
    }

    /**
     * Marks the role "Deleted" and writes it with the same call used for added and updated roles.
     * Role-to-member links are left as they are. RoleDeleted is posted from the write's callback.
     */
    private void deleteRole(final Role role) {
        role.setState("Deleted");

        int requestId = asyncSession.insertOrReplace(role).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.RoleDeleted(role));
                    }
                });
    }

    /**
     * An unknown id does nothing.
     */
    private void deleteRoleById(String id) {
        Role role = daoSession.getRoleDao().load(id);

        if (role != null) {
            role.setState("Deleted");
            deleteRole(role);
        }
    }

    /**
     * For the current team, the notification is merged over the stored team. Any other team is
     * built from the notification alone.
     */
    private void onTeamUpdated(JsonObject data) {
        UpdateTeamNotification message = gson.fromJson(data, UpdateTeamNotification.class);

        Team t = Team.fromResponse(message.team);

        // for the current team, merge the update into the stored team
        if (TextUtils.equals(session.getTeamId(), t.getId())) {
            Team currentTeam = getCurrentTeam();
            t = Team.fromResponse(currentTeam, message.team);
        }

        int requestId = asyncSession.insertOrReplace(t).getSequenceNumber();

        // t is reassigned above, so this final copy is what the anonymous callback captures.
        final Team updatedTeam = t;

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.TeamUpdated(updatedTeam));
                    }
                });
    }

    private void onTeamDeleted(JsonObject data) {
        // This team has been deleted, so delete the data locally as well
        DeleteTeamNotification message = gson.fromJson(data, DeleteTeamNotification.class);

        deleteTeamById(message.teamId);
    }

    /**
     * The session forgets the team before it is compared with the current team id. For the current
     * team, no rows are touched here and handleFailedSync(true) takes over. Any other team is
     * loaded by id first, and a second request is queued for the loaded row; that request's
     * callback posts TeamDeleted. If no row is found, nothing more is queued and no event is
     * posted.
     */
    private void deleteTeamById(final String teamId) {

        session.removeTeam(teamId);

        if (TextUtils.equals(session.getTeamId(), teamId)) {
            handleFailedSync(true);
        } else {

            int requestId = asyncSession.load(Team.class, teamId).getSequenceNumber();
            pendingCallbacks.put(requestId,
                    new DbWriteCallback() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation) {
                            final Team team = (Team) operation.getResult();
                            if (team != null) {
                                int requestId = asyncSession.delete(team).getSequenceNumber();
                                pendingCallbacks.put(requestId,
                                        new DbWriteCallback() {
                                            @Override
                                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                                EventBus.getDefault().post(new GlobalEvent.TeamDeleted(teamId));
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * All updated requests are written in one batch, and a single ShiftRequestsUpdated event
     * carries the whole list.
     */
    private void onSwapManagerAccepted(JsonObject data) {

        SwapHandoffManagerAcceptedNotification message = gson.fromJson(data, SwapHandoffManagerAcceptedNotification.class);

        final List<ShiftRequest> shiftRequests = ShiftRequest.fromResponses(message.updatedShiftRequests);

        int requestId = asyncSession.insertOrReplaceInTx(ShiftRequest.class,
                shiftRequests).getSequenceNumber();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftRequestsUpdated(shiftRequests));
                    }
                });
    }

    private void onSwapManagerDeclined(JsonObject data) {

        SwapHandoffManagerDeclinedNotification message = gson.fromJson(data, SwapHandoffManagerDeclinedNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.shiftRequest);

        int requestId = asyncSession.insertOrReplace(shiftRequest).getSequenceNumber();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    private void onSwapReceiverAccepted(JsonObject data) {

        SwapHandoffReceiverAcceptedNotification message = gson.fromJson(data, SwapHandoffReceiverAcceptedNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.shiftRequest);

        int requestId = asyncSession.insertOrReplace(shiftRequest).getSequenceNumber();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    private void onSwapReceiverDeclined(JsonObject data) {
        SwapHandoffReceiverDeclineNotification message = gson.fromJson(data, SwapHandoffReceiverDeclineNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.shiftRequest);

        int requestId = asyncSession.insertOrReplace(shiftRequest).getSequenceNumber();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    /**
     * Added, updated and deleted tags all go through saveTagMembers. Only the event posted
     * afterwards differs.
     */
    private void onTagAdded(JsonObject data) {

        NewTagNotification message = gson.fromJson(data, NewTagNotification.class);

        final Tag tag = Tag.fromResponse(message.tag);

        saveTagMembers(tag, message.tag,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.TagUpdated(tag));
                    }
                });
    }

    private void onTagUpdated(JsonObject data) {
        UpdateTagNotification message = gson.fromJson(data, UpdateTagNotification.class);

        final Tag tag = Tag.fromResponse(message.tag);

        saveTagMembers(tag, message.tag,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.TagUpdated(tag));
                    }
                });
    }

    private void onTagDeleted(JsonObject data) {
        DeleteTagNotification message = gson.fromJson(data, DeleteTagNotification.class);

        final Tag tag = Tag.fromResponse(message.tag);

        saveTagMembers(tag, message.tag,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.TagDeleted(tag));
                    }
                });
    }

    /**
     * Brings the stored tag-to-member links in line with the payload. The tag row is queued first
     * with no follow-up. The stored links for the tag id are then queried, and the callback
     * compares them with the payload links. If the payload has links and none are stored, all
     * payload links go in one batch. If both have links, only the differences are written. If the
     * payload is empty but links are stored, every stored link is removed. If both are empty, the
     * callback runs at once. Every branch runs the given callback exactly once. Example: stored
     * {A, B} and payload {B, C} gives delete [A] and add [C], with the callback on the add.
     */
    private void saveTagMembers(Tag tag, TagResponse response, final DbWriteCallback callback) {

        int requestId = asyncSession.insertOrReplace(tag).getSequenceNumber();
        pendingCallbacks.put(requestId, null);

        final List<TagToMember> tagMembers = TagToMember.fromTagResponse(response);

        TagToMemberDao tagToMemberDao = daoSession.getTagToMemberDao();

        final QueryBuilder<TagToMember> queryToMembers = tagToMemberDao.queryBuilder()
                .where(TagToMemberDao.Properties.tagId.eq(tag.getServerId()));

        requestId = asyncSession.queryList(queryToMembers.build()).getSequenceNumber();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        final List<TagToMember> existingMembers = (List<TagToMember>) operation.getResult();

                        boolean allNew = existingMembers == null || existingMembers.isEmpty();

                        if (tagMembers != null && !tagMembers.isEmpty()) {
                            if (allNew) {
                                int requestId = asyncSession.insertOrReplaceInTx(TagToMember.class,
                                        tagMembers).getSequenceNumber();

                                pendingCallbacks.put(requestId, callback);
                            } else {
                                List<TagToMember> add = new ArrayList<>();
                                List<TagToMember> delete = new ArrayList<>();

                                for (TagToMember tagToMember : tagMembers) {
                                    // Membership is decided by List.contains, so it depends on
                                    // TagToMember.equals. Each pass is a linear scan per element.
                                    if (!existingMembers.contains(tagToMember)) {
                                        add.add(tagToMember);
                                    }
                                }

                                for (TagToMember existing : existingMembers) {
                                    if (!tagMembers.contains(existing)) {
                                        delete.add(existing);
                                    }
                                }

                                if (!delete.isEmpty() && !add.isEmpty()) {
                                    // need to run delete first, then add
                                    int requestId = asyncSession.deleteInTx(TagToMember.class,
                                            delete).getSequenceNumber();

                                    pendingCallbacks.put(requestId, null);

                                    // Only the add request carries the callback; the delete before
                                    // it is registered with null.
                                    requestId = asyncSession.insertOrReplaceInTx(TagToMember.class, add).getSequenceNumber();

                                    pendingCallbacks.put(requestId, callback);
                                } else if (!delete.isEmpty()) {
                                    int requestId = asyncSession.deleteInTx(TagToMember.class,
                                            delete).getSequenceNumber();

                                    pendingCallbacks.put(requestId, callback);
                                } else if (!add.isEmpty()) {
                                    int requestId = asyncSession.insertOrReplaceInTx(TagToMember.class,
                                            add).getSequenceNumber();

                                    pendingCallbacks.put(requestId, callback);
                                } else {
                                    // Stored links already match the payload, so nothing is
                                    // written. The callback is invoked directly with the query
                                    // operation so the event is still posted.
                                    callback.onAsyncOperationCompleted(operation);
                                }
                            }
                        } else if (allNew) {
                            // No links in the payload and none stored, so there is nothing to
                            // write.
                            callback.onAsyncOperationCompleted(operation);
                        } else {
                            // The payload lists no members, so every link stored for this tag is
                            // removed.
                            int requestId = asyncSession.deleteInTx(TagToMember.class,
                                    existingMembers).getSequenceNumber();
                            pendingCallbacks.put(requestId, callback);
                        }
                    }
                });
    }

    /**
     * The request row goes first with no follow-up. ShiftRequestUpdated hangs on the member-link
     * batch.
     */
    private void onShiftRequestUpdated(JsonObject data) {
        BaseShiftRequestNotification message = gson.fromJson(data, BaseShiftRequestNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.updatedShiftRequest);
        final List<ShiftRequestToMember> shiftRequestToMembers = ShiftRequestToMember.fromResponse(message.updatedShiftRequest);

        int requestId = asyncSession.insertOrReplace(shiftRequest).getSequenceNumber();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.insertOrReplaceInTx(ShiftRequestToMember.class, shiftRequestToMembers).getSequenceNumber();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    /**
     * The invited flag is derived from the payload's role links before the member is queued.
     * MemberAdded is posted directly rather than from a write callback, so it does not wait for
     * the queued member and role writes. If the member names a user not stored yet, the event
     * waits for getUser instead.
     */
    private void onMemberAdded(JsonObject data) {
        NewMemberNotification message = gson.fromJson(data, NewMemberNotification.class);

        final Member member = Member.fromResponse(message.member);

        List<RoleToMember> rtm = RoleToMember.fromMemberResponse(message.member);
        member.setInvited(hasActiveAdminRole(rtm));

        int requestId = asyncSession.insertOrReplace(member).getSequenceNumber();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.insertOrReplaceInTx(RoleToMember.class, rtm).getSequenceNumber();
        pendingCallbacks.put(requestId, null);

        // load the member's user first if it is not stored yet
        String userId = member.getUserIdOrDefault();
        if (!TextUtils.isEmpty(userId)
                && findUser(userId) == null) {
            getUser(userId,
                    new Callbacks.ShiftCallback() {
                        @Override
                        public void handleUser(User user) {

                            // A null user still leads to MemberAdded being posted.
                            if (user != null) {
                                user.refresh();
                            }

                            EventBus.getDefault().post(new GlobalEvent.MemberAdded(member));
                        }
                    });
        } else {
            EventBus.getDefault().post(new GlobalEvent.MemberAdded(member));
        }
    }

    private void onRoleAdded(JsonObject data) {

        NewRoleNotification message = gson.fromJson(data, NewRoleNotification.class);

        final Role role = Role.fromResponse(message.role);

        int requestId = asyncSession.insertOrReplace(role).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.RoleAdded(role));
                    }
                });
    }

    /**
     * Reloads all data for the published schedule's time range, with no completion callback.
     */
    private void onSchedulePublished(JsonObject data) {
        SchedulePublishedNotification message = gson.fromJson(data,
                SchedulePublishedNotification.class);

        syncShifts(true, message.schedule.startTime, message.schedule.endTime, null);
    }

    /**
     * Notifications for unpublished shifts are dropped. The shift, its tag links and its breaks
     * are queued in that order. The event and the alarm cancel hang on the breaks request, the
     * last of the three.
     */
    private void onShiftAdded(JsonObject data) {

        NewShiftNotification message = gson.fromJson(data, NewShiftNotification.class);

        if (!message.isShiftPublished) {
            return;
        }

        final Shift shift = Shift.fromResponse(message.shift, message.isShiftPublished);
        final List<ShiftBreak> shiftBreaks = ShiftBreak.breaksFromResponse(message.shift);
        final List<TagToShift> tagShifts = TagToShift.fromShiftResponse(message.shift);

        int requestId = asyncSession.insertOrReplace(shift).getSequenceNumber();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.insertOrReplaceInTx(TagToShift.class, tagShifts).getSequenceNumber();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.insertOrReplaceInTx(ShiftBreak.class, shiftBreaks).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftAdded(shift));
                        cancelNextShiftAlarm(shift);
                    }
                });
    }

    /**
     * Assigned and other published shifts are merged into one list, and either part may be null.
     * If both are absent or empty, nothing is saved and no event is posted.
     */
    private void onShiftsAdded(JsonObject data) {

        NewShiftsNotification message = gson.fromJson(data, NewShiftsNotification.class);

        List<ShiftResponse> shiftResponses = new ArrayList<>();

        if (message.publishedAssignedShifts != null) {
            shiftResponses.addAll(message.publishedAssignedShifts);
        }

        if (message.publishedOtherShifts != null) {
            shiftResponses.addAll(message.publishedOtherShifts);
        }

        if (shiftResponses.size() > 0) {
            saveShifts(shiftResponses, true, null);
        }
    }

    /**
     * Applied only when a current team exists and the setting is for that team. Settings for any
     * other team are ignored.
     */
    private void onTeamSettingUpdated(JsonObject data) {

        UpdateTeamSettingNotification message = gson.fromJson(data, UpdateTeamSettingNotification.class);
        Team team = getCurrentTeam();

        if (team != null && TextUtils.equals(message.teamSetting.teamId, session.getTeamId())) {
            applyTeamSetting(team, message.teamSetting);
            saveTeam(team);
        }
    }

    /**
     * The session flag is set before the event is posted.
     */
    private void onInviteReceived(JsonObject data) {
        InviteResponse invite = gson.fromJson(data, NewInviteNotification.class).invite;
        session.setHasInvites(true);
        EventBus.getDefault().post(new GlobalEvent.InviteReceived(invite));
    }

    /**
     * Queues shifts, tag links and breaks as three batches. The optional callback receives the
     * same lists that were queued and runs before ShiftsAdded is posted, both from the breaks
     * request's callback.
     */
    private void saveShifts(final List<ShiftResponse> shiftResponses, final boolean published, final ShiftDataCallback callback) {
        final List<Shift> shifts = Shift.fromResponses(shiftResponses, published);
        final List<TagToShift> tagShifts = TagToShift.fromShiftResponses(shiftResponses);
        final List<ShiftBreak> shiftBreaks = ShiftBreak.fromShiftResponses(shiftResponses);

        int requestId = asyncSession.insertOrReplaceInTx(Shift.class, shifts).getSequenceNumber();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.insertOrReplaceInTx(TagToShift.class, tagShifts).getSequenceNumber();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.insertOrReplaceInTx(ShiftBreak.class, shiftBreaks).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        if (callback != null) {
                            callback.onDataLoaded(shifts, tagShifts, shiftBreaks);
                        }
                        EventBus.getDefault().post(new GlobalEvent.ShiftsAdded(shifts));
                    }
                });
    }

    private void onShiftDeleted(JsonObject data) {
        DeleteShiftNotification message = gson.fromJson(data, DeleteShiftNotification.class);
        // The tag links are looked up by the shift id before any write is queued.
        deleteShift(Shift.fromResponse(message.shift, true), getShiftsForTag(message.shift.id));
    }

    /**
     * A null shift is ignored. The shift is written with state "Deleted", and its tag links are
     * queued for removal only from inside that write's callback. ShiftDeleted and the alarm cancel
     * follow the second request.
     */
    private void deleteShift(final Shift shift, final List<TagToShift> tagShifts) {

        if (shift == null) {
            return;
        }

        shift.setShiftState("Deleted");

        int requestId = asyncSession.insertOrReplace(shift).getSequenceNumber();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        int requestId = asyncSession.deleteInTx(TagToShift.class, tagShifts).getSequenceNumber();

                        pendingCallbacks.put(requestId,
                                new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        EventBus.getDefault().post(new GlobalEvent.ShiftDeleted(shift));
                                        cancelNextShiftAlarm(shift);
                                    }
                                });
                    }
                });
    }

    private void deleteShiftById(String id) {
        Shift shift = daoSession.getShiftDao().load(id);
        if (shift != null) {
            deleteShift(shift, daoSession.getTagToShiftDao().queryBuilder()
                    .where(TagToShiftDao.Properties.shiftId.eq(id))
                    .list());
        }
    }

    /**
     * The loaded items are not used; both callback methods are empty.
     */
    private void refreshShifts() {
        fetchSharedFiles(new Callbacks.ItemsCallback() {
            @Override
            public void onItemsLoaded(List<SharedFile> items) {
            }

            @Override
            public void onLoadFailed() {
            }
        });
    }

    /**
     * The shifts are written as one published batch. Their tag links are looked up inside that
     * write's callback, so the lookup follows the write. The links are then removed, and
     * ShiftsDeleted and the next-shift notification follow.
     */
    private void onShiftsDeleted(JsonObject data) {

        DeleteShiftsNotification message = gson.fromJson(data, DeleteShiftsNotification.class);
        final List<Shift> shifts = Shift.fromResponses(message.shifts, true);
        int setRequestId = asyncSession.insertOrReplaceInTx(Shift.class, shifts).getSequenceNumber();
        pendingCallbacks.put(setRequestId,
                new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        List<TagToShift> tagShifts = getTagShifts(getShiftIds(shifts));
                        int requestId = asyncSession.deleteInTx(TagToShift.class, tagShifts).getSequenceNumber();

                        pendingCallbacks.put(requestId,
                                new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        EventBus.getDefault().post(new GlobalEvent.ShiftsDeleted(shifts));
                                        scheduleNextShiftNotification();
                                    }
                                });
                    }
                });
    }

    /**
     * Applies a team pushed to us: settings, flights, the user's team binding, then the full team
     * data. The sync flag is written only when we had no team before.
     */
    private void handleNewTeam(JsonObject data)
    {
        // This was a new team if we weren't previously part of the team
        boolean wasNewTeam = (getCurrentTeam(true) == null);

        NewTeamNotification notification = gson.fromJson(data, NewTeamNotification.class);
        Team team = Team.fromResponse(notification.team);
        List<Member> members = Member.fromResponses(notification.members);
        List<Role> roles = Role.fromResponses(notification.roles);
        List<RoleToMember> roleMembers = RoleToMember.fromMemberResponses(notification.members);
        List<Tag> tags = Tag.fromResponses(notification.tags);
        List<TagToMember> tagMembers = TagToMember.fromResponses(notification.tags);
        List<TimeOffReason> timeOffReasons = TimeOffReason.fromResponses(notification.timeOffReasons);

        applyTeamSettings(team, notification.teamSettings);

        applyFlightSettings(team.getId(), notification.appSettings.flightSettings);

        session.addTeam(notification.team.id, session.getCurrentUser().mUpn);

        syncTeamData(team, members, roles, roleMembers, tags, tagMembers, timeOffReasons, null, false);

        // A team we were already part of leaves the stored sync state untouched.
        if (wasNewTeam)
        {
            syncState.setTeamsSynced(true);
            daoSession.getSyncDataDao().update(syncState);
        }
    }

    /**
     * Only the flight settings from the payload are applied, under the team ID given by the
     * caller.
     */
    private void updateAppSettings(String responseTeamId, JsonObject data)
    {
        UpdateAppSettingsNotification updateAppSettingsNotification = gson.fromJson(data, UpdateAppSettingsNotification.class);
        applyFlightSettings(responseTeamId, updateAppSettingsNotification.appSettings.flightSettings);
    }

    // Stores a shift request created by a swap or handoff
    private void handleShiftRequestCreated(JsonObject data)
    {
        CreateSwapHandoffNotification createSwapHandoffNotification = gson.fromJson(data, CreateSwapHandoffNotification.class);
        final ShiftRequest request = ShiftRequest.fromResponse(createSwapHandoffNotification.shiftRequest);

        // The follow-up posts the added event only after this write has completed.
        int key = asyncSession.insertOrReplace(request).getSequenceNumber();
        pendingCallbacks.put(key, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                EventBus.getDefault().post(new GlobalEvent.ShiftRequestAdded(request));
            }
        });
    }

    // Shift requests have been deleted on the server
    private void handleShiftRequestsDeleted(JsonObject data)
    {
        DeleteShiftRequestsNotification deleteShiftRequestsNotification = gson.fromJson(data, DeleteShiftRequestsNotification.class);
        final List<ShiftRequest> requests = ShiftRequest.fromResponses(deleteShiftRequestsNotification.updatedShiftRequests);

        // The deleted event goes out only after this write completes, carrying the same list that
        // was written.
        int key = asyncSession.insertOrReplaceInTx(ShiftRequest.class, requests).getSequenceNumber();
        pendingCallbacks.put(key, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                EventBus.getDefault().post(new GlobalEvent.ShiftRequestsDeleted(requests));
            }
        });
    }

    // Shifts in Requests (swaps) have been read
    private void handleShiftRequestRead(JsonObject data)
    {
        SetShiftRequestReadNotification changeShiftRequestReadNotification = gson.fromJson(data, SetShiftRequestReadNotification.class);
        final ShiftRequest request = ShiftRequest.fromResponse(changeShiftRequestReadNotification.shiftRequest);

        final List<ShiftRequestToMember> recipients =
            ShiftRequestToMember.fromResponse(changeShiftRequestReadNotification.shiftRequest);

        // This write has no follow-up. The read event below waits only on the recipients write.
        int key = asyncSession.insertOrReplace(request).getSequenceNumber();
        pendingCallbacks.put(key, null);

        int requestMembersKey = asyncSession.insertOrReplaceInTx(ShiftRequestToMember.class, recipients).getSequenceNumber();
        pendingCallbacks.put(requestMembersKey, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                EventBus.getDefault().post(new GlobalEvent.ShiftRequestRead(request, recipients));
            }
        });
    }

    /**
     * Translates a member-based conversation into a user-based one before storing it, because
     * stored conversations are keyed by user IDs.
     */
    private void handleConversationCreated(JsonObject data)
    {
        final CreateConversationNotification notification = gson.fromJson(data, CreateConversationNotification.class);
        final CreateUserConversationNotification userNotification =
            new CreateUserConversationNotification();

        // This shares the parsed object rather than copying it, so rewriting IDs below also
        // changes notification.conversation.
        userNotification.conversation = notification.conversation;

        // Build up a list of members we want to load
        Set<String> memberIds = new HashSet<>();

        // The creator is loaded as well so its member ID can be swapped for a user ID.
        memberIds.add(notification.conversation.creatorId);

        for (ConversationMemberResponse conversationMember :
            notification.conversation.conversationMembers)
        {
            memberIds.add(conversationMember.memberId);
        }

        // Load the members
        getMemberMap(memberIds, new FormMapCallback()
        {
            @Override
            public void onMapLoaded(HashMap<String, Member> map)
            {
                // Now replace the creator ID with a user ID
                Member creator = map.get(notification.conversation.creatorId);
                if (creator != null)
                {
                    userNotification.conversation.creatorId = creator.getUserIdOrDefault();
                }

                // The incoming conversation may carry no user list; one is created so the adds
                // below can run.
                if (userNotification.conversation.conversationUsers == null)
                {
                    userNotification.conversation.conversationUsers =
                        new ArrayList<>();
                }
                // Replace the member IDs in the conversation members with user IDs
                for (ConversationMemberResponse conversationMember :
                    notification.conversation.conversationMembers)
                {
                    Member member = map.get(conversationMember.memberId);
                    if (member != null)
                    {
                        String userId = member.getUserIdOrDefault();

                        // Members without a user ID are left out of the conversation.
                        if (!TextUtils.isEmpty(userId))
                        {
                            if (!userNotification.conversation.conversationUsers.contains(userId))
                            {
                                userNotification.conversation.conversationUsers.add(conversationMember.createConversationUserResponseFromMemberResponse(userId));
                            }
                        }
                    }
                }

                // If no member maps to a user, nothing is stored and the notification is dropped.
                if (userNotification.conversation.conversationUsers.size() > 0)
                {
                    createUserConversation(userNotification);
                }
            }
        });
    }

    private void handleMessageCreated(JsonObject data)
    {
        final CreateMessageNotification notification = gson.fromJson(data, CreateMessageNotification.class);
        final CreateUserMessageNotification userNotification =
            new CreateUserMessageNotification();

        userNotification.lastModifiedTime = notification.lastModifiedTime;
        userNotification.conversationId = notification.conversationId;
        // The message object is shared with the parsed notification, so the ID rewrites below
        // change both. The feed's member IDs stay readable because user IDs go into a separate
        // field.
        userNotification.message = notification.message;

        // Build up a list of members we want to load
        final Set<String> memberIds = new HashSet<>();

        // Empty IDs are never looked up.
        if (!TextUtils.isEmpty(notification.message.creatorId))
        {
            memberIds.add(notification.message.creatorId);
        }

        if (notification.message.messageFeed != null)
        {
            if (!TextUtils.isEmpty(notification.message.messageFeed.feedCreatorId))
            {
                memberIds.add(notification.message.messageFeed.feedCreatorId);
            }

            if (notification.message.messageFeed.feedAffectedMemberIds != null)
            {
                memberIds.addAll(notification.message.messageFeed.feedAffectedMemberIds);
            }
        }

        // Load the conversation
        getConversation(notification.conversationId, new SingleCallback()
        {
            // The conversation is loaded before the member map. Member lookups only start once
            // that load has returned.
            @Override
            public void onResult(Conversation conversation)
            {
                // Then get the member map
                getMemberMap(memberIds, new FormMapCallback()
                {
                    @Override
                    public void onMapLoaded(HashMap<String, Member> map)
                    {
                        // Now replace the creator ID with a user ID
                        Member creator = map.get(notification.message.creatorId);
                        if (creator != null)
                        {
                            String userId = creator.getUserIdOrDefault();

                            if (!TextUtils.isEmpty(userId))
                            {
                                userNotification.message.creatorId = userId;
                                userNotification.userId = userId;
                            }
                        }

                        if (notification.message.messageFeed != null)
                        {
                            Member feedCreator = map.get(notification.message.messageFeed.feedCreatorId);
                            if (feedCreator != null)
                            {
                                String feedCreatorUserId = feedCreator.getUserIdOrDefault();

                                if (!TextUtils.isEmpty(feedCreatorUserId))
                                {
                                    userNotification.message.messageFeed.feedCreatorId = feedCreatorUserId;
                                }

                                // Affected members are only mapped when the feed creator was found
                                // in the member map.
                                if (notification.message.messageFeed.feedAffectedMemberIds != null)
                                {
                                    // Replace all the affected member IDs with user IDs
                                    userNotification.message.messageFeed.feedAffectedUserIds =
                                        new ArrayList<>();

                                    for (String member : notification.message.messageFeed.feedAffectedMemberIds)
                                    {
                                        Member affected = map.get(member);
                                        if (affected != null)
                                        {
                                            String userId = affected.getUserId();

                                            if (!TextUtils.isEmpty(userId))
                                            {
                                                userNotification.message.messageFeed.feedAffectedUserIds.add(userId);
                                            }
                                        }
                                    }

                                    // If there were affected members but none mapped to a user,
                                    // the whole message is dropped and createUserMessage is never
                                    // called. An empty affected list still goes through.
                                    if (!notification.message.messageFeed.feedAffectedMemberIds.isEmpty()
                                        && userNotification.message.messageFeed.feedAffectedUserIds.isEmpty())
                                    {
                                        // None of the affected members could be mapped to a user
                                        return;
                                    }
                                }
                            }
                        }

                        // Reached with any unmapped creator ID left as the original member ID.
                        createUserMessage(userNotification);
                    }
                });
            }
        });
    }

    private void handleAddUserParticipants(JsonObject data)
    {
        AddUserParticipantsNotification notification = gson.fromJson(data, AddUserParticipantsNotification.class);

        addUserParticipants(notification);
    }

    /**
     * Three independent steps are queued here: the membership save with its event, the read times,
     * and the summary update with an empty title. That empty title leaves a title in use alone
     * (see updateConversation). The later steps do not wait for the first.
     */
    private void addUserParticipants(final AddUserParticipantsNotification notification)
    {
        final List<ConversationToUser> members = ConversationToUser.fromUserIds(notification.conversationId, notification.addedUserIds);

        saveConversationUsers(members, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                getConversation(notification.conversationId, new SingleCallback()
                {
                    @Override
                    public void onResult(Conversation conversation)
                    {
                        // The cached user list is reset only when the conversation exists. The
                        // event is posted either way.
                        if (conversation != null)
                        {
                            conversation.clearUsers();
                        }
                        EventBus.getDefault().post(new GlobalEvent.ConversationParticipantsChanged(notification.conversationId, members));
                    }
                });
            }
        });


        // Read times are skipped when absent or empty.
        if (notification.userReads != null && !notification.userReads.isEmpty())
        {
            updateConversationReads(notification.conversationId, notification.userReads);
        }

        // Update of conversation summary and last modification time
        updateConversation(notification.conversationId, "", notification.lastModifiedTime, false, null);
    }

    private void handleCreateUserConversation(JsonObject data)
    {
        final CreateUserConversationNotification notification = gson.fromJson(data, CreateUserConversationNotification.class);

        createUserConversation(notification);
    }

    /**
     * The conversation write has no follow-up. The added event waits for the members save and then
     * the stored latest message, in that order.
     */
    private void createUserConversation(final CreateUserConversationNotification notification)
    {
        final Conversation conversation = Conversation.fromResponse(notification.conversation);
        final List<ConversationToUser> conversationUsers = ConversationToUser.fromResponse(notification.conversation);

        int key = asyncSession.insertOrReplace(conversation).getSequenceNumber();
        pendingCallbacks.put(key, null);

        saveConversationUsers(conversationUsers, new DbWriteCallback()
        {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation)
            {
                storeMessages(Collections.singletonList(notification.conversation.latestMessage), new Callbacks.GroupsCallback()
                {
                    @Override
                    public void onSuccess(List<Message2> messages)
                    {
                        EventBus.getDefault().post(new GlobalEvent.ConversationAdded(conversation));


                        // Checked after the event has already been posted, so a failure does not
                        // stop the event.
                        ols.microsoft.com.sharedhelperutils.logging.Logger.assertion("Conversations should all have a latest message",
                            conversation.hasLatestMessage(), 1);
                    }
                });
            }
        });
    }

    private void handleCreateUserMessage(JsonObject data)
    {
        final CreateUserMessageNotification notification = gson.fromJson(data, CreateUserMessageNotification.class);

        createUserMessage(notification);
    }

    private void createUserMessage(final CreateUserMessageNotification notification)
    {
        getConversation(notification.conversationId, new SingleCallback()
        {
            @Override
            public void onResult(final Conversation conversation)
            {
                storeMessages(Collections.singletonList(notification.message), new Callbacks.GroupsCallback()
                {
                    @Override
                    public void onSuccess(List<Message2> messages)
                    {
                        // Every stored message advances the conversation's last-modified time.
                        updateLastModifiedTime(conversation, notification.lastModifiedTime);

                        // A member-removed feed message does not update the "last read" time.
                        MessageFeedResponse messageFeed = notification.message.messageFeed;
                        if (messageFeed == null ||
                            !TextUtils.equals(messageFeed.messageFeedType, "MemberRemoved"))
                        {
                            updateLastReadTime(conversation, notification.lastModifiedTime, notification.message.creatorId);
                        }

                        // Exactly one message is expected here, but an event is posted for each
                        // message returned.
                        ols.microsoft.com.sharedhelperutils.logging.Logger.assertion("There should only be one message here",
                            (messages.size() == 1), 1);

                        for(Message2 message : messages)
                        {
                            EventBus.getDefault().post(new GlobalEvent.MessageAdded(message));
                        }
                    }
                });
            }
        });
    }

    private void handleSetConversationOptions(JsonObject data)
    {
        final SetUserConversationOptionsNotification notification = gson.fromJson(data, SetUserConversationOptionsNotification.class);

        setConversationOptions(notification);
    }

    /**
     * Copies all four user options from the notification onto the stored row before choosing
     * between removal and a save.
     */
    private void setConversationOptions(final SetUserConversationOptionsNotification notification)
    {
        queryConversationToUser(notification.conversationId, notification.conversationUser.userId, new BucketCallback()
        {
            @Override
            public void onResult(final ConversationToUser bucket)
            {
                // No stored row for this user means the notification is ignored.
                if (bucket != null)
                {
                    bucket.setMutedPermanently(notification.conversationUser.isMutedPermanently);
                    bucket.setMuteUntil(notification.conversationUser.muteUntilTime);
                    bucket.setLastReadTime(notification.conversationUser.userLastReadTime);
                    bucket.setArchived(notification.conversationUser.isArchived);


                    String ourUserId = session.getCurrentUserId();

                    // Only an archive by the current user removes the conversation. Another user
                    // archiving is saved like any other option change.
                    if (ourUserId.equals(bucket.getUser().getUserId()) &&
                        bucket.getArchived())
                    {
                        // Remove the conversation since the user archived it.
                        removeConversation(notification.conversationId);
                    } else {

                        // Save the updated conversation user and update any listeners.
                        int key = asyncSession.update(bucket).getSequenceNumber();
                        pendingCallbacks.put(key, new DbWriteCallback()
                        {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation)
                            {
                                EventBus.getDefault().post(new GlobalEvent.ConversationOptionsUpdated(bucket));
                            }
                        });
                    }
                }
            }
        });
    }

    private void handleSetConversationRead(JsonObject data)
    {
        final SetUserConversationReadNotification notification = gson.fromJson(data, SetUserConversationReadNotification.class);

        setConversationRead(notification);
    }

    private void setConversationRead(final SetUserConversationReadNotification notification)
    {
        // A null list of reads means nothing is queried or written.
        if (notification.userReads != null)
        {
            final Map<String, Date> readTimes = new HashMap<>();
            // Filled inside the callback. The same list instance is handed to the event.
            final List<ConversationToUser> buckets = new ArrayList<>();

            // If a user appears twice, the later read time wins, e.g. (u1, t1), (u1, t2) becomes
            // {u1: t2}.
            for (UserReadResponse read : notification.userReads)
            {
                readTimes.put(read.userId, read.userLastReadTime);
            }

            queryConversationToUsers(notification.conversationId, readTimes.keySet(), new BucketListCallback()
            {
                @Override
                public void onResult(List<ConversationToUser> buckets1)
                {
                    // Only rows that already exist are updated. Read times for users with no row
                    // are dropped.
                    for (ConversationToUser bucket : buckets1)
                    {
                        bucket.setLastReadTime(readTimes.get(bucket.getUserId()));
                        buckets.add(bucket);
                    }

                    int key = asyncSession.updateInTx(ConversationToUser.class, buckets).getSequenceNumber();
                    pendingCallbacks.put(key, new DbWriteCallback()
                    {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation)
                        {
                            EventBus.getDefault().post(new GlobalEvent.ConversationReadsUpdated(notification.conversationId, buckets));
                        }
                    });
                }
            });
        }
    }

    private void handleSetConversationTitle(JsonObject data)
    {
        final SetUserConversationTitleNotification notification = gson.fromJson(data, SetUserConversationTitleNotification.class);

        setConversationTitle(notification);
    }

    /**
     * Passes hasTitle true, so an empty title clears the title in use rather than being ignored.
     */
    private void setConversationTitle(final SetUserConversationTitleNotification notification)
    {
        getConversation(notification.conversationId, new SingleCallback()
        {
            @Override
            public void onResult(Conversation conversation)
            {
                // A conversation not found locally means the title change is ignored.
                if (conversation != null)
                {
                    ShiftrDataService.this.updateConversation(notification.conversationId,
                        notification.title, notification.lastModifiedTime, true, null);

                    ShiftrDataService.this.updateConversationReads(notification.conversationId, notification.userReads);

                    int key = asyncSession.update(conversation).getSequenceNumber();
                    pendingCallbacks.put(key, new DbWriteCallback()
                    {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation)
                        {
                            EventBus.getDefault().post(new GlobalEvent.ConversationUpdated(notification.conversationId, true));
                        }
                    });
                }
            }
        });
    }

    private void handleParticipantLeft(JsonObject data)
    {
        final UserParticipantLeftNotification notification = gson.fromJson(data, UserParticipantLeftNotification.class);

        removeParticipant(notification);
    }

    /**
     * If the current user is leaving, the whole conversation is removed and the read times are
     * ignored. Otherwise only that user's row is written.
     */
    private void removeParticipant(final UserParticipantLeftNotification notification)
    {
        // Compared by user ID; TextUtils.equals treats two nulls as equal.
        if (TextUtils.equals(notification.leavingUserId, session.getCurrentUser().getUserId()))
        {
            // This user is being removed
            removeConversation(notification.conversationId);
        }
        else
        {
            // Remove one participant and then update the remaining conversation users
            final ConversationToUser bucket = new ConversationToUser(notification.conversationId, notification.leavingUserId);

            // Queued alongside the participant write, not after it.
            updateConversationReads(notification.conversationId, notification.userReads);

            // The row is built from the two IDs only, with no other stored fields.
            int key = asyncSession.delete(bucket).getSequenceNumber();
            pendingCallbacks.put(key, new DbWriteCallback()
            {

                @Override
                public void onAsyncOperationCompleted(AsyncOperation operation)
                {
                    // An empty title leaves a title in use unchanged.
                    ShiftrDataService.this.updateConversation(notification.conversationId,
                        "", notification.lastModifiedTime, false, null);

                    EventBus.getDefault().post(new GlobalEvent.ConversationParticipantChanged(notification.conversationId, bucket));
                }
            });
        }
    }

    /**
     * Translates member IDs to user IDs and then reuses addUserParticipants.
     */
    private void handleAddParticipants(JsonObject data)
    {
        final AddParticipantsNotification notification = gson.fromJson(data, AddParticipantsNotification.class);
        final AddUserParticipantsNotification userNotification = new AddUserParticipantsNotification();

        userNotification.conversationId = notification.conversationId;
        userNotification.lastModifiedTime = notification.lastModifiedTime;

        // Build up a list of members we want to load
        Set<String> memberIds = new HashSet<>(notification.addedMemberIds);

        // The adding member is loaded too so the notification can carry that member's user ID.
        memberIds.add(notification.memberId);

        if (notification.conversationReads != null)
        {
            for (MemberReadResponse member : notification.conversationReads)
            {
                memberIds.add(member.memberId);
            }
        }

        getMemberMap(memberIds, new FormMapCallback()
        {
            @Override
            public void onMapLoaded(HashMap<String, Member> map)
            {
                Member member = map.get(notification.memberId);

                if (member != null)
                {
                    userNotification.userId = member.getUserIdOrDefault();
                }

                // Added members without a local record or user ID are dropped.
                for (String candidateId : notification.addedMemberIds)
                {
                    Member candidate = map.get(candidateId);

                    if (candidate != null)
                    {
                        String userId = candidate.getUserIdOrDefault();

                        if (!TextUtils.isEmpty(userId))
                        {
                            if (userNotification.addedUserIds == null)
                            {
                                userNotification.addedUserIds = new ArrayList<>();
                            }

                            if (!userNotification.addedUserIds.contains(userId))
                            {
                                userNotification.addedUserIds.add(userId);
                            }
                        }
                    }
                }

                if (notification.conversationReads != null)
                {
                    for (MemberReadResponse conversationReadCandidate : notification.conversationReads)
                    {
                        Member readMember = map.get(conversationReadCandidate.memberId);

                        if (readMember != null)
                        {
                            String readUserId = readMember.getUserIdOrDefault();

                            if (!TextUtils.isEmpty(readUserId))
                            {
                                if (userNotification.userReads == null)
                                {
                                    userNotification.userReads = new ArrayList<>();
                                }

                                if (!userNotification.userReads.contains(readUserId))
                                {
                                    userNotification.userReads.add(new UserReadResponse(readUserId, conversationReadCandidate.userLastReadTime));
                                }
                            }
                        }
                    }
                }

                // If neither added users nor reads survived the mapping, nothing is written.
                if ((userNotification.addedUserIds != null && !userNotification.addedUserIds.isEmpty())
                    || (userNotification.userReads != null && !userNotification.userReads.isEmpty()))
                {
                    addUserParticipants(userNotification);
                }
            }
        });
    }

    /**
     * Updates a conversation's title and last-modified time, then queues the write. Worked cases:
     * title "Crew" gives changed, isTitleUsed true and title "Crew". Title "" with hasTitle true
     * gives changed, isTitleUsed false and the title cleared. Title "" with hasTitle false changes
     * nothing if the conversation already uses a title, and otherwise stores "".
     */
    private void updateConversation(final String conversationId,
                                    final String title,
                                    final Date lastModified,
                                    final boolean hasTitle,
                                    final ShiftCallback callback)
    {
        loadConversationById(conversationId, new SingleCallback()
        {
            @Override
            public void onResult(Conversation conversation)
            {
                if (conversation != null)
                {
                    boolean changed = false;
                    final boolean titleUsed = !TextUtils.isEmpty(title);
                    final boolean currentTitleUsed = conversation.getHasTitle();

                    // hasTitle lets an empty title clear a title in use; without it an empty title
                    // never overrides one.
                    if (titleUsed || hasTitle)
                    {
                        changed = true;
                        conversation.setHasTitle(titleUsed);
                    } else if (!currentTitleUsed)
                    {
                        changed = true;
                    }

                    if (changed)
                    {
                        conversation.setTitle(title);

                        // A null lastModified keeps the stored time; the title is still applied.
                        if (lastModified != null)
                        {
                            conversation.setLastModifiedTime(lastModified);
                        }

                        int key = asyncSession.update(conversation).getSequenceNumber();
                        pendingCallbacks.put(key, null);

                        // The callback and the event fire right after the write is queued, not
                        // after it finishes, so listeners may read the database before it holds
                        // the change.
                        if (callback != null)
                        {
                            callback.onSuccess(conversation);
                        }

                        EventBus.getDefault().post(new GlobalEvent.ConversationUpdated(conversationId, true));
                    }
                }
            }
        });
    }

    /**
     * Sets each listed user's last read time, saves the rows, then posts an event. A null list
     * does nothing, and users not listed keep their stored time.
     */
    private void updateConversationReads(final String conversationId, final List<UserReadResponse> reads)
    {
        if (reads != null)
        {
            final Map<String, Date> readTimes = new HashMap<>();

            for (UserReadResponse read : reads)
            {
                // Duplicate user IDs keep the last read time given.
                readTimes.put(read.userId, read.userLastReadTime);
            }

            getConversationToUsers(conversationId, readTimes.keySet(), new BucketListCallback()
            {
                @Override
                public void onResult(final List<ConversationToUser> buckets)
                {
                    for (ConversationToUser bucket : buckets)
                    {
                        bucket.setLastReadTime(readTimes.get(bucket.getUserId()));
                    }

                    saveConversationUsers(buckets, new DbWriteCallback()
                    {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation)
                        {
                            EventBus.getDefault().post(new GlobalEvent.ConversationReadsUpdated(conversationId, buckets));
                        }
                    });
                }
            });
        }
    }

    private void handleLeaveConversation(com.google.gson.JsonObject params) {
        final LeaveConversationNotification notification =
                gson.fromJson(params, LeaveConversationNotification.class);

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

    private void handleConversationRead(com.google.gson.JsonObject params) {
        final SetConversationReadNotification notification =
                gson.fromJson(params, SetConversationReadNotification.class);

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

    private void handleConversationTitleUpdated(com.google.gson.JsonObject params) {
        final SetConversationTitleNotification notification =
                gson.fromJson(params, SetConversationTitleNotification.class);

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

    private void handleConversationOptionsUpdated(com.google.gson.JsonObject params) {
        final SetConversationOptionsNotification notification =
                gson.fromJson(params, SetConversationOptionsNotification.class);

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

    private void handleWorkPreferencesUpdated(com.google.gson.JsonObject params) {
        UpdateWorkPreferencesNotification notification =
                gson.fromJson(params, UpdateWorkPreferencesNotification.class);
        // Only preferences for the session's own member are stored. Others are ignored without an
        // event.
        if (TextUtils.equals(notification.workPreferences.memberId, session.getMemberId())) {
            final List<WorkPreference> workPreferences =
                    WorkPreference.fromResponses(notification.workPreferences);
            // The write is queued asynchronously. Its returned id keys the callback, so the
            // WorkPreferencesUpdated event is tied to that write rather than posted here.
            int id = asyncSession.insertOrReplaceInTx(WorkPreference.class, workPreferences).getSequenceNumber();
            pendingCallbacks.put(id, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(AsyncOperation operation) {
                    EventBus.getDefault().post(new GlobalEvent.WorkPreferencesUpdated(workPreferences));
                }
            });
        }
    }

    private void handleTimeOffReasonsUpdated(com.google.gson.JsonObject params) {
        UpdateTimeOffReasonsNotification notification =
                gson.fromJson(params, UpdateTimeOffReasonsNotification.class);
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
        int id = asyncSession.insertOrReplaceInTx(TimeOffReason.class, timeOffReasons).getSequenceNumber();
        pendingCallbacks.put(id, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                EventBus.getDefault().post(new GlobalEvent.TimeOffReasonsUpdated());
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
                    ShiftrApplication.setCurrentActivity(currentActivity);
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
                session.getCurrentUserId() != null &&
                !session.getCurrentUserId().isEmpty()) {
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
            public void onSynced(List<NotificationWrapper> notifications, String newTeamId) {

                // An empty or null batch still continues the chain, with a count of 0 and the team
                // id returned by the server.
                if (notifications == null || notifications.isEmpty()) {
                    endSync(fullSync, 0, newTeamId, callback, false);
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
                        EventBus.getDefault()
                                .post(new UIEvent.ShowSnackbar("Received push notification ping on sync queue"));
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
                    updateUnreadShiftRequestCount(notification.unreadShiftRequests);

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
                            updateAppSettings(notification.teamId, notification.params);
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
                            ols.microsoft.com.sharedhelperutils.logging.Logger.log("Unhandled notification received of type " + notification.method, 2);
                            break;
                    }
                }

                // continue syncing
                endSync(fullSync, notifications.size(), newTeamId, callback, hasPendingNewTeam);
            }

            @Override
            public void onDataReset(boolean isClientOutOfSync) {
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
            session.resetCurrentTeam();
            clearLocalData();
        }
    }

    private void endSync(boolean isSync, int delay, final String teamId, final Callbacks.FinishCallback callback, final boolean success) {
        Logger.logInfo("ShiftrService", "sync - ********** ENDING **********");
        // With a positive delay the sync state is written first, and isSyncing is cleared only
        // once that write completes. doneSyncing is not called on this path, so pendingOps is not
        // reset here.
        if (delay > 0) {
            syncState.setTeamId(teamId);
            int funId = asyncSession.insertOrReplace(syncState).getSequenceNumber();
            pendingCallbacks.put(funId, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(AsyncOperation operation) {
                    ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("isSyncing should be true", isSyncing || !isAllDataReady(), 1);
                    Logger.logVerbose("ShiftrService", "Setting isSyncing to false in endSync");
                    isSyncing = false;
                    // A failed sync with a queued partial sync retries at once. pendingOps++
                    // passes the current count and then increments it, so a first retry after a
                    // reset gets 0 and leaves the count at 1.
                    if (!success && pendingSync) {
                        pendingSync = false;
                        performSync(isSync, false, syncState.getTeamId(), pendingOps++, callback);
                    } else if (!success && pendingFullSync) {
                        if (callback != null) {
                            callback.onFinished();
                        }
                        sync(isSync, callback);
                    } else if (callback != null) {
                        callback.onFinished();
                    }

                    if (success) {
                        handleFailedSync(true);
                    }
                }
            });
        } else if (!TextUtils.equals(syncState.getTeamId(), teamId)) {
            syncState.setTeamId(teamId);
            int funId = asyncSession.insertOrReplace(syncState).getSequenceNumber();
            pendingCallbacks.put(funId, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(AsyncOperation operation) {
                    doneSyncing(isSync, callback);
                }
            });
        } else {
            doneSyncing(isSync, callback);
        }
    }

    /**
     * This resets the sync flags and the op counter and reports success before notifying.
     * pendingFullSync is left as is, and a queued full sync starts only after the callback has
     * run.
     */
    private void doneSyncing(boolean isSync, Callbacks.FinishCallback callback) {
        Logger.logVerbose("ShiftrService", "Setting isSyncing to false in doneSyncing");
        isSyncing = false;
        pendingSync = false;
        reportSyncResult(true);
        pendingOps = 0;

        if (callback != null) {
            callback.onFinished();
        }

        if (pendingFullSync) {
            sync(isSync, callback);
        }
    }

    /**
     * Dispatches a finished async DB operation to the callback registered under its sequence number,
     * unless that number was marked to be ignored.
     */
    @Override
    public void onAsyncOperationCompleted(AsyncOperation operation) {
        int tokenId = operation.getSequenceNumber();
        String tag = operation.getType() == null ? "" : operation.getType().toString();
        String type = operation.getParameter() == null ? "" : operation.getParameter().toString();
        // Each ignored id suppresses exactly one completion and is then dropped, so one entry
        // covers one queued operation only.
        if (!ignoredCallbackIds.contains(tokenId)) {
            Logger.logInfo("ShiftrService",
                    "*** ASYNC OPERATION " + tokenId + " (" + tag + "-" + type + ") COMPLETED (" + operation.getDuration() + "ms) ***");

            // Every queued operation must be registered in pendingCallbacks before it completes;
            // fetchMember registers null for this reason, so that the key exists even when there
            // is nothing to run.
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("Async dao operation not added to call map", pendingCallbacks.containsKey(tokenId), 1);
            DbWriteCallback callback = pendingCallbacks.get(tokenId);
            // A failed operation shows an error and skips its callback, but its entry is still
            // removed below, so the caller never hears back.
            if (operation.isFailed()) {
                showError(operation.getThrowable());
            } else if (callback != null) {
                callback.onAsyncOperationCompleted(operation);
            }

            pendingCallbacks.remove(tokenId);
        } else {
            ignoredCallbackIds.remove(tokenId);
            Logger.logInfo("ShiftrService",
                    "*** IGNORING ASYNC OPERATION " + tokenId + " (" + tag + "-" + type + ") COMPLETED (" + operation.getDuration() + "ms) ***");
        }
    }

    @Override
    public void loadUsers(boolean shouldExclude, final List<String> excludedUserIds, final Callbacks.ShiftListLoadCallback callback) {
        getMembersFiltered(shouldExclude, null, new Callbacks.FormListCallback() {
            @Override
            public void handleMembers(List<Member> members) {
                // Members with no linked User are dropped. A null excludedUserIds keeps every
                // user.
                List<User> users = new ArrayList<>();
                for (Member member : members) {
                    User user = member.getUser();
                    if (user != null && (excludedUserIds == null || !excludedUserIds.contains(user.getUserId()))) {
                        users.add(user);
                    }
                }

                callback.handleUsers(users);
            }
        });
    }

    @Override
    public void getMembers(boolean excludeSelf, Callbacks.FormListCallback callback) {
        getMembersFiltered(excludeSelf, null, callback);
    }

    /**
     * A non-null excludedUserIds list is changed in place when shouldExclude is true, and the
     * caller's list gains the extra id.
     */
    public void getMembersFiltered(boolean shouldExclude, List<String> excludedUserIds, final Callbacks.FormListCallback callback) {
        if (shouldExclude) {
            if (excludedUserIds == null) {
                excludedUserIds = new ArrayList<>();
            }

            // The id added is the current member's id.
            excludedUserIds.add(getCurrentMember().getId());
        }

        QueryBuilder<Member> builder = daoSession.getMemberDao().queryBuilder().where(
                MemberDao.Properties.teamId.eq(session.getTeamId()),
                new WhereCondition[]{MemberDao.Properties.state.notEq("Deleted"), MemberDao.Properties.state.notEq("AutoDeleted"),
                        MemberDao.Properties.state.notEq("")}
        ).orderAsc(MemberDao.Properties.firstName, MemberDao.Properties.lastName);

        // The serverId condition is added only when there is at least one id to exclude.
        if (excludedUserIds != null && !excludedUserIds.isEmpty()) {
            builder.where(MemberDao.Properties.serverId.notIn(excludedUserIds), new WhereCondition[0]);
        }

        // The key is the queued operation's getSequenceNumber() value, which is the same value the completion
        // handler onAsyncOperationCompleted() looks up.
        int fkid = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                callback.handleMembers((List<Member>) operation.getResult());
            }
        });
    }

    @Override
    public void getActiveMembers(final Callbacks.FormListCallback callback) {
        QueryBuilder<Member> builder = daoSession.getMemberDao().queryBuilder().where(
                MemberDao.Properties.teamId.eq(session.getTeamId()),
                new WhereCondition[]{MemberDao.Properties.state.eq("Active"), MemberDao.Properties.isAdmin.eq(true)}
        );

        builder.whereOr(MemberDao.Properties.state.eq("Active"), MemberDao.Properties.state.eq("Invited"), new WhereCondition[0]);
        builder.orderAsc(MemberDao.Properties.firstName, MemberDao.Properties.lastName);
        int fkid = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                callback.handleMembers((List<Member>) operation.getResult());
            }
        });
    }

    public void getMembersByIds(final Collection<String> ids, Callbacks.FormListCallback callback) {
        final Collection<String> finalIds = ids;
        final Callbacks.FormListCallback finalCallback = callback;
        QueryBuilder<Member> builder = daoSession.getMemberDao().queryBuilder().where(MemberDao.Properties.serverId.in(ids), new WhereCondition[0]);
        int fkid = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                // The query matches on serverId, but the found ids are collected with getId(). Any
                // id whose id is not in that collected list goes through getMember.
                final List<Member> list = (List<Member>) operation.getResult();
                if (ids.size() != list.size()) {
                    List<String> foundIds = new ArrayList<>();
                    for (Member member : list) {
                        foundIds.add(member.getId());
                    }

                    for (final String id : ids) {
                        if (!foundIds.contains(id)) {
                            getMember(id, new Callbacks.FormCallback() {
                                @Override
                                public void onMemberLoaded(Member member) {
                                    list.add(member);
                                    // handleMembers runs only once the list reaches the requested
                                    // size. If any lookup never calls back, for example after a
                                    // network failure or with no current team, it is never called.
                                    if (finalIds.size() == list.size()) {
                                        finalCallback.handleMembers(list);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    finalCallback.handleMembers(list);
                }
            }
        });
    }

    @Override
    public void getMember(String memberId, Callbacks.FormCallback callback) {
        // The memberId must pass Member.isMemberId. A stored member is returned as it is, and
        // anything else goes to the network.
        ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("Must pass in valid memberId", Member.isMemberId(memberId), 1);
        Member member = daoSession.getMemberDao().load(memberId);
        if (member == null) {
            fetchMember(memberId, callback);
        } else {
            if (callback != null) {
                callback.onMemberLoaded(member);
            }
        }
    }

    private void fetchMember(final String memberId, final Callbacks.FormCallback callback) {
        final Team team = getCurrentTeam();
        if (team != null) {
            getMember(team.getTenantId(), team.getId(), memberId, new RetrofitCallbackWithTicketFailure<GetMember.JsonResponse>() {
                @Override
                public void success(GetMember.JsonResponse jsonResponse) {
                    handleResponse(jsonResponse);
                }

                public void handleResponse(GetMember.JsonResponse jsonResponse) {
                    final Member member = Member.fromResponse(jsonResponse.member);
                    final List<RoleToMember> roles = RoleToMember.fromMemberResponse(jsonResponse.member);
                    // Invited is derived from the member's roles before the member is stored.
                    member.setInvited(hasActiveAdminRole(roles));
                    // The member and role writes are queued with null callbacks. The caller's
                    // callback below does not wait for either write.
                    int memberOpId = asyncSession.insertOrReplace(member).getSequenceNumber();
                    pendingCallbacks.put(memberOpId, null);
                    int roleOpId = asyncSession.insertOrReplaceInTx(RoleToMember.class, roles).getSequenceNumber();
                    pendingCallbacks.put(roleOpId, null);
                    String userId = member.getUserIdOrDefault();
                    // An unknown user is fetched and saved before MemberAdded is posted, so
                    // listeners can find that user. A known user, or a member with no user id,
                    // posts the event at once.
                    if (!TextUtils.isEmpty(userId) && findUser(userId) == null) {
                        fetchUser(userId, new Callbacks.ShiftCallback() {
                            @Override
                            public void handleUser(User user) {
                                if (user != null) {
                                    user.save();
                                }

                                EventBus.getDefault().post(new GlobalEvent.MemberAdded(member));
                            }
                        });
                    } else {
                        EventBus.getDefault().post(new GlobalEvent.MemberAdded(member));
                    }

                    if (callback != null) {
                        callback.onMemberLoaded(member);
                    }
                }

                @Override
                public void failure(Call<GetMember.JsonResponse> call, NetworkError error) {
                    // On failure the team and member ids go to handleNetworkError and the callback
                    // is not called.
                    Bundle bundle = new Bundle();
                    bundle.putString("teamIdKey", team.getId());
                    bundle.putString("memberIdKey", memberId);
                    handleNetworkError(error, bundle);
                }

                @Override
                public void onTicketFail(Exception e) {

                }
            });
        } else {
            // With no current team nothing is fetched and the callback is never called.
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Team should not be null", 1);
        }
    }

    private User findUser(String userId) {
        return daoSession.getUserDao().load(userId);
    }

    public void getUser(final String userId, final Callbacks.ShiftCallback callback) {
        User user =  findUser(userId);
        if (user == null) {
            // The current user is built locally and stored instead of being fetched. The callback
            // runs after that write completes.
            if (TextUtils.equals(userId, User.getCurrentUserId())) {
                final User currentUser = User.createCurrentUser(this);
                int fkid = asyncSession.insertOrReplace(currentUser).getSequenceNumber();
                pendingCallbacks.put(fkid, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        callback.handleUser(currentUser);
                    }
                });
            } else {
                fetchUser(userId, new Callbacks.ShiftCallback() {
                    @Override
                    public void handleUser(User user) {
                        callback.handleUser(user);
                    }
                });
            }
        } else {
            callback.handleUser(user);
        }
    }

    private void loadUsersForMembers(List<ConversationToUser> convoUsers, Callbacks.ShiftListLoadCallback callback) {
        List<String> userIds = new ArrayList<>();
        for (ConversationToUser convoUser : convoUsers) {
            userIds.add(convoUser.getUserId());
        }

        getUsersByIds(userIds, callback);
    }

    public void getUsersByIds(final List<String> userIds, final Callbacks.ShiftListLoadCallback callback) {
        // A null or empty id list gives an empty list straight away, with no query. In this method
        // the callback may be null.
        if (userIds != null && !userIds.isEmpty()) {
            QueryBuilder<User> builder = daoSession.getUserDao().queryBuilder().where(UserDao.Properties.userId.in(userIds), new WhereCondition[0]);
            final int token = asyncSession.queryList(builder.build()).getSequenceNumber();
            pendingCallbacks.put(token, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(AsyncOperation operation) {
                    final HashMap<String, User> userMap = new HashMap<>();
                    final List<User> list = (List<User>) operation.getResult();
                    // When counts differ, only the missing ids are fetched. The result is the
                    // fetched users followed by the stored ones, added to the list that fetchUsers
                    // returned.
                    if (list.size() != userIds.size()) {
                        for (User user : list) {
                            userMap.put(user.getUserId(), user);
                        }

                        List<String> needsFetching = new ArrayList<>();
                        for (String userId : userIds) {
                            User user = userMap.get(userId);
                            if (user == null) {
                                needsFetching.add(userId);
                            }
                        }

                        fetchUsers(needsFetching, null, new Callbacks.ShiftListLoadCallback() {
                            @Override
                            public void handleUsers(List<User> users) {
                                if (callback != null) {
                                    users.addAll(list);
                                    callback.handleUsers(users);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.handleUsers(list);
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.handleUsers(new ArrayList<User>());
            }
        }
    }

    private void getMemberMap(final Collection<String> ids, final Callbacks.FormMapCallback callback) {
        QueryBuilder<Member> builder = daoSession.getMemberDao().queryBuilder().where(MemberDao.Properties.serverId.in(ids), new WhereCondition[0]);
        final int fkid = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                final HashMap<String, Member> members = new HashMap<>();
                List<Member> list = (List<Member>) operation.getResult();
                // Missing ids are resolved through getMembersByIds, and the results are merged into
                // the same map, keyed by getId().
                if (members.keySet().size() != ids.size()) {
                    for (Member member : list) {
                        members.put(member.getId(), member);
                    }

                    Set<String> needsFetching = new HashSet<>();
                    for (String id : ids) {
                        Member member = members.get(id);
                        if (member == null) {
                            needsFetching.add(id);
                        }
                    }

                    getMembersByIds(needsFetching, new Callbacks.FormListCallback() {
                        @Override
                        public void handleMembers(List<Member> list) {
                            for (Member member : list) {
                                members.put(member.getId(), member);
                            }

                            callback.onMapLoaded(members);
                        }
                    });
                } else {
                    callback.onMapLoaded(members);
                }
            }
        });
    }

    public void fetchUsers(List<String> userIds, List<Member> members, final Callbacks.ShiftListLoadCallback callback) {
        // A current team is required here, because getCurrentTeam() is used without a null check.
        // On failure the callback is never called.
        final Team team = getCurrentTeam();
        getUsers(team.getTenantId(), userIds, new RetrofitCallbackWithTicketFailure<GetUsers.JsonResponse>() {
            @Override
            public void success(GetUsers.JsonResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GetUsers.JsonResponse response) {
                final List<User> list = User.fromResponses(response.users);
                int fkid = asyncSession.insertOrReplaceInTx(User.class, list).getSequenceNumber();
                pendingCallbacks.put(fkid, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        // UsersAdded is posted before the callback runs. fetchUser uses the
                        // reverse order.
                        EventBus.getDefault().post(new GlobalEvent.UsersAdded(list));
                        callback.handleUsers(list);
                    }
                });
            }

            @Override
            public void failure(Call<GetUsers.JsonResponse> call, NetworkError error) {
                Bundle bundle = new Bundle();
                bundle.putString("teamIdKey", team.getId());
                handleNetworkError(error, bundle);
            }

            @Override
            public void onTicketFail(Exception e) {

            }
        });
    }

    public void fetchUser(final String userId, final Callbacks.ShiftCallback callback) {
        final Team team = getCurrentTeam();
        getUser(team.getTenantId(), userId, new RetrofitCallbackWithTicketFailure<GetUser.JsonResponse>() {

            @Override
            public void success(GetUser.JsonResponse userResponse) {
                handleResponse(userResponse);
            }

            public void handleResponse(GetUser.JsonResponse userResponse) {
                final User user = User.fromResponse(userResponse.user);
                int fkid = asyncSession.insertOrReplace(user).getSequenceNumber();
                pendingCallbacks.put(fkid, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        // The callback gets the user only after it is stored, and then UserAdded
                        // is posted.
                        callback.handleUser(user);
                        EventBus.getDefault().post(new GlobalEvent.UserAdded(user));
                    }
                });
            }

            @Override
            public void failure(Call<GetUser.JsonResponse> call, NetworkError error) {
                Bundle bundle = new Bundle();
                bundle.putString("teamIdKey", team.getId());
                bundle.putString("userIdKey", userId);
                handleNetworkError(error, bundle);
            }

            @Override
            public void onTicketFail(Exception e) {

            }
        });
    }

    @Override
    public void searchUsers(String searchTerm, int skip, int take, final ServiceCallbacks.ListOrFlagCallback callback) {
        // Offline calls fail at once through onFailure and send no request.
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onError();
            }
        } else {
            final Team team = getCurrentTeam();
            searchUsers(team.getTenantId(), searchTerm, take, skip, new RetrofitCallbackWithTicketFailure<SearchUsers.JsonResponse>() {
                @Override
                public void success(SearchUsers.JsonResponse jsonResponse) {
                    handleResponse(jsonResponse);
                }

                // Search results are handed straight to the callback and not stored. Here the
                // callback is used without a null check, unlike the failure paths.
                public void handleResponse(SearchUsers.JsonResponse jsonResponse) {
                    List<User> users = User.fromResponses(jsonResponse.usersInfo);
                    callback.onListLoaded(users);
                }

                @Override
                public void failure(Call<SearchUsers.JsonResponse> call, NetworkError error) {
                    Bundle bundle = new Bundle();
                    bundle.putString("teamIdKey", team.getId());
                    handleNetworkError(error, bundle);
                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onTicketFail(Exception e) {
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
        }
    }

    private List<Role> loadRoles(List<String> roleIds) {
        // This runs synchronously on the calling thread, unlike the queued queries.
        return daoSession.getRoleDao().queryBuilder().where(RoleDao.Properties.serverId.in(roleIds), new WhereCondition[0]).build().list();
    }

    @Override
    public HashMap<String, List<Tag>> getTagsByMemberId(List<Member> members) {
        HashMap<String, List<Tag>> tagMap = new HashMap<>();

        // The map is keyed by member id. A null or empty input gives an empty map, never null.
        if (members != null && !members.isEmpty()) {
            for (Member m : members) {
                List<Tag> tagList = getTagsForMember(m.getId());
                tagMap.put(m.getId(), tagList);
            }
        }

        return tagMap;
    }

    @Override
    public List<Tag> getTagsForMember(String memberId) {
        // This runs a joined query synchronously on the calling thread. With no matching rows it
        // returns an empty list, not null.
        TagToMemberDao tagToMemberDao = daoSession.getTagToMemberDao();
        List<Tag> visibleTags = new ArrayList<>();
        QueryBuilder<TagToMember> builder = tagToMemberDao.queryBuilder().where(TagToMemberDao.Properties.memberId.eq(memberId), new WhereCondition[0]);
        builder.join(TagToMemberDao.Properties.tagId, Tag.class).where(TagDao.Properties.name.notEq(""), TagDao.Properties.name.isNotNull(), TagDao.Properties.state.eq("Active"));
        List<TagToMember> tagList = builder.build().list();
        if (tagList != null && !tagList.isEmpty()) {
            for (TagToMember tagToMember : tagList) {
                visibleTags.add(tagToMember.getTag());
            }
        }

        return visibleTags;
    }

    @Override
    public void getShift(final String shiftId, final Callbacks.PayloadCallback callback) {
        Logger.logInfo("ShiftrService", "****** GET SHIFT BY ID *******");
        int fkid = asyncSession.load(Shift.class, shiftId).getSequenceNumber();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Shift shift = (Shift) operation.getResult();
                // A shift that is not stored is fetched from the network. If the fetch reports
                // onEmpty, the callback is never called.
                if (shift == null) {
                    fetchShiftById(shiftId, new ServiceCallbacks.PayloadCallback() {

                        @Override
                        public void onResult(Shift shift) {
                            callback.onSuccess(shift);
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                } else {
                    callback.onSuccess(shift);
                }
            }
        });
    }



    // Shift

    protected void fetchShiftById(String shiftId, final ServiceCallbacks.PayloadCallback callback) {
        // Fails at once without a network, before any team or request is touched.
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        Team team = getCurrentTeam();

        RetrofitCallbackWithTicketFailure ticketFailureCallback = new RetrofitCallbackWithTicketFailure() {
            // A ticket failure does not reach the callback either.
            @Override
            public void onTicketFail(Exception e) {

            }

            @Override
            public void success(Object response) {
                onShiftResponse((GetShift.JsonResponse) response);
            }

            @Override
            public void failure(Call call, NetworkError error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            public void onShiftResponse(GetShift.JsonResponse response) {
                // For an unpublished shift neither onResult nor onFailure is called, and nothing
                // is saved.
                if (response.isShiftPublished) {
                    List list = new ArrayList<>();
                    list.add(response.shift);
                    saveShifts(list, response.isShiftPublished, new ShiftDataCallback() {
                        @Override
                        public void onDataLoaded(List<Shift> shifts, List<TagToShift> tagToShifts, List<ShiftBreak> shiftBreaks) {
                            if (callback != null) {
                                // Passes the first saved shift, or null when saving produced none.
                                callback.onResult(shifts != null && !shifts.isEmpty() ? shifts.get(0) : null);
                            }
                        }
                    });
                }
            }
        };

        getShift(team.getTenantId(), false, team.getId(), shiftId, ticketFailureCallback);
    }

    @Override
    public void queryShifts(boolean onlyWorking, final boolean removeOverlaps, PayloadListCallback callback) {
        // onlyMine=true with includeMine=true returns only the current user's shifts.
        queryShiftsSorted(true, true, onlyWorking, removeOverlaps, Shift.comparatorByFlag(true), callback);
    }

    @Override
    public void getShifts(boolean onlyWorking, boolean includeMine, boolean removeOverlaps, PayloadListCallback callback) {
        // onlyMine=false, so includeMine decides whether the current user's shifts are left out.
        queryShiftsSorted(false, includeMine, onlyWorking, removeOverlaps, Shift.comparatorByFlag(true), callback);
    }

    public void queryShiftsSorted(boolean onlyMine, boolean includeMine, final boolean onlyWorking, final boolean removeOverlaps, final Comparator<Shift> comparator, final PayloadListCallback callback) {
        ShiftDao dao = daoSession.getShiftDao();
        QueryBuilder<Shift> builder = dao.queryBuilder()
                .where(ShiftDao.Properties.State.eq("Active"), ShiftDao.Properties.Type.notEq(""));
        // With onlyMine true and includeMine false, both the eq and notEq filters apply, so no
        // shift can match.
        if (onlyMine) {
            // only mine
            builder.where(ShiftDao.Properties.MemberId.eq(session.getMemberId()));
        }
        if (!includeMine) {
            // all others
            builder.where(ShiftDao.Properties.MemberId.notEq(session.getMemberId()));
        }
        if (onlyWorking) {
            builder.where(ShiftDao.Properties.Type.eq("Working"));
        }
        // The sequence number of the queued operation is the key the result handler is stored
        // under.
        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List <Shift> shifts = (List <Shift>) operation.getResult();
                if (comparator != null) {
                    Collections.sort(shifts, comparator);
                }

                // Replacing absences below keeps the comparator order, with each absence's sub
                // shifts placed where the absence was.
                // A query limited to Working shifts has no absences, so replacing them is skipped.
                if (onlyWorking || !removeOverlaps) {
                    callback.onShiftsLoaded(shifts);
                } else {
                    // absences are replaced by their sub shifts
                    List <Shift> subShiftList = new ArrayList <>();
                    for (int i = 0, shiftCount = shifts.size(); i < shiftCount; ++i) {
                        Shift shift = shifts.get(i);
                        if (android.text.TextUtils.equals(shift.getShiftType(), "Absence")) {
                            subShiftList.addAll(shift.splitByDay());
                        } else {
                            subShiftList.add(shift);
                        }
                    }
                    callback.onShiftsLoaded(subShiftList);
                }

            }
        });
    }


    @Override
    public void getShiftsForMember(String memberId, final boolean onlyWorking, final boolean removeOverlaps, final PayloadListCallback callback) {
        ShiftDao dao = daoSession.getShiftDao();
        QueryBuilder<Shift> builder = dao.queryBuilder()
                .where(ShiftDao.Properties.EndTime.gt(new Date()), ShiftDao.Properties.State.eq("Active"), ShiftDao.Properties.Type.notEq(""))
                .orderAsc(ShiftDao.Properties.StartTime);
        // An empty or null member id returns upcoming shifts for all members.
        if (!TextUtils.isEmpty(memberId)) {
            builder.where(ShiftDao.Properties.MemberId.eq(memberId));
        }
        if (onlyWorking) {
            builder.where(ShiftDao.Properties.Type.eq("Working"));
        }

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List <Shift> shifts = (List <Shift>) operation.getResult();
                if (onlyWorking || !removeOverlaps) {
                    callback.onShiftsLoaded(shifts);
                } else {
                    // absences are replaced by their sub shifts
                    List <Shift> subShiftList = new ArrayList <>();
                    for (int i = 0, shiftCount = shifts.size(); i < shiftCount; ++i) {
                        Shift shift = shifts.get(i);
                        if (android.text.TextUtils.equals(shift.getShiftType(), "Absence")) {
                            subShiftList.addAll(shift.splitByDay());
                        } else {
                            subShiftList.add(shift);
                        }
                    }
                    callback.onShiftsLoaded(subShiftList);
                }
            }
        });
    }
    
    
    
    @Override
    public void getNotes(Date start, Date end, final KeyListCallback callback) {
        NoteDao dao = daoSession.getNoteDao();
        QueryBuilder<Note> builder = dao.queryBuilder()
                .where(NoteDao.Properties.State.eq("Active"), NoteDao.Properties.Type.eq("Day"))
                .orderAsc(NoteDao.Properties.StartTime);
        // When both dates are null, no time filter is applied and every active day note is
        // returned.
        if (start != null && end != null) {
            // overlaps
            start = DateHelper.getDayStart(start);
            end = DateHelper.getDayEnd(end);

            // A note matches when it covers the range start, covers the range end, or lies fully
            // inside. With a Mon 00:00 to Wed end-of-day range, a Sun-Tue note matches the first
            // case, a Tue-Thu note the second and a Tue-only note the third.
            builder.whereOr(builder.and(NoteDao.Properties.StartTime.le(start),
                    NoteDao.Properties.EndTime.gt(start)),
                    builder.and(NoteDao.Properties.StartTime.lt(end),
                            NoteDao.Properties.EndTime.ge(end)),
                    builder.and(NoteDao.Properties.StartTime.ge(start),
                            NoteDao.Properties.EndTime.le(end)));
        } else if (start != null) {
            // only after start
            start = DateHelper.getDayStart(start);
            builder.where(NoteDao.Properties.EndTime.gt(start));
        } else if (end != null) {
            // only before end
            end = DateHelper.getDayEnd(end);
            builder.where(NoteDao.Properties.StartTime.lt(end));
        }

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                callback.onResult((List<Note>) operation.getResult());
            }
        });
    }


    @Override
    public void getCoworkerShifts(final Shift shift,
                                           final String memberId, final PayloadListCallback callback) {
        ShiftDao dao = daoSession.getShiftDao();
        // The range runs from the start of the shift's first day to the end of its last day, and
        // matches with the same three overlap cases used for notes.
        final Date start = DateHelper.getDayStart(shift.getStartTime());
        final Date end = DateHelper.getDayEnd(shift.getEndTime());
        QueryBuilder<Shift> builder = dao.queryBuilder()
                .where(ShiftDao.Properties.MemberId.notEq(memberId), ShiftDao.Properties.State.eq("Active"),
                        ShiftDao.Properties.Type.eq("Working"));

        builder.whereOr(builder.and(ShiftDao.Properties.StartTime.le(start),
                ShiftDao.Properties.EndTime.gt(start)),
                builder.and(ShiftDao.Properties.StartTime.lt(end),
                        ShiftDao.Properties.EndTime.ge(end)),
                builder.and(ShiftDao.Properties.StartTime.ge(start),
                        ShiftDao.Properties.EndTime.le(end)));

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {

                // On failure the error is shown and the callback is not called.
                if (operation.isFailed()) {
                    showError(operation.getThrowable());
                } else {
                    List<Shift> result = (List<Shift>) operation.getResult();
                    // The order depends on the given shift through its comparator.
                    Collections.sort(result, Shift.comparatorByTagName(shift));
                    callback.onShiftsLoaded(result);
                }
            }
        });
    }

    @Override
    public void loadShiftsForMembers(Date date,
                                           HashSet<String> memberIds, final PayloadListCallback callback) {
        ShiftDao dao = daoSession.getShiftDao();
        // The window is the week containing date, as DateHelper computes it, not just that single
        // day.
        Date start = DateHelper.getWeekStart(date).getTime();
        Date end = DateHelper.getWeekEnd(start).getTime();
        QueryBuilder<Shift> builder = dao.queryBuilder()
                .where(ShiftDao.Properties.EndTime.gt(start),
                        ShiftDao.Properties.StartTime.lt(end),
                        ShiftDao.Properties.State.eq("Active"),
                        ShiftDao.Properties.MemberId.in(memberIds),
                        ShiftDao.Properties.Type.eq("Working"));

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                // On failure the error is shown and the callback is not called.
                if (operation.isFailed()) {
                    showError(operation.getThrowable());
                } else {
                    callback.onShiftsLoaded((List<Shift>) operation.getResult());
                }
            }
        });
    }


    public void queryFirstShiftOnDate(final Date date, boolean onlyMine, final boolean workingShiftsOnly, final Callbacks.PayloadCallback callback) {
        ShiftDao dao = daoSession.getShiftDao();

        Date startDate = date;
        // Takes the earliest shift starting strictly after date, with no upper bound, so it can
        // fall on a later day; a shift starting exactly at date is skipped.
        QueryBuilder<Shift> builder = dao.queryBuilder()
                .where(ShiftDao.Properties.StartTime.gt(startDate),
                        ShiftDao.Properties.State.eq("Active"),
                        ShiftDao.Properties.Type.notEq(""))
                .orderAsc(ShiftDao.Properties.StartTime).limit(1);
        if (onlyMine) {
            builder.where(ShiftDao.Properties.MemberId.eq(session.getMemberId()));
        }
        if (workingShiftsOnly) {
            builder.where(ShiftDao.Properties.Type.eq("Working"));
        }
        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List <Shift> shifts = (List <Shift>) operation.getResult();
                // Null when no shift matches.
                callback.onSuccess(shifts != null && !shifts.isEmpty() ? shifts.get(0) : null);
            }
        });
    }

    @Override
    public void getRequests(final Callbacks.RequestListCallback callback) {
        Member member = getCurrentMember();
        // Without a current member the callback is never called; the assert only logs when all
        // data is already reported ready.
        if (member == null) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.logAssert("Current member should only be null if team info data hasn't been fetched",
                    isAllDataReady(),
                    1);
            return;
        }

        // build the query : filter and and sort
        ShiftRequestDao dao = daoSession.getShiftRequestDao();
        final String userId = member.getId();
        // The member's invited flag decides whether all requests are shown or only those the user
        // sent or received.
        final boolean showDone = member.getInvited();
        QueryBuilder<ShiftRequest> builder = dao.queryBuilder();

        // query filters
        builder.where(ShiftRequestDao.Properties.State.notEq("Unknown"),
                ShiftRequestDao.Properties.Type.notEq(""))
                .whereOr(ShiftRequestDao.Properties.Type.eq("TimeOff"),
                        ShiftRequestDao.Properties.Type.eq("Swap"),
                        ShiftRequestDao.Properties.Type.eq("HandOff"));
        if (!showDone) {
            builder.where(builder.or(ShiftRequestDao.Properties.SenderMemberId.eq(userId),
                    ShiftRequestDao.Properties.ReceiverMemberId.eq(userId)));
        }

        // query sort
        builder.orderDesc(ShiftRequestDao.Properties.LastModifiedTime);

        // run the query in async session and return the results in onAsyncOperationCompleted()
        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();

        // process the results passed from DB
        final ShiftrDataService service = this;
        pendingCallbacks.put(operation, new DbWriteCallback() {

            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {

                // the result processing runs in an AsyncTask
                new ShiftRequestBucketTask((Context) service, userId, showDone, new Callbacks.RequestListCallback() {
                    @Override
                    public void onLoaded(List<ShiftRequest> result) {
                        callback.onLoaded(result);
                    }
                }).execute((List<ShiftRequest>) operation.getResult());
            }
        });
    }

    /**
     * The request cursor stays null until the first page of requests has been stored.
     */
    @Override
    public boolean hasLoadedRequests() {
        return syncState.getShiftRequestCursor() != null;
    }

    @Override
    public boolean hasLoadedAllRequests() {
        return syncState.isShiftRequestsFullyFetched();
    }

    @Override
    public List<ShiftRequestToMember> queryShiftRequestToMembers(String requestId) {
        ShiftRequestToMemberDao dao = daoSession.getShiftRequestToMemberDao();
        QueryBuilder<ShiftRequestToMember> builder = dao.queryBuilder()
                .where(ShiftRequestToMemberDao.Properties.ShiftRequestId.eq(requestId),
                        ShiftRequestToMemberDao.Properties.MemberId.notEq(getCurrentMember().getId()));
        // Only entries whose joined member is Active are returned, and the current user is always
        // excluded.
        builder.join(ShiftRequestToMemberDao.Properties.MemberId, Member.class)
                .where(MemberDao.Properties.state.eq("Active"));
        return builder.list();
    }
    
    @Override
    public void getTimeOffReasons(final ItemListCallback callback) {
        TimeOffReasonDao dao = daoSession.getTimeOffReasonDao();
        QueryBuilder<TimeOffReason> builder = dao.queryBuilder()
                .where(TimeOffReasonDao.Properties.State.eq("Active"),
                        TimeOffReasonDao.Properties.IsHidden.eq(false))
                .orderAsc(TimeOffReasonDao.Properties.Name);

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List<TimeOffReason> shiftRequestReasons = (List<TimeOffReason>) operation.getResult();
                callback.onLoaded(shiftRequestReasons);
            }
        });
    }

    @Override
    public void getCachedConversations(final Callbacks.ShiftListCallback callback) {

        ConversationDao dao = daoSession.getConversationDao();
        QueryBuilder<Conversation> builder = dao.queryBuilder();
        // Most recently updated conversations come first.
        builder.orderDesc(ConversationDao.Properties.LastModifiedTime);

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List<Conversation> shiftConversations = (List<Conversation>) operation.getResult();
                callback.onConversationsLoaded(shiftConversations);
            }
        });
    }

    private void loadConversationById(String conversationId, final SingleCallback callback) {
        int operation = asyncSession
                .load(Conversation.class, conversationId).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                callback.onResult((Conversation) operation.getResult());
            }
        });
    }

    private void queryConversationToUser(String conversationId, String userId, final BucketCallback callback) {
        ConversationToUserDao dao = daoSession.getConversationToUserDao();
        QueryBuilder<ConversationToUser> builder = dao.queryBuilder()
                .where(ConversationToUserDao.Properties.ConversationId.eq(conversationId))
                .where(ConversationToUserDao.Properties.UserId.in(userId));
        // queryUnique expects at most one row for this conversation and user; the result is null
        // when none exists.
        int operationId = asyncSession.queryUnique(builder.build()).getSequenceNumber();

        pendingCallbacks.put(operationId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                ConversationToUser result = (ConversationToUser) operation.getResult();
                callback.onResult(result);
            }
        });
    }

    private void queryConversationToUsers(String conversationId, Collection<String> users, final BucketListCallback callback) {
        ConversationToUserDao dao = daoSession.getConversationToUserDao();
        QueryBuilder<ConversationToUser> builder = dao.queryBuilder()
                .where(ConversationToUserDao.Properties.ConversationId.eq(conversationId))
                .where(ConversationToUserDao.Properties.UserId.in(users));
        int operationId = asyncSession.queryList(builder.build()).getSequenceNumber();

        pendingCallbacks.put(operationId, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List<ConversationToUser> result = (List<ConversationToUser>) operation.getResult();
                callback.onResult(result);
            }
        });
    }

    // loads the conversation from the database and downloads it when it is not stored yet
    @Override
    public void getConversation(final String conversationId, final SingleCallback callback) {
        loadConversationById(conversationId, new SingleCallback() {
            @Override
            public void onResult(Conversation conversation) {
                // A conversation is fetched from the network only when it has no stored row; if
                // that download fails the callback is never called.
                if (conversation == null) {
                    ShiftrDataService.this.loadConversation(conversationId, new ConversationCallback() {
                        @Override
                        public void onSuccess(Conversation fetchedConversation) {
                            callback.onResult(fetchedConversation);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                } else {
                    callback.onResult(conversation);
                }
            }
        });
    }

    // downloads the conversation and queries again when the entry is not stored yet
    private void getConversationToUser(final String conversationId, final String userId, final BucketCallback callback) {
        queryConversationToUser(conversationId, userId, new BucketCallback() {
            @Override
            public void onResult(ConversationToUser conversationToUser) {
                if (conversationToUser == null) {
                    ShiftrDataService.this.loadConversation(conversationId, new ConversationCallback() {
                        @Override
                        public void onSuccess(Conversation conversation) {
                            ShiftrDataService.this.queryConversationToUser(conversationId, userId, new BucketCallback() {
                                @Override
                                public void onResult(ConversationToUser fetchedConversationToUser) {
                                    // If the entry is still missing after the download, the
                                    // callback is never called.
                                    if (fetchedConversationToUser != null) {
                                        callback.onResult(fetchedConversationToUser);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                } else {
                    callback.onResult(conversationToUser);
                }
            }
        });
    }

    // downloads the conversation and queries again when not all entries are stored yet
    private void getConversationToUsers(final String conversationId, final Collection<String> userIds, final BucketListCallback callback) {
        queryConversationToUsers(conversationId, userIds, new BucketListCallback() {
            @Override
            public void onResult(List<ConversationToUser> result) {
                // Both counts must match, so an empty userIds, or duplicate ids in it, always
                // leads to a download and a second query.
                if (result != null && !result.isEmpty() && userIds.size() == result.size()) {
                    callback.onResult(result);
                } else {
                    ShiftrDataService.this.loadConversation(conversationId, new ConversationCallback() {
                        @Override
                        public void onSuccess(Conversation conversation) {
                            ShiftrDataService.this.queryConversationToUsers(conversationId, userIds, new BucketListCallback() {
                                @Override
                                public void onResult(List<ConversationToUser> fetchedResult) {
                                    // After the download, a partial list is still passed on; only
                                    // a null result is logged and drops the callback.
                                    if (fetchedResult != null) {
                                        callback.onResult(fetchedResult);
                                    } else {
                                        ols.microsoft.com.sharedhelperutils.logging.Logger.logError("ConversationToUsers cannot be found for conversation:"
                                                + conversationId, 1);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            ols.microsoft.com.sharedhelperutils.logging.Logger.logError("Conversation could not be downloaded:" + conversationId, 1);
                        }
                    });
                }
            }
        });
    }


    @Override
    public void queryShiftRequestById(final String shiftRequestId, final Callbacks.RequestCallback callback) {
        int operation = asyncSession.load(ShiftRequest.class, shiftRequestId).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                callback.onResult((ShiftRequest) operation.getResult());
            }
        });
    }

    @Override
    public void getMessages(String conversationId, final GroupListCallback callback) {

        MessageDao dao = daoSession.getMessageDao();
        QueryBuilder<Message2> builder = dao.queryBuilder()
                .where(MessageDao.Properties.ConversationId.eq(conversationId),
                        MessageDao.Properties.Type.notEq(""));
        // Newest messages come first; messages with an empty type are left out.
        builder.orderDesc(MessageDao.Properties.CreatedTime);

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {

                List<Message2> shiftConversationMessages = (List<Message2>) operation.getResult();
                callback.onMessages(shiftConversationMessages);
            }
        });
    }

    /**
     * Fetches the next page of conversations and stores them, their member links and their latest
     * messages. Without a network it fails at once without a request.
     */
    @Override
    public void fetchConversations(final ShiftsListCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onFetchFailed();
            }
            return;
        }

        final Team team = getCurrentTeam();
        // Both endpoints name the team's tenant, so there is nothing to fetch while no team is
        // current (e.g. while the team is being changed).
        if (team == null) {
            if (callback != null) {
                callback.onFetchFailed();
            }
            return;
        }
        RetrofitCallbackWithTicketFailure<GetConversations.JsonResponse> requestCallback = new RetrofitCallbackWithTicketFailure<GetConversations.JsonResponse>() {
            @Override
            public void success(final GetConversations.JsonResponse response) {
                // Creator ids that are member ids are swapped for the member's user id before
                // conversion, so stored conversations carry user ids. A null map means there was
                // nothing to resolve, and the ids stay as sent.
                FormMapCallback creatorsCallback = new FormMapCallback() {
                    @Override
                    public void onMapLoaded(HashMap<String, Member> map) {
                        if (map != null) {
                            for (ConversationResponse convo : response.conversations) {
                                Member member = map.get(convo.creatorId);
                                if (member != null) {
                                    convo.creatorId = member.getUserId();
                                }
                            }
                        }
                        final List<Conversation> conversations = Conversation.fromResponses(response.conversations);
                        // Latest messages are collected in response order and saved only after the
                        // member links.
                        final List latestMessages = new ArrayList<>();
                        for (ConversationResponse convo : response.conversations) {
                            latestMessages.add(convo.latestMessage);
                        }
                        // The steps are chained: conversations are written first, then the member
                        // links, then the latest messages. The caller hears back only after all
                        // three finish.
                        int savecallback = ShiftrDataService.this.asyncSession.insertOrReplaceInTx(Conversation.class, conversations).getSequenceNumber();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(savecallback), new DbWriteCallback() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                ShiftrDataService.this.saveMembersForConversations(response.conversations, new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation membersOperation) {
                                        ShiftrDataService.this.storeMessages(latestMessages, new Callbacks.GroupsCallback() {
                                            @Override
                                            public void onSuccess(List<Message2> savedMessages) {
                                                // Without a callback, the loaded page is announced
                                                // as a GlobalEvent.ConversationsAdded instead.
                                                if (callback != null) {
                                                    callback.onConversationsFetched(conversations);
                                                } else {
                                                    EventBus.getDefault()
                                                            .post(new GlobalEvent.ConversationsAdded(conversations));
                                                }
                                                // The assertion runs after the notification, so a
                                                // conversation without a latest message is still
                                                // delivered.
                                                for (Conversation conversation : conversations) {
                                                    ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("Conversation "
                                                            + conversation.getId() + " should have a latest message", conversation.hasLatestMessage(), 1);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        // This runs as soon as the conversation write is queued, not after the
                        // chain finishes. An empty nextCursor means the last page, so
                        // conversations are marked complete and the stored cursor is reset to "".
                        if (TextUtils.isEmpty(response.nextCursor)) {
                            ShiftrDataService.this.syncState.setConversationsCompleted(Boolean.valueOf(true));
                            ShiftrDataService.this.syncState.setConversationCursor("");
                        } else {
                            ShiftrDataService.this.syncState.setConversationCursor(response.nextCursor);
                        }
                        int syncStateCallback = ShiftrDataService.this.asyncSession.insertOrReplace(ShiftrDataService.this.syncState).getSequenceNumber();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(syncStateCallback), null);
                        // Unread counts come from the same response and are applied without
                        // waiting for the writes.
                        ShiftrDataService.this.updateUnreadCounts(response.unreadUserConversations, response.unreadTeamConversations, response.unreadConversations);
                    }
                };
                // Only ids recognised as member ids are looked up. With none, the callback is run
                // directly with null so the save chain still happens.
                Set<String> creatorIds = new HashSet<>();
                for (ConversationResponse convo : response.conversations) {
                    if (Member.isMemberId(convo.creatorId)) {
                        creatorIds.add(convo.creatorId);
                    }
                }
                if (!creatorIds.isEmpty()) {
                    ShiftrDataService.this.getMemberMap(creatorIds, creatorsCallback);
                } else {
                    creatorsCallback.onMapLoaded(null);
                }
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) {
                    callback.onFetchFailed();
                }
            }

            @Override
            public void failure(Call<GetConversations.JsonResponse> call, NetworkError error) {
                // Failures pass the team id to the shared error handling before the caller is
                // told.
                Bundle errorData = new Bundle();
                errorData.putString("teamIdKey", team.getId());
                ShiftrDataService.this.handleNetworkError(error, errorData);
                if (callback != null) {
                    callback.onFetchFailed();
                }
            }
        };
        // The tenant setting decides between the user-based and the team-based endpoint. Both
        // fetch pages of 10 starting at the stored cursor.
        if (this.session.getSettings().useUserBasedConversations) {
            getConversations(team.getTenantId(), team == null ? null : team.getId(), 10, syncState.getConversationCursor(), requestCallback);
        } else {
            getTeamConversations(team.getTenantId(), team.getId(), 10, syncState.getConversationCursor(), requestCallback);
        }
    }

    /**
     * Stored conversations are used once a first page of them has been fetched, which is when the
     * conversation cursor is no longer null.
     */
    @Override
    public boolean isConversationCacheEnabled() {
        return syncState.getConversationCursor() != null;
    }

    @Override
    public boolean hasLoadedAllConversations() {
        return syncState.isConversationsCompleted();
    }

    @Override
    public void getStoredSharedFiles(final ItemsCallback callback) {
        loadSharedFilesFromDb(callback, false);
    }

    @Override
    public boolean hasStoredSharedFiles() {
        return session.hasSyncedFiles();
    }

    @Override
    public void loadNewSharedFiles(final ItemsCallback callback) {
        loadSharedFilesFromDb(callback, true);
    }

    /**
     * With onlyNew set, only rows whose IsNew is true are read. Results are sorted with the
     * SharedFile comparator before delivery.
     */
    private void loadSharedFilesFromDb(final ItemsCallback callback, boolean onlyNew) {
        QueryBuilder<SharedFile> query = this.daoSession.getSharedFileDao().queryBuilder();
        if (onlyNew) {
            query = query.where(SharedFileDao.Properties.isNew.eq(Boolean.valueOf(true)), new WhereCondition[0]);
        }
        int readTable = this.asyncSession.queryList(query.build()).getSequenceNumber();
        this.pendingCallbacks.put(Integer.valueOf(readTable), new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List<SharedFile> fromDb = (List) operation.getResult();
                Collections.sort(fromDb, SharedFile.newestFirstComparator());
                callback.onItemsLoaded(fromDb);
            }
        });
    }

    /**
     * Sets the IsNew property of the file with this id and writes the row back. An unknown id does
     * nothing.
     */
    @Override
    public void setFileIsNew(final String fileId, final boolean isNew) {
        QueryBuilder<SharedFile> query = this.daoSession.getSharedFileDao().queryBuilder();
        query = query.where(SharedFileDao.Properties.id.eq(fileId), new WhereCondition[0]);
        int readTable = this.asyncSession.queryUnique(query.build()).getSequenceNumber();
        this.pendingCallbacks.put(Integer.valueOf(readTable), new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                SharedFile fromDb = (SharedFile) operation.getResult();
                if (fromDb != null) {
                    fromDb.setIsNew(Boolean.valueOf(isNew));
                    int errCallback = ShiftrDataService.this.asyncSession.insertOrReplaceInTx(SharedFile.class, new SharedFile[]{fromDb}).getSequenceNumber();
                    ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(errCallback), null);
                }
            }
        });
    }

    /**
     * Fills the download directory format with the external storage root, the short app name and
     * the team id, giving one directory per team.
     */
    private String buildDownloadDirectory(String teamId) {
        return getString(R.string.file_download_directory, new Object[]{Environment.getExternalStorageDirectory(), getString(R.string.app_name_short), teamId});
    }

    /**
     * Convertible files are named with a .pdf extension in place of their own.
     */
    private String getFileName(SharedFile fileObject) {
        return fileObject.isConvertibleToPdf() ? DateHelper.removeExtension(fileObject.getName()) + ".pdf" : fileObject.getName();
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. The base gets a
     * trailing separator so that "/a/b" does not count as containing "/a/bc/x". A path equal to
     * the directory itself also fails the test, and an IOException counts as outside.
     */
    private static boolean isInDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void downloadSharedFile(final SharedFile fileObject, final DownloadCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onError((NetworkError) null);
            }
            return;
        }
        if (callback != null) {
            callback.onStart();
        }
        final String tenantId = getCurrentTeam().getTenantId();
        final String fileId = fileObject.getId();
        String teamId = getCurrentTeam().getId();
        // The converted PDF is requested only when the file can be converted and in-app PDF
        // viewing is enabled by resource. Otherwise the default format is requested.
        String format = "default";
        if (fileObject.isConvertibleToPdf() && getResources().getBoolean(R.bool.allow_in_app_pdf_viewer)) {
            format = "pdf";
        }
        if (TextUtils.isEmpty(tenantId)) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("TenantId was empty inside of downloadFileIfNecessary", 1);
            if (callback != null) {
                callback.onError((NetworkError) null);
                return;
            }
            return;
        }
        File downloadDirectory = new File(buildDownloadDirectory(teamId));
        final File file = new File(downloadDirectory, getFileName(fileObject));
        // The file name comes from the file object's name, so this check keeps a name with ".." or
        // separators from writing outside the team's download directory. Such a request fails
        // through onError with a null error.
        if (!isInDirectory(downloadDirectory, file)) {
            if (callback != null) {
                callback.onError((NetworkError) null);
            }
            return;
        }
        // An already downloaded copy is reused without any network request.
        if (file.exists()) {
            callback.onDownloaded(fileObject, file);
        } else if (!callback.isCancelled()) {
            final ShiftrDataService dataService = this;
            final String str = teamId;
            RetrofitCallbackWithTicketFailure<ResponseBody> requestCallback = new RetrofitCallbackWithTicketFailure<ResponseBody>() {
                @Override
                public void success(final ResponseBody body) {
                    // The response arrived after cancellation. The body is still closed, but on a
                    // background-priority thread because closing can involve I/O.
                    if (callback.isCancelled()) {
                        // Close the unused response body off the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    android.os.Process.setThreadPriority(10);
                                    body.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        return;
                    }
                    // The task is passed to the caller before it executes, so the caller holds it
                    // from the start, for example to cancel it.
                    AsyncTask<Void, Double, Integer> fileWriter = new FileDownloadTask(dataService, fileObject, file, body, callback);
                    if (callback != null) {
                        callback.onTaskCreated(fileWriter);
                    }
                    fileWriter.execute(new Void[0]);
                }

                @Override
                public void failure(Call<ResponseBody> call, NetworkError error) {
                    // FileConversionFailed errors skip the shared error handling but still reach
                    // the caller through onError.
                    if (!error.containsErrorCode("FileConversionFailed")) {
                        Bundle errorData = new Bundle();
                        errorData.putString("teamIdKey", str);
                        errorData.putString("fileIdKey", fileObject.getId());
                        ShiftrDataService.this.handleNetworkError(error, errorData);
                    }
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onTicketFail(Exception exception) {
                    if (callback != null) {
                        callback.onError((NetworkError) null);
                    }
                }
            };
            downloadFile(tenantId, teamId, fileId, format, requestCallback);
        }
    }

    /**
     * The order is: fetch the file list, read the stored rows, delete stale downloads, mark new
     * files, clear the table, write the fresh list, then notify. A null team returns without
     * calling the callback.
     */
    @Override
    public void fetchSharedFiles(final ItemsCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onLoadFailed();
            }
            return;
        }
        final Team team = getCurrentTeam();
        if (team == null) {
            return;
        }
        // A team without file storage details cannot list files, so this fails before any request.
        if (TextUtils.isEmpty(team.getFileStorageUrl()) || TextUtils.isEmpty(team.getFileStorageId())) {
            callback.onLoadFailed();
            return;
        }
        getFiles(team.getTenantId(), team.getId(), new RetrofitCallbackWithTicketFailure<GetFiles.JsonResponse>() {
            @Override
            public void success(final GetFiles.JsonResponse resp) {
                final List<SharedFile> sharedFiles = SharedFile.fromResponse(resp.value);
                QueryBuilder<SharedFile> query = ShiftrDataService.this.daoSession.getSharedFileDao().queryBuilder();
                int readCallback = ShiftrDataService.this.asyncSession.queryList(query.build()).getSequenceNumber();
                ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(readCallback), new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        List<SharedFile> dbSharedFiles = (List) operation.getResult();
                        ShiftrDataService.this.deleteStaleDownloads(dbSharedFiles, sharedFiles);
                        // initialSync holds hasSyncedFiles(), so it is true only after an earlier
                        // sync stored files. markNewFiles receives it as isFirstSync, so files
                        // without a row are not marked new on the very first sync, and are marked
                        // new on every sync after it.
                        final boolean initialSync = ShiftrDataService.this.session.hasSyncedFiles();
                        ShiftrDataService.this.markNewFiles(sharedFiles, dbSharedFiles, initialSync);
                        // The whole table is cleared before the fresh list is written, so files
                        // removed on the server disappear from the database. Stale local copies
                        // were already deleted against the old rows above.
                        int deleteCallback = ShiftrDataService.this.asyncSession.deleteAll(SharedFile.class).getSequenceNumber();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(deleteCallback), new DbWriteCallback() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                int newSessionCallback = ShiftrDataService.this.asyncSession.insertOrReplaceInTx(SharedFile.class, sharedFiles).getSequenceNumber();
                                ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(newSessionCallback), new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        // The flag is set only once a non-empty list has been
                                        // stored. An empty first response leaves the next sync
                                        // still treated as the first.
                                        if (!initialSync && sharedFiles.size() > 0) {
                                            ShiftrDataService.this.session.setHasSyncedFiles(true);
                                        }
                                        Collections.sort(sharedFiles, SharedFile.newestFirstComparator());
                                        callback.onItemsLoaded(sharedFiles);
                                        EventBus.getDefault().post(new GlobalEvent.SharedFilesUpdated());
                                        ShiftrDataService.this.syncState.setFilesSynced(Boolean.valueOf(true));
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) {
                    callback.onLoadFailed();
                }
            }

            @Override
            public void failure(Call<GetFiles.JsonResponse> call, NetworkError error) {
                Bundle errorData = new Bundle();
                errorData.putString("teamIdKey", team.getId());
                ShiftrDataService.this.handleNetworkError(error, errorData);
                if (callback != null) {
                    callback.onLoadFailed();
                }
            }
        });
    }

    @Override
    public void getStoredExternalLinks(final EntriesCallback callback) {
        QueryBuilder<ExternalLink> query = this.daoSession.getExternalLinkDao().queryBuilder();
        int readCallback = this.asyncSession.queryList(query.build()).getSequenceNumber();
        this.pendingCallbacks.put(Integer.valueOf(readCallback), new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                callback.onEntriesLoaded((List) operation.getResult());
            }
        });
    }

    /**
     * Stored external links are replaced wholesale: the table is cleared, then the new links are
     * written, then the callback gets them. A response without links yields an empty list and
     * leaves stored links unchanged.
     */
    @Override
    public void fetchExternalLinks(final ServiceCallbacks.ShiftListCallback callback) {
        if (!isNetworkAvailable() && callback != null) {
            callback.onFailure();
        }
        User currentUser = this.session.getCurrentUser();
        if (currentUser != null) {
            RetrofitCallbackWithTicketFailure<GetPublicTenantSettings.JsonResponse> requestCallback = new RetrofitCallbackWithTicketFailure<GetPublicTenantSettings.JsonResponse>() {
                @Override
                public void success(final GetPublicTenantSettings.JsonResponse resp) {
                    final ExtensibilityLinks links = ExtensibilityLinks.fromResponse(resp);
                    if (links == null || links.getLinks() == null) {
                        if (callback != null) {
                            callback.onSuccess(new ArrayList());
                        }
                        return;
                    }
                    int insertCallback = ShiftrDataService.this.asyncSession.deleteAll(ExternalLink.class).getSequenceNumber();
                    ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(insertCallback), new DbWriteCallback() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation) {
                            int saveCallback = ShiftrDataService.this.asyncSession.insertInTx(ExternalLink.class, links.getLinks()).getSequenceNumber();
                            ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(saveCallback), new DbWriteCallback() {
                                @Override
                                public void onAsyncOperationCompleted(AsyncOperation operation) {
                                    if (callback != null) {
                                        callback.onSuccess(links.getLinks());
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onTicketFail(Exception exception) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                @Override
                public void failure(Call<GetPublicTenantSettings.JsonResponse> call, NetworkError error) {
                    ShiftrDataService.this.handleNetworkError(error, null);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            };
            getPublicTenantSettings(currentUser.getTenantId(), requestCallback);
            return;
        }
        ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Current user is null when not expected", 1);
        if (callback != null) {
            callback.onFailure();
        }
    }

    /**
     * A file that already has a row stays new if the row was new or if lastModified differs,
     * compared with TextUtils.equals so that two nulls count as equal. A file without a row is new
     * exactly when isFirstSync is true. For example, a row with isNew false and lastModified "A"
     * against a fresh "B" gives true. Null entries in either list are skipped.
     */
    private void markNewFiles(List<SharedFile> files, List<SharedFile> dbFiles, boolean isFirstSync) {
        HashMap<String, SharedFile> dbFileMap = new HashMap();
        for (SharedFile sharedFile : dbFiles) {
            if (sharedFile != null) {
                dbFileMap.put(sharedFile.getId(), sharedFile);
            }
        }
        if (files == null || dbFileMap == null) {
            return;
        }
        for (SharedFile file : files) {
            if (file != null) {
                SharedFile dbFileObject = dbFileMap.get(file.getId());
                boolean hasDbFile = dbFileObject != null;
                boolean hasNewContent = false;
                if (hasDbFile) {
                    hasNewContent = !TextUtils.equals(dbFileObject.getCTag(), file.getCTag());
                }
                file.setIsNew(Boolean.valueOf(hasDbFile ? dbFileObject.getIsNew().booleanValue() || hasNewContent : isFirstSync));
            }
        }
    }

    /**
     * Deletes local downloads for stored files that are gone from the fresh list or whose version
     * changed. It needs the team id because downloads live in a per-team directory.
     */
    private void deleteStaleDownloads(List<SharedFile> dbFiles, List<SharedFile> files) {
        Team currentTeam = getCurrentTeam();
        if (currentTeam == null) {
            Logger.logWarning("ShiftrService", "Current team should not be null while deleting downloaded files");
            return;
        }
        String teamId = currentTeam.getId();
        if (TextUtils.isEmpty(teamId)) {
            Logger.logWarning("ShiftrService", "Current team id should not be missing while deleting downloaded files");
            return;
        }
        HashMap<String, SharedFile> freshFileMap = new HashMap();
        for (SharedFile sharedFile : files) {
            if (sharedFile != null) {
                freshFileMap.put(sharedFile.getId(), sharedFile);
            }
        }
        List<SharedFile> filesToDelete = new ArrayList();
        for (SharedFile dbFile : dbFiles) {
            if (dbFile != null) {
                SharedFile file = freshFileMap.get(dbFile.getId());
                if (file == null || !TextUtils.equals(file.getCTag(), dbFile.getCTag())) {
                    filesToDelete.add(dbFile);
                }
            }
        }
        FileUtils.deleteAttachments(this, teamId, filesToDelete);
    }

    /**
     * Fetches one conversation and stores it through the same chain as a page: conversation,
     * member links, latest message, then notification.
     */
    public void loadConversation(final String extConversationId, final ConversationCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final Team team = getCurrentTeam();
        if (team == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        RetrofitCallbackWithTicketFailure<GetConversation.JsonResponse> requestCallback = new RetrofitCallbackWithTicketFailure<GetConversation.JsonResponse>() {
            @Override
            public void success(final GetConversation.JsonResponse response) {
                FormCallback creatorCallback = new FormCallback() {
                    @Override
                    public void onMemberLoaded(Member member) {
                        if (member != null) {
                            response.conversation.creatorId = member.getUserId();
                        }
                        final Conversation conversation = Conversation.fromResponse(response.conversation);
                        // The creator id was already swapped for a user id where a member was
                        // found, so the stored conversation carries it.
                        int saveCallback = ShiftrDataService.this.asyncSession.insertOrReplace(conversation).getSequenceNumber();
                        ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(saveCallback), new DbWriteCallback() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                ShiftrDataService.this.addConversation(response.conversation, new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        ShiftrDataService.this.storeMessages(Collections.singletonList(response.conversation.latestMessage), new Callbacks.GroupsCallback() {
                                            @Override
                                            public void onSuccess(List<Message2> newLatestMessages) {
                                                if (callback != null) {
                                                    callback.onSuccess(conversation);
                                                } else {
                                                    // Without a callback, the conversation is announced
                                                    // as a GlobalEvent.ConversationAdded instead.
                                                    EventBus.getDefault().post(new GlobalEvent.ConversationAdded(conversation));
                                                }
                                                ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("Conversations should all have a latest message", conversation.hasLatestMessage(), 1);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                };
                if (Member.isMemberId(response.conversation.creatorId)) {
                    ShiftrDataService.this.getMember(response.conversation.creatorId, creatorCallback);
                } else {
                    creatorCallback.onMemberLoaded(null);
                }
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void failure(Call<GetConversation.JsonResponse> call, NetworkError error) {
                Bundle errorData = new Bundle();
                errorData.putString("teamIdKey", team.getId());
                errorData.putString("conversationIdKey", extConversationId);
                ShiftrDataService.this.handleNetworkError(error, errorData);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        };
        if (this.session.getSettings().useUserBasedConversations) {
            getConversation(team.getTenantId(), extConversationId, requestCallback);
        } else {
            getTeamConversation(team.getTenantId(), team.getId(), extConversationId, requestCallback);
        }
    }

    /**
     * The users behind the links are loaded before the links are written. The caller's callback is
     * registered as the completion of that write.
     */
    private void saveConversationUsers(final List<ConversationToUser> links, final DbWriteCallback callback) {
        loadUsersForMembers(links, new ShiftListLoadCallback() {
            @Override
            public void handleUsers(List<User> users) {
                int readCallback = ShiftrDataService.this.asyncSession.insertOrReplaceInTx(ConversationToUser.class, links).getSequenceNumber();
                ShiftrDataService.this.pendingCallbacks.put(Integer.valueOf(readCallback), callback);
            }
        });
    }

    /**
     * Links come from the responses themselves, plus one per conversation member whose member id
     * resolves to a non-empty user id. Members that resolve to an empty user id add no link.
     */
    private void saveMembersForConversations(final List<ConversationResponse> conversations, final DbWriteCallback callback) {
        final List<ConversationToUser> links = new ArrayList();
        if (conversations != null) {
            links.addAll(ConversationToUser.fromResponses(conversations));
        }
        Set<String> memberIdsToFetch = new HashSet();
        for (ConversationResponse conversation : conversations) {
            if (conversation.conversationMembers != null) {
                for (ConversationMemberResponse response : conversation.conversationMembers) {
                    memberIdsToFetch.add(response.memberId);
                }
            }
        }
        if (memberIdsToFetch.isEmpty()) {
            saveConversationUsers(links, callback);
        } else {
            getMemberMap(memberIdsToFetch, new FormMapCallback() {
                @Override
                public void onMapLoaded(HashMap<String, Member> map) {
                    for (ConversationResponse conversation : conversations) {
                        if (conversation.conversationMembers != null) {
                            for (ConversationMemberResponse response : conversation.conversationMembers) {
                                String userId = map.get(response.memberId).getUserId();
                                if (!TextUtils.isEmpty(userId)) {
                                    links.add(ConversationToUser.fromUserResponse(conversation.id, response.createConversationUserResponseFromMemberResponse(userId)));
                                }
                            }
                        }
                    }
                    ShiftrDataService.this.saveConversationUsers(links, callback);
                }
            });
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
                public void onMapLoaded(HashMap<String, Member> map) {
                    for (ConversationMemberResponse r : response.conversationMembers) {
                        String userId = map.get(r.memberId).getUserId();
                        // Members not linked to a user id get no row.
                        if (!TextUtils.isEmpty(userId)) {
                            conversationToUsers.add(ConversationToUser.fromUserResponse(response.id,
                                    r.createConversationUserResponseFromMemberResponse(userId)));
                        }
                    }
                    saveConversationUsers(conversationToUsers, callback);
                }
            });
        } else {
            this.saveConversationUsers(conversationToUsers, callback);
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
                    public void onMapLoaded(HashMap<String, Member> map) {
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
                        final Message2 latestMessage = Message2.fromResponse(session.getCurrentUserId(),
                                response.conversation.latestMessage);

                        final QueryBuilder<Conversation> existingConversationsQuery = daoSession.getConversationDao()
                                .queryBuilder().where(ConversationDao.Properties.Id.eq(conversation.getId()), new WhereCondition[0]);
                        // The id lookup must finish before the conversation is written, so any
                        // paging state already stored for this id can be carried over. The
                        // completed operation's result is cast to Conversation and is null when no
                        // row with this id exists yet.
                        int conversationToken = asyncSession.queryUnique(existingConversationsQuery.build()).getSequenceNumber();
                        pendingCallbacks.put(conversationToken, new DbWriteCallback() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                Conversation existingConversation = (Conversation) operation.getResult();
                                // Re-creating a conversation that is already stored keeps its next
                                // cursor and all-loaded flag, so message paging is not restarted
                                // from scratch.
                                if (existingConversation != null) {
                                    conversation.setNextMessageCursor(existingConversation.getNextMessageCursor());
                                    conversation.setAllMessagesLoaded(existingConversation.getAllMessagesLoaded());
                                }

                                // Nothing waits on this write (null entry), and the member save
                                // that follows is not gated on it.
                                int writeToken = asyncSession.insertOrReplace(conversation).getSequenceNumber();
                                pendingCallbacks.put(writeToken, null);

                                addConversation(response.conversation, new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        storeMessages(Collections.singletonList(response.conversation.latestMessage),
                                                new Callbacks.GroupsCallback() {
                                                    @Override
                                                    public void onSuccess(List<Message2> messagesUpdated) {
                                                        EventBus.getDefault().post(new GlobalEvent.MessageAdded(latestMessage));
                                                        callback.onSuccess(conversation);
                                                        updateUnreadCounts(response.unreadUserConversations, response
                                                                .unreadTeamConversations, response.unreadConversations);

                                                        ols.microsoft.com.sharedhelperutils.logging.Logger.logAssert(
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
                    final int userWriteToken = asyncSession.insertOrReplaceInTx(User.class, users).getSequenceNumber();
                    pendingCallbacks.put(userWriteToken, null);

                    // Only this second write carries the continuation, and it is queued after the
                    // user write.
                    final int userTeamWriteToken = asyncSession.insertOrReplaceInTx(UserToTeam.class, User.createUserToTeams(users)).getSequenceNumber();
                    pendingCallbacks.put(userTeamWriteToken, new DbWriteCallback() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation) {
                            userMapCallback.onMapLoaded(null);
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
        ols.microsoft.com.sharedhelperutils.logging.Logger.logAssert("Invitees should never be null or empty", invitees != null && !invitees.isEmpty(), 1);
        // The user-based endpoint takes no team id, and the other one is scoped to the captured
        // team.
        if (session.getSettings().useUserBasedConversations) {
            this.createConversation(team.getTenantId(), invitees, message, attachments, teamCreationCallbackWithFailure);
        } else {
            this.createTeamConversation(team.getTenantId(), team.getId(), invitees, message, attachments,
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
            String cid = m == null ? null : m.getContactId();

            String mail = u.getEmail();

            boolean isCidEmpty = TextUtils.isEmpty(cid);
            boolean isMailEmpty = TextUtils.isEmpty(mail);

            if (!isCidEmpty || !isMailEmpty) {
                invitees.add(new InviteeRequest(cid, mail));
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.logFailure("Invitee is empty", 1);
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
            final QueryBuilder<Message2> messageQuery = this.daoSession.getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Id.eq(messageId), new WhereCondition[0]);
            int token = this.asyncSession.queryUnique(messageQuery.build()).getSequenceNumber();
            this.pendingCallbacks.put(token, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(AsyncOperation operation) {
                    final Message2 message = (Message2) operation.getResult();
                    List<CreateMessage.MessageAttachmentRequest> attachments = new ArrayList<>();
                    List<MessageAttachment> messageAttachments = message.getAttachments();
                    if (messageAttachments != null) {
                        for (MessageAttachment messageAttachment : messageAttachments) {
                            CreateMessage.MessageAttachmentRequest attachment = CreateMessage.convertUriToAttachmentRequest(
                                    dataService, Uri.parse(messageAttachment.getName()),
                                    messageAttachment.getType(), messageAttachment.getWidth(),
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
                    message.setLevel(1);
                    callback.onMessage(message);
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
                callback.onMessageSendComplete();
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
            String teamId = this.session.getTeamId();
            List<MessageAttachment> messageAttachments = new ArrayList<>();
            for (CreateMessage.MessageAttachmentRequest attachmentRequest : body.attachments) {
                // A missing attachment index is stored as 0.
                int index = attachmentRequest.index == null ? 0 : attachmentRequest.index;
                messageAttachments.add(new MessageAttachment(attachmentRequest.id, null, null,
                        attachmentRequest.messageAttachmentType, attachmentRequest.foreignObjectId,
                        attachmentRequest.uri, attachmentRequest.width, attachmentRequest.height, index, body.id, teamId));
            }

            int messageAttachmentWriteToken = this.asyncSession.insertOrReplaceInTx(MessageAttachment.class, messageAttachments).getSequenceNumber();
            this.pendingCallbacks.put(messageAttachmentWriteToken, null);
        }

        // The local copy is attributed to the session user, timestamped now, and filed under the
        // current team. Its id is the request id, so the server response can be matched to this
        // row.
        final Message2 message = new Message2(body.id, this.getCurrentTeam().getTenantId(), body.text, DateHelper.nowTruncatedToSeconds(),
                true, 2, "UserComment", this.session.getCurrentUserId(), conversationId, this.session.getTeamId(), null);
        int messageWriteToken = this.asyncSession.insertOrReplace(message).getSequenceNumber();
        this.pendingCallbacks.put(messageWriteToken, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                message.setLevel(Integer.valueOf(1));
                if (callback != null) {
                    callback.onMessageSent(message);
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
                    public void onSuccess(List<Message2> messagesUpdated) {
                        // A single created message is expected back.
                        ols.microsoft.com.sharedhelperutils.logging.Logger.logAssert("There should only be one message here", messagesUpdated.size() == 1, 1);
                        for (Message2 val : messagesUpdated) {
                            EventBus.getDefault().post(new GlobalEvent.MessageUpdated(val));
                        }

                    }
                });

                getConversation(response.conversationId, new Callbacks.SingleCallback() {
                    @Override
                    public void onResult(Conversation val) {
                        updateLastModifiedTime(val, response.lastModifiedTime);
                        updateLastReadTime(val, response.userLastReadTime, session.getCurrentUserId());
                        updateUnreadCounts(response.unreadUserConversations, response.unreadTeamConversations, response
                                .unreadConversations);
                    }
                });
            }

            @Override
            public void failure(retrofit2.Call call, NetworkError error) {
                // Save this message to disk
                message.setLevel(2);
                int messageWriteToken = asyncSession.insertOrReplace(message).getSequenceNumber();
                pendingCallbacks.put(messageWriteToken, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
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
                message.setLevel(2);
                int messageWriteToken = asyncSession.insertOrReplace(message).getSequenceNumber();
                pendingCallbacks.put(messageWriteToken, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        EventBus.getDefault().post(new GlobalEvent.MessageUpdated(message));
                    }
                });
            }
        };

        if (this.session.getSettings().useUserBasedConversations) {
            this.createMessage(team.getTenantId(), message.getConversationId(), body, messageCreationCallback);
        } else {
            this.createTeamMessage(team.getTenantId(), team.getId(), message.getConversationId(), body, messageCreationCallback);
        }
    }

    /**
     * Pages through messages 50 at a time from the stored cursor. Once everything is loaded, the
     * callback gets null rather than a list, and no request is made.
     */
    @Override
    public void loadOlderMessages(final Conversation conversation, final ServiceCallbacks.GroupsCallback callback) {
        if (conversation.getAllMessagesLoaded()) {
            if (callback != null) {
                callback.onMessages(null);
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
                conversation.setNextMessageCursor(response.nextCursor);
                int conversationToken = asyncSession.insertOrReplace(conversation).getSequenceNumber();
                pendingCallbacks.put(conversationToken, null);

                storeMessages(response.messages, new Callbacks.GroupsCallback() {
                    @Override
                    public void onSuccess(List<Message2> messagesUpdated) {
                        // The caller shows the list it gets, so it gets every stored message of
                        // the conversation, the older page included.
                        getMessages(conversationId, new GroupListCallback() {
                            @Override
                            public void onMessages(List<Message2> storedMessages) {
                                callback.onMessages(storedMessages);
                            }
                        });
                    }
                });
            }

            @Override
            public void failure(retrofit2.Call call, NetworkError error) {
                if (callback != null) {
                    callback.onError();
                }

                Bundle errorHandlingBundle = new Bundle();
                errorHandlingBundle.putString("teamIdKey", team.getId());
                errorHandlingBundle.putString("conversationIdKey", conversationId);
                handleNetworkError(error, errorHandlingBundle);
            }

            @Override
            public void onTicketFail(Exception e) {
                if (callback != null) {
                    callback.onError();
                }
            }
        };

        if (this.session.getSettings().useUserBasedConversations) {
            this.getMessages(team.getTenantId(), conversationId, conversation.getNextMessageCursor(), 50,
                    messageFetchingCallback);
        } else {
            this.getTeamMessages(team.getTenantId(), team.getId(), conversationId, conversation.getNextMessageCursor(), 50,
                    messageFetchingCallback);
        }
    }

    /**
     * This callback is called without a null check and must be non-null. Offline and ticket
     * failures both report a null error, and only network failures carry one.
     */
    @Override
    public void uploadProfilePicture(String pictureUri, boolean userProfilePicture,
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
                        ShiftrDataService.this.saveUser(response.user);
                    }

                    callback.onSuccess(response.pictureUrl);

                    // The current member shows the user's new picture, as the server's member does.
                    final Member member = getCurrentMember(true);
                    if (response.user != null && member != null) {
                        member.setPictureUrl(response.user.pictureUrl);
                        int token = asyncSession.insertOrReplace(member).getSequenceNumber();
                        pendingCallbacks.put(token, new DbWriteCallback() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
                                EventBus.getDefault().post(new GlobalEvent.MemberUpdated(member));
                            }
                        });
                    }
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
                daoSession.getTeamDao().deleteAll();
                ShiftrDataService.this.teams = Team.fromResponses(response.teams);
                String currentTeamId = session.getTeamId();
                Iterator teamIterator = ShiftrDataService.this.teams.iterator();

                // Every team before the current one gets the user's UPN saved. The loop stops at
                // the current team and makes it current, so teams after it are never visited. With
                // no current team id, every team is visited and none becomes current.
                while (teamIterator.hasNext()) {
                    Team team = (Team) teamIterator.next();
                    if (TextUtils.isEmpty(currentTeamId) || !TextUtils.equals(currentTeamId, team.getId())) {
                        session.addTeam(team.getId(), session.getCurrentUser().mUpn);
                        continue;
                    }

                    // The list carries no team settings (they come with the team info), so the
                    // current team keeps the ones it holds.
                    Team heldTeam = ShiftrDataService.this.currentTeam;
                    if (heldTeam != null && TextUtils.equals(heldTeam.getId(), team.getId())) {
                        team.setTimeZone(heldTeam.getTimeZone());
                        team.setStartDayOfWeek(heldTeam.getStartDayOfWeek());
                    }
                    ShiftrDataService.this.setCurrentTeam(team);
                    break;
                }

                // The sync state is marked and persisted only after a non-empty team list has been
                // written. An empty response reports an empty list and leaves the sync state
                // untouched.
                if (teams != null && !teams.isEmpty()) {
                    int token = asyncSession.insertOrReplaceInTx(Team.class, teams).getSequenceNumber();
                    pendingCallbacks.put(token, new DbWriteCallback() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation) {
                            ShiftrDataService.this.syncState.setTeamsSynced(true);
                            ShiftrDataService.this.daoSession.getSyncDataDao().update(ShiftrDataService.this.syncState);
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

    /**
     * With no network, onFailure is reported at once and no request is sent. On success, the read
     * time, modified time and unread counts are applied before the new members are stored.
     */
    @Override
    public void addParticipants(final String conversationId,
                                List<User> users,
                                final ServiceCallbacks.OutcomeCallback callback) {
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
                                            saveConversationUsers(conversationUsers, new DbWriteCallback() {
                                                @Override
                                                public void onAsyncOperationCompleted(AsyncOperation operation) {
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
                                            public void handleMembers(final List<Member> members) {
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
        if (session.getSettings().useUserBasedConversations) {
            addConversationParticipants(team.getTenantId(), conversationId, invitees, retrofitCallback);
        } else {
            addTeamConversationParticipants(team.getTenantId(), team.getId(), conversationId, invitees, retrofitCallback);
        }
    }

    @Override
    public void leaveConversation(final String conversationId, final ServiceCallbacks.ResultCallback callback) {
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

        if (session.getSettings().useUserBasedConversations) {
            leaveConversation(team.getTenantId(), conversationId, retrofitCallback);
        } else {
            leaveTeamConversation(team.getTenantId(), team.getId(), conversationId, retrofitCallback);
        }
    }

    @Override
    public void getWorkPreferences(final Callbacks.WorkPreferencesCallback callback) {
        // The stored preferences are read first. An empty or null result falls back to a network
        // fetch, so the caller gets either stored data or the server's.
        int id = asyncSession.loadAll(WorkPreference.class).getSequenceNumber();
        pendingCallbacks.put(id, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List<WorkPreference> prefs = (List<WorkPreference>) operation.getResult();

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
            if (callback != null) callback.onFailure();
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
                int queryId = asyncSession.insertOrReplaceInTx(WorkPreference.class, prefs).getSequenceNumber();
                pendingCallbacks.put(queryId, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        if (callback != null) {
                            callback.onResult(prefs);
                        }
                    }
                });
            }

            @Override
            public void failure(Call call, NetworkError networkError) {
                if (callback != null) {
                    callback.onFailure();
                }

                Bundle bundle = new Bundle();
                bundle.putString("teamIdKey", team.getId());
                handleNetworkError(networkError, bundle);
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) callback.onFailure();
            }
        };

        getWorkPreferences(team.getTenantId(), team.getId(), retroCallback);
    }

    @Override
    public void updateWorkPreferences(List<WorkPreference> prefs,
                                      final ServiceCallbacks.WorkPreferenceListCallback callback) {
        if (!isNetworkAvailable() || !ensureCurrentTeam()) { // can't update
            if (callback != null) callback.onFailure();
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
                int queryId = asyncSession.insertOrReplaceInTx(WorkPreference.class, prefs).getSequenceNumber();
                pendingCallbacks.put(queryId, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                        if (callback != null) {
                            callback.onWorkPreferencesUpdated(prefs);
                        }
                    }
                });
            }

            @Override
            public void failure(Call call, NetworkError networkError) {
                if (callback != null) {
                    callback.onFailure();
                }

                Bundle bundle = new Bundle();
                bundle.putString("teamIdKey", team.getId());
                handleNetworkError(networkError, bundle);
            }

            @Override
            public void onTicketFail(Exception exception) {
                if (callback != null) callback.onFailure();
            }
        };

        updateWorkPreferences(team.getTenantId(), team.getId(), request, retroCallback);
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
                EventBus.getDefault().post(new ErrorEvent.ClientStale(networkError.getMessage()));
                return;
            } else if (networkError.containsErrorCode("ConversationMarkAsReadInvalid")) {
                // The conversation id can only come from the bundle. Without one, the error is
                // logged and the base handler is skipped.
                if (params == null) {
                    ols.microsoft.com.sharedhelperutils.logging.Logger.log("Bundle is null when not expected", 0);
                    return;
                }
                String conversationId = params.getString("conversationIdKey", null);
                final Conversation conversation = daoSession.getConversationDao().load(conversationId);
                Message2 latestMessage = conversation.getLatestMessage();
                Logger.logVerbose("ShiftrService", String.format(Locale.ENGLISH,
                        "Latest message convId = %1$s and msgId = %2$s",
                        latestMessage.getConversationId(), latestMessage.getId()));
                final String finalConversationId = conversationId;
                ols.microsoft.com.sharedhelperutils.logging.Logger.log(networkError.toString(), 1);

                // The conversation is reloaded, and an update event is raised only when the
                // server's last modified time differs from the local one. Errors from the reload
                // are ignored.
                loadConversation(finalConversationId, new ServiceCallbacks.ConversationCallback() {
                    @Override
                    public void onSuccess(Conversation fetchedConversation) {
                        if (conversation.getLastModifiedTime().equals(fetchedConversation.getLastModifiedTime())) {
                            ols.microsoft.com.sharedhelperutils.logging.Logger.log("The last modified time we have is the same as the one on service", 1);
                        } else {
                            EventBus.getDefault().post(new GlobalEvent.ConversationUpdated(
                                    finalConversationId, false));
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });

                return;
            } else if (networkError.containsErrorCode("ShiftRequestMarkAsReadInvalid")) {
                // Same pattern as the conversation case: the request is refetched, and an update
                // event is raised only if its last modified time changed.
                String shiftRequestId = params.getString("shiftRequestIdKey", null);
                final ShiftRequest shiftRequest = daoSession.getShiftRequestDao().load(shiftRequestId);
                fetchShiftRequestById(shiftRequestId, new ServiceCallbacks.RequestCallback() {
                    @Override
                    public void onSuccess(ShiftRequest fetchedShiftRequest) {
                        if (fetchedShiftRequest.getLastModifiedTime().equals(shiftRequest.getLastModifiedTime())) {
                            ols.microsoft.com.sharedhelperutils.logging.Logger.log("The last modified time we have is the same as the one on service", 1);
                        } else {
                            EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(
                                    fetchedShiftRequest));
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });

                ols.microsoft.com.sharedhelperutils.logging.Logger.log(networkError.toString(), 1);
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
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("Bundle is null when not expected", 0);
        } else if (networkError.containsErrorCode("TeamNotFound")) {
            String teamId = params.getString("teamIdKey", null);
            if (!TextUtils.isEmpty(teamId)) {
                deleteTeamById(teamId);
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Team id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ConversationNotFound") ||
                networkError.containsErrorCode("UserNotInConversation")) {
            String conversationId = params.getString("conversationIdKey", null);
            if (!TextUtils.isEmpty(conversationId)) {
                removeConversation(conversationId);
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Conversation id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("MemberNotFound")) {
            String memberId = params.getString("memberIdKey", null);
            if (!TextUtils.isEmpty(memberId)) {
                deleteMemberById(memberId);
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Member id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("RoleNotFound")) {
            String roleId = params.getString("roleIdKey", null);
            if (!TextUtils.isEmpty(roleId)) {
                deleteRoleById(roleId);
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Role id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ShiftNotFound")) {
            String shiftId = params.getString("shiftIdKey", null);
            if (!TextUtils.isEmpty(shiftId)) {
                deleteShiftById(shiftId);
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Shift id is null when not expected", 1);
            }
        } else {
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("Unhandled Not Found: " + errorMessage, 1);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            EventBus.getDefault().post(new ErrorEvent.GenericError(errorMessage));
        } else {
            EventBus.getDefault().post(new ErrorEvent.ServiceNotRespondingError());
        }
    }

    /**
     * A full sync is requested before any targeted reload, whatever the conflict code. Unlike the
     * not-found path, an error event is raised here only when the message is non-empty.
     */
    private void handleConcurrencyConflict(NetworkError networkError, Bundle params) {
        String errorMessage = networkError.getMessage();

        // Sync everything
        EventBus.getDefault().post(new GlobalEvent.SyncRequested());

        if (networkError.containsErrorCode("ConversationUpdateConflict")) {
            final String conversationId = params.getString("conversationIdKey", null);
            if (!TextUtils.isEmpty(conversationId)) {
                loadConversation(conversationId, new ServiceCallbacks.ConversationCallback() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        EventBus.getDefault().post(new GlobalEvent.ConversationUpdated(
                                conversation.getId(), false));
                    }

                    @Override public void onFailure() {}
                });
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Conversation id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("MemberUpdateConflict")) {
            String memberId = params.getString("memberIdKey", null);
            if (!TextUtils.isEmpty(memberId)) {
                // The member is refetched, but the result is not used here.
                fetchMember(memberId, new Callbacks.FormCallback() {
                    @Override
                    public void onMemberLoaded(Member member) {
                    }
                });
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Member id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ShiftUpdateConflict")) {
            String shiftId = params.getString("shiftIdKey", null);
            if (!TextUtils.isEmpty(shiftId)) {
                fetchShiftById(shiftId, new ServiceCallbacks.PayloadCallback() {
                    @Override
                    public void onResult(Shift shift) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftUpdated(shift));
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Shift id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("ShiftRequestUpdateConflict")) {
            String shiftRequestId = params.getString("shiftRequestIdKey", null);
            if (!TextUtils.isEmpty(shiftRequestId)) {
                fetchShiftRequestById(shiftRequestId, new ServiceCallbacks.RequestCallback() {
                    @Override
                    public void onSuccess(ShiftRequest request) {
                        EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(request));
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Shift request id is null when not expected", 1);
            }
        } else if (networkError.containsErrorCode("TeamUpdateConflict")) {
            // A team conflict needs no id from the bundle; the team info is synced as a whole.
            syncTeamInfo();
        } else {
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("Unhandled Concurrency Conflict: " + errorMessage, 1);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            EventBus.getDefault().post(new ErrorEvent.GenericError(errorMessage));
        }
    }

    /**
     * The conversation row, its membership rows and its message rows are all deleted by
     * conversation id. Listeners are told only after all three deletes.
     */
    private void removeConversation(String conversationId) {
        daoSession.getConversationDao().deleteByKey(conversationId);
        daoSession.getConversationToUserDao().queryBuilder()
                .where(ConversationToUserDao.Properties.ConversationId.eq(conversationId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        daoSession.getMessageDao().queryBuilder()
                .where(MessageDao.Properties.ConversationId.eq(conversationId))
                .buildDelete().executeDeleteWithoutDetachingEntities();

        EventBus.getDefault().post(
                new GlobalEvent.ConversationDeleted(conversationId));
    }

    /*****************************************
     * Action Functions
     */
    @Override
    public void updateConversationTitle(final String conversationId,
                                     final String title,
                                     final ServiceCallbacks.ShiftCallback callback) {
        if (!isNetworkAvailable()) {
            if (callback != null) callback.onFailure();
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

        if (session.getSettings().useUserBasedConversations) {
            setConversationTitle(team.getTenantId(), conversationId, title, retroCallback);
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
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("CurrentUserId is null when trying to set conversation options", 1);
        } else if (TextUtils.isEmpty(conversationId)) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("ConversationId is null when trying to set conversation options", 1);
        } else {
            String conversationToUserId = ConversationToUser.joinIds(conversationId, currentUserId);

            ConversationToUser conversationToUser = daoSession.
                    getConversationToUserDao().load(conversationToUserId);
            if (conversationToUser != null) {
                conversationToUser.setMutedPermanently(mutedPermanently);
                conversationToUser.setArchived(isArchived);
                conversationToUser.setMuteUntil(muteUntil);
                conversationToUser.update();
            } else {
                ols.microsoft.com.sharedhelperutils.logging.Logger.log("ConversationToUser not found: " + conversationToUserId, 1);
            }
        }
    }

    /**
     * @return the replaced last read time (the epoch when none was stored), or null if nothing was
     * updated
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
                        ols.microsoft.com.sharedhelperutils.logging.Logger.log("conversationToUser cannot be found for conversation: "
                                + conversationId, 1);
                    }
                }
            });

        } else if (conversation.hasUnread(conversationToUser)) {
            Date previousReadTime = conversationToUser.getLastReadTime();
            conversationToUser.setLastReadTime(lastReadTime);
            conversationToUser.update();
            targetTime = (previousReadTime == null) ? new Date(0L) : previousReadTime;
        }

        return targetTime;
    }

    private void updateLastModifiedTime(Conversation conversation, Date lastModifiedTime) {
        // A null time leaves the conversation untouched. Otherwise the write is scheduled and its
        // id is recorded with no callback.
        if (lastModifiedTime != null) {
            conversation.setLastModifiedTime(lastModifiedTime);
            int queryId = asyncSession.insertOrReplace(conversation).getSequenceNumber();
            pendingCallbacks.put(queryId, null);
        }
    }

    @Override
    public void syncConversation(final Conversation conversation,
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
                        EventBus.getDefault().post(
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
    public void updateConversationSettings(final String conversationId,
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

                            EventBus.getDefault().post(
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
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Team should never be null here", 1);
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
            EventBus.getDefault().post(new GlobalEvent.CurrentTeamChanged(teamId));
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
                Team team = daoSession.getTeamDao().load(storageTeamId);
                // setCurrentTeam rejects a null result and keeps the previous team, so currentTeam
                // can still differ from the stored id afterwards.
                setCurrentTeam(team);
            }
            // Fires on every mismatch, even when the reload succeeded.
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Current team does not match the one in login preferences.", 1);
        }

        // Even after trying to get from login pref, we didn't find a team, so clear local data
        if (!calledInsideDataService && currentTeam == null) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Current team is null even after trying to get from login preferences", 1);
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
                currentMember = daoSession.getMemberDao().load(storageMemberId);
            }
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Current member does not match the one in login preferences", 1);
        }

        // Even after trying to get from login pref, we didn't find a member, so clear local data
        if (!calledInsideDataService && currentMember == null) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Current member is null even after trying to get from login preferences", 1);
            clearLocalData();
        }

        return currentMember;
    }

    @Override
    public String getProfilePictureUrl(boolean calledInsideDataService) {
        Member member = getCurrentMember(calledInsideDataService);
        return (member == null) ? null : member.getPictureUrl();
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

        ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("You should not set member to null, call logout instead", currentMember, 1);
        this.currentMember = currentMember;

        // Storing the id keeps getCurrentMember's comparison with the session in step.
        session.setMemberId(memberId);

        Analytics.getInstance().setUserProperty("IsManager",
                currentMember.getInvited() ? "TRUE" : "FALSE");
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
            session.setTimeZoneOffset(DateHelper.getTimeZoneOffsetHours(team.getTimeZone()));
        }
    }

    private void updateUnreadCounts(Integer unreadUserCount, Integer unreadTeamCount,
            Integer unreadCount) {
        Team team = getCurrentTeam();
        if (team != null) {
            // In user-based mode the user count and team count go to separate fields; otherwise
            // only the overall count is stored. Nothing changes without a current team.
            if (session.getSettings().useUserBasedConversations) {
                team.setUnreadUserCount(unreadUserCount);
                team.setUnreadConversations(unreadTeamCount);
            } else {
                team.setUnreadConversations(unreadCount);
            }
            saveTeam(team);
        }
    }

    private void updateUnreadShiftRequestCount(Integer unreadShiftRequestCount) {
        Team team = getCurrentTeam();
        // A null count leaves the team untouched.
        if (unreadShiftRequestCount != null && team != null) {
            team.setMemberCount(unreadShiftRequestCount);
            saveTeam(team);
        }
    }

    private void saveTeam(Team team) {
        // The in-memory current team is refreshed first when it is the one being saved, so readers
        // see the new values by the time TeamUpdated is posted.
        if (TextUtils.equals(session.getTeamId(), team.getId())) {
            setCurrentTeam(team);
        }
        daoSession.getTeamDao().insertOrReplace(team);
        EventBus.getDefault().post(new GlobalEvent.TeamUpdated(team));
    }

    private void saveSyncState(final SyncState syncState) {
        daoSession.getSyncDataDao().insertOrReplace(syncState);
        EventBus.getDefault().post(new GlobalEvent.SyncStateUpdated(syncState));
    }

    private void syncTeamData(final Team team, final List<Member> allMembers,
            final List<Role> allRoles, final List<RoleToMember> allRoleMembers,
            final List<Tag> allTags, final List<TagToMember> tagToMembers,
            final List<TimeOffReason> timeOffReasons, final List<User> allUsers,
            final boolean fullSync) {

        // The session's team id is switched to this team before any write is queued, so
        // getCurrentTeam in the callbacks below compares against this team.
        session.setTeamId(team.getId(), session.getCurrentUser().mUpn);

        // Each queued write returns an int that keys its callback in pendingCallbacks. The
        // callback must be stored under that same value, or it will not be found when the write
        // finishes.
        int sequenceNumber = asyncSession.insertOrReplace(team).getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                // The in-memory team is replaced only when there is none or it is the same team,
                // so syncing another team never switches the current one.
                if (currentTeam == null || TextUtils.equals(currentTeam.getId(), team.getId())) {
                    setCurrentTeam(team);
                }
                syncState.setTeamsSynced(true);
                saveSyncState(syncState);

                // Each callback sets its own flag in syncState. On a full sync the event is posted
                // only once isSyncReady holds, so whichever write finishes last triggers it. On an
                // incremental sync a per-type event goes out instead.
                if (fullSync) {
                    if (isSyncReady()) {
                        EventBus.getDefault().post(new GlobalEvent.AllTeamInfoDataDownloaded());
                    }
                } else {
                    EventBus.getDefault().post(new GlobalEvent.TeamAdded(team));
                }
            }
        });

        sequenceNumber = asyncSession.insertOrReplaceInTx(User.class, allUsers).getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                // With no current team the flag is not set, so isSyncReady stays false for this
                // sync.
                if (currentTeam != null) {
                    syncState.setUsersSynced(true);
                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            EventBus.getDefault().post
                                    (new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        EventBus.getDefault().post(new GlobalEvent.UsersAdded(allUsers));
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
                    member.setInvited(isAdmin);
                    daoSession.getMemberDao().update(member);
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
        ols.microsoft.com.sharedhelperutils.logging.Logger.assertNotNull("Current member does not seem to be a member of this team.", getCurrentMember(), 1);

        // The same Member objects are queued here, so the admin flags set above are part of this
        // batch.
        sequenceNumber = asyncSession.insertOrReplaceInTx(Member.class, allMembers).getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setMembersSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            EventBus.getDefault().post(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        EventBus.getDefault().post(new GlobalEvent.MembersAdded(allMembers));
                    }
                }
            }
        });

        sequenceNumber = asyncSession.insertOrReplaceInTx(Role.class, allRoles).getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setRolesSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            EventBus.getDefault().post(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        EventBus.getDefault().post(new GlobalEvent.RolesAdded(allRoles));
                    }
                }
            }
        });

        sequenceNumber = asyncSession.insertOrReplaceInTx(RoleToMember.class, allRoleMembers)
                .getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setRoleMembersSynced(true);

                    saveSyncState(syncState);

                    // Role-member links, tag-member links and time-off reasons post no event on an
                    // incremental sync; only their flag is saved.
                    if (fullSync) {
                        if (isSyncReady()) {
                            EventBus.getDefault().post(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    }
                }
            }
        });

        sequenceNumber = asyncSession.insertOrReplaceInTx(Tag.class, allTags).getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setTagsSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            EventBus.getDefault().post(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    } else {
                        EventBus.getDefault().post(new GlobalEvent.TagsUpdated(allTags));
                    }
                }
            }
        });

        sequenceNumber = asyncSession.insertOrReplaceInTx(TagToMember.class, tagToMembers).getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setTagMembersSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            EventBus.getDefault().post(new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    }
                }
            }
        });

        sequenceNumber = asyncSession.insertOrReplaceInTx(TimeOffReason.class, timeOffReasons)
                .getSequenceNumber();
        pendingCallbacks.put(sequenceNumber, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                Team currentTeam = getCurrentTeam();
                if (currentTeam != null) {
                    syncState.setTimeOffReasonsSynced(true);

                    saveSyncState(syncState);

                    if (fullSync) {
                        if (isSyncReady()) {
                            EventBus.getDefault().post(
                                    new GlobalEvent.AllTeamInfoDataDownloaded());
                        }
                    }
                }
            }
        });

    }

  /** If we are currently in the process of fetching a blob token **/
  private static boolean fetchingBlobToken = false;

  @Override
  public void initialize() {

    // If there is no set teams, we don't have enough information to proceed
    Team currentTeam = getCurrentTeam(true);
    // With no current team, an empty or null team list reports and returns without fetching
    // anything. Otherwise the first team becomes current in both branches; only the report text
    // differs.
    if (currentTeam == null) {
      List<Team> teams = getTeams();
      if (teams == null || teams.isEmpty()) {
        ols.microsoft.com.sharedhelperutils.logging.Logger.report("Should not be downloading team data if we have no teams", 1);
        return;
      }

      // If only 1 is set, use that one
      if (teams.size() == 1) {
        ols.microsoft.com.sharedhelperutils.logging.Logger.report("No team was set as current team when calling download data for current team", 1);
        setCurrentTeam(teams.get(0));
      }
      // With several teams, pick the first one
      else {
        ols.microsoft.com.sharedhelperutils.logging.Logger.report("There was no team set as current team and there is multiple teams, choose first one", 1);
        setCurrentTeam(teams.get(0));
      }
    }

    if (!isSyncReady()) {
      syncTeamInfo();
    }

    // The null end date matters here. Only a fetch with rangeEnd == null sets
    // hasFetchedShiftAndNotesData in fetchAllDataInRange.
    if (!hasTeamData()) {
      Date start = DateHelper.getMonthStart(new Date());
      Date end = null;
      syncShifts(false, start, end, null);
    }
  }

  @Override
  public Date getEarliestLoadedDate() {
    return syncState.getLastSyncTime();
  }

  @Override
  public void syncShifts(boolean shouldUpdate, Date rangeStart, Date rangeEnd, final Callbacks.ActionCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    getAllDataInDateRange(currentTeam.getTenantId(), shouldUpdate, currentTeam.getId(), rangeStart, rangeEnd, false, false, true, true, false, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetAllDataInDateRange.JsonResponse) response);
      }

      public void handleResponse(final GetAllDataInDateRange.JsonResponse response) {
        // The team was changed while this was fetched: the answer is another team's data.
        if (!TextUtils.equals(currentTeam.getId(), session.getTeamId())) {
          if (callback != null) {
            callback.onFailure();
          }
          return;
        }
        final List<Note> notes = Note.fromResponses(response.publishedNotes, true);
        // NotesUpdated is posted from the action stored under this write's tag, not right after
        // queuing.
        int tag = asyncSession.insertOrReplaceInTx(Note.class, notes).getSequenceNumber();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onAsyncOperationCompleted(AsyncOperation operation) {
            EventBus.getDefault().post(new GlobalEvent.NotesUpdated(notes));
          }
        });

        saveShifts(response.publishedShifts, true, new ShiftDataCallback() {
          @Override
          public void onDataLoaded(List<Shift> allShifts, List<TagToShift> allTagToShifts, List<ShiftBreak> allShiftBreaks) {
            // Only an open-ended fetch (rangeEnd null) with a current team marks shift and notes
            // data as fetched, so a bounded range never flips the flag. AllTeamInfoDataDownloaded
            // is posted only if isSyncReady also holds after that.
            if (rangeEnd == null && getCurrentTeam() != null) {
              Log.i("TAG", "setHasFetchedShiftAndNotesData = true");
              syncState.setHasFetchedShiftAndNotesData(true);
              saveSyncState(syncState);
              if (isSyncReady()) {
                EventBus.getDefault().post(new GlobalEvent.AllTeamInfoDataDownloaded());
              }
            }

            // Success is reported from the shift save callback, separately from the notes write
            // tag.
            if (callback != null) {
              callback.onSuccess();
            }
          }
        });

        // A null start stores the epoch (Date(0)) as last sync time, meaning data from the very
        // beginning was fetched.
        if (rangeStart == null) {
          syncState.setLastSyncTime(new Date(0L));
          daoSession.getSyncDataDao().update(syncState);
        } else {
          // Keep the earliest fetched start date as the last sync time
          Date lastSyncTime = syncState.getLastSyncTime();
          // For example, a stored time of day 10 and a range starting on day 3 replace it with day
          // 3. A range starting on day 15 leaves day 10 in place.
          if (lastSyncTime == null || lastSyncTime.after(rangeStart)) {
            syncState.setLastSyncTime(rangeStart);
            daoSession.getSyncDataDao().update(syncState);
          }
        }
      }

      @Override
      public void onTicketFail(Exception exception) {
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        // The callback hears about the failure before the error is handled with the team id in the
        // bundle.
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  /**
   * Returns silently with no callback when there is no network or no current team. Only shifts are
   * saved; syncState is not touched.
   */
  public void fetchShifts(boolean shouldUpdate, final Date rangeStart, final Date rangeEnd) {
    if (!isNetworkAvailable()) {
      return;
    }

    if (!ensureCurrentTeam()) {
      return;
    }

    final Team currentTeam = getCurrentTeam();
    getShifts(currentTeam.getTenantId(), shouldUpdate, currentTeam.getId(), rangeStart, rangeEnd, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetShifts.JsonResponse) response);
      }

      public void handleResponse(GetShifts.JsonResponse response) {
        saveShifts(response.publishedShifts, true, null);
      }

      @Override
      public void onTicketFail(Exception exception) {
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void refreshBlobToken() {
    // Skips when unauthenticated, or when fetchingBlobToken shows a token fetch is already running.
    if (!session.isLoggedIn()) {
      return;
    }

    // fetchingBlobToken is static, so this check is shared by every instance of the service.
    if (fetchingBlobToken) {
      return;
    }

    String token = session.getAccessToken(false);
    Date tokenExpiry = session.getTokenExpiry();
    Date now = new Date();
    // A new token is requested only when the stored one is empty, has no expiry, or has already
    // expired.
    if (TextUtils.isEmpty(token) || tokenExpiry == null || tokenExpiry.before(now)) {
      // Set before the call and cleared on success, ticket failure and network failure alike, so a
      // later call can try again.
      fetchingBlobToken = true;
      getBlobToken(session.getCurrentUser().getTenantId(), new RetrofitCallbackWithTicketFailure() {
        @Override
        public void success(Object response) {
          handleResponse((GetBlobToken.JsonResponse) response);
        }

        public void handleResponse(GetBlobToken.JsonResponse response) {
          session.setAccessToken(response.token, response.renewTime);
          fetchingBlobToken = false;
        }

        @Override
        public void onTicketFail(Exception exception) {
          fetchingBlobToken = false;
        }

        @Override
        public void failure(Call call, NetworkError networkError) {
          handleNetworkError(networkError, null);
          fetchingBlobToken = false;
        }
      });
    }
  }

  @Override
  public void updateUserLocale() {
    final User user = session.getCurrentUser();
    if (user == null || TextUtils.isEmpty(session.getCurrentUpn())) {
      return;
    }

    // Compared in Locale.toString form, such as "en_US". An unchanged locale sends nothing.
    final String locale = Locale.getDefault().toString();
    if (!TextUtils.equals(user.locale, locale)) {
      Analytics.getInstance().logEventWithProperty("UserInfo", "UsersLocale", locale);

      updateUserLocale(locale, new ServiceCallbacks.NetworkErrorCallback() {
        @Override
        public void onSuccess() {
          // The locale is stored on the user only after the server accepts it. A rejected account
          // update is reported, not rethrown.
          user.locale = locale;
          try {
            O365Auth.getInstance().updateOrAddAccount(user);
          } catch (IllegalArgumentException e) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.report("Setting invalid current user", 1);
          }
        }

        @Override
        public boolean onNetworkError(NetworkError error) {
          // The server rejected the locale, but it is still stored locally. The check above then
          // matches next time, so the same locale is not resent. Returning true marks the error
          // handled; any other error returns false.
          if (error != null && error.containsErrorCode("InvalidLocale")) {

            Logger.logInfo("ShiftrService", "Failed to update locale to " + locale);

            user.locale = locale;
            Analytics.getInstance().logEventWithProperty("InvalidLocale", "InvalidLocaleName", locale);

            try {
              O365Auth.getInstance().updateOrAddAccount(user);
            } catch (IllegalArgumentException e) {
              ols.microsoft.com.sharedhelperutils.logging.Logger.report("Setting invalid current user", 1);
            }
            return true;
          }
          return false;
        }
      });
    }
  }

  @Override
  public void fetchRequests(final ServiceCallbacks.RequestsListCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFinished();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFinished();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    // Pages of 10, continuing from the cursor kept in syncState.
    getShiftRequests(currentTeam.getTenantId(), currentTeam.getId(), 10, syncState.getShiftRequestCursor(), new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetShiftRequests.JsonResponse) response);
      }

      public void handleResponse(final GetShiftRequests.JsonResponse response) {
        updateUnreadShiftRequestCount(response.unreadShiftRequests);

        final List<ShiftRequest> allRequests = new ArrayList<>();
        for (ShiftRequestResponse shiftRequestResponse : response.shiftRequests) {
          ShiftRequest shiftRequest = ShiftRequest.fromResponse(shiftRequestResponse);
          allRequests.add(shiftRequest);
        }

        List<ShiftRequestToMember> requestMembers = ShiftRequestToMember.fromResponses(response.shiftRequests);

        // An empty nextCursor marks requests as fully fetched and stores an empty cursor.
        // Otherwise the next call continues from nextCursor.
        if (TextUtils.isEmpty(response.nextCursor)) {
          syncState.setShiftRequestsFullyFetched(true);
          syncState.setShiftRequestCursor("");
        } else {
          syncState.setShiftRequestCursor(response.nextCursor);
        }

        // Three writes are queued: syncState, requests and request members. Only the members write
        // has an action, and that action hands allRequests to the callback.
        int tag = asyncSession.insertOrReplace(syncState).getSequenceNumber();
        pendingCallbacks.put(tag, null);

        tag = asyncSession.insertOrReplaceInTx(ShiftRequest.class, allRequests).getSequenceNumber();
        pendingCallbacks.put(tag, null);

        tag = asyncSession.insertOrReplaceInTx(ShiftRequestToMember.class, requestMembers).getSequenceNumber();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onAsyncOperationCompleted(AsyncOperation operation) {
            if (callback != null) {
              callback.onLoaded(allRequests);
            }
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        if (callback != null) {
          callback.onFinished();
        }
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFinished();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  private void fetchShiftRequestById(String shiftRequestId, final ServiceCallbacks.RequestCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    getShiftRequest(currentTeam.getTenantId(), currentTeam.getId(), shiftRequestId, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((GetShiftRequest.JsonResponse) response);
      }

      public void handleResponse(GetShiftRequest.JsonResponse response) {
        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
        int tag = asyncSession.insertOrReplace(shiftRequest).getSequenceNumber();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onAsyncOperationCompleted(AsyncOperation operation) {
            callback.onSuccess(shiftRequest);
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        callback.onFailure();
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        callback.onFailure();

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        bundle.putString("shiftRequestIdKey", shiftRequestId);
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void acceptTeamInvite(String tenantId, final String teamId, String inviteCode, final ServiceCallbacks.NetworkErrorCallback callback) {
    if (!isNetworkAvailable()) {
      // No network is reported as handleError(null), the same form used for a ticket failure.
      callback.onNetworkError(null);
      return;
    }

    acceptInviteCode(tenantId, teamId, inviteCode, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((AcceptInviteCode.JsonResponse) response);
      }

      public void handleResponse(AcceptInviteCode.JsonResponse response) {
        final Team team = Team.fromResponse(response.team);

        // The current team id switches to the joined team before its row write is queued.
        session.setTeamId(team.getId(), session.getCurrentUser().mUpn);
        final int tag = asyncSession.insertOrReplace(team).getSequenceNumber();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onAsyncOperationCompleted(AsyncOperation operation) {
            if (callback != null) {
              callback.onSuccess();
              EventBus.getDefault().post(new GlobalEvent.TeamAdded(team));
            }
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        if (callback != null) {
          callback.onNetworkError(null);
        }
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        // The caller's handleError runs first. The generic handleNetworkError runs only when there
        // is no callback or the callback returns false.
        boolean hasHandled = callback != null && callback.onNetworkError(networkError);
        if (!hasHandled) {
          Bundle bundle = new Bundle();
          bundle.putString("teamIdKey", teamId);
          handleNetworkError(networkError, bundle);
        }
      }
    });
  }

  @Override
  public void requestTimeOff(String notes, Date startDate, Date endDate, String timeOffReasonId, final ServiceCallbacks.StringPairCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    createTimeOffRequest(currentTeam.getTenantId(), currentTeam.getId(), notes, startDate, endDate, timeOffReasonId, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((CreateTimeOffRequest.JsonResponse) response);
      }

      public void handleResponse(CreateTimeOffRequest.JsonResponse response) {
        invalidateDatabase();

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
        int tag = asyncSession.insertOrReplace(shiftRequest).getSequenceNumber();
        pendingCallbacks.put(tag, null);

        final Shift shift = Shift.fromResponse(response.shift, true);
        tag = asyncSession.insertOrReplace(shift).getSequenceNumber();
        // The callback receives the ids of both the new request and its shift once the shift
        // write's tag is reached.
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onAsyncOperationCompleted(AsyncOperation operation) {
            callback.onSuccess(shiftRequest.getId(), shift.getId());
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        if (callback != null) {
          callback.onFailure();
        }
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void respondToRequest(final ShiftRequest shiftRequest, String comment, boolean shouldApprove, final ServiceCallbacks.RequestMessageCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    completeTimeOffRequest(currentTeam.getTenantId(), currentTeam.getId(), shiftRequest.getId(), comment, shiftRequest.getETag(), shouldApprove, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((TimeOffManagerRequestComplete.JsonResponse) response);
      }

      public void handleResponse(TimeOffManagerRequestComplete.JsonResponse response) {
        invalidateDatabase();
        updateUnreadShiftRequestCount(response.unreadShiftRequests);

        final ShiftRequest updatedRequest = ShiftRequest.fromResponse(response.updatedShiftRequest);
        int tag = asyncSession.insertOrReplace(updatedRequest).getSequenceNumber();
        pendingCallbacks.put(tag, null);

        // The shift's published flag is taken from the response, not assumed true as in the fetch
        // paths.
        final Shift updatedShift = Shift.fromResponse(response.updatedShift, response.isShiftPublished);
        tag = asyncSession.insertOrReplace(updatedShift).getSequenceNumber();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onAsyncOperationCompleted(AsyncOperation operation) {
            callback.onSuccess(updatedRequest, updatedShift.getId());
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        if (callback != null) {
          callback.onFailure();
        }
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        bundle.putString("shiftRequestIdKey", shiftRequest.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

  @Override
  public void markShiftRequestRead(final String shiftRequestId, Date lastViewTime, final ServiceCallbacks.SimpleCallback callback) {
    // This callback is always completed, whether the guards fail, nothing changes, or the request
    // fails. Here it is called without a null check.
    if (!isNetworkAvailable() || !ensureCurrentTeam() || !session.getSettings().allowShiftRequestSeenStates) {
      callback.onComplete();
      return;
    }

    // The read time is moved locally before the request, without saving. A null result means
    // nothing changed locally, and no request is sent.
    final Date previousReadTime = updateLastReadTime(shiftRequestId, session.getMemberId(), lastViewTime, false);
    if (previousReadTime == null) {
      callback.onComplete();
      return;
    }

    final Team currentTeam = getCurrentTeam();
    setShiftRequestRead(
        currentTeam.getTenantId(),
        currentTeam.getId(),
        shiftRequestId,
        lastViewTime,
        new RetrofitCallbackWithTicketFailure() {
          @Override
          public void success(Object response) {
            handleResponse((SetShiftRequestRead.JsonResponse) response);
          }

          public void handleResponse(SetShiftRequestRead.JsonResponse response) {
            invalidateDatabase();

            updateUnreadShiftRequestCount(response.unreadShiftRequests);

            // Called again with callSave true, so the new read time is persisted only after the
            // server accepts it.
            updateLastReadTime(shiftRequestId, session.getMemberId(), lastViewTime, true);

            final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
            List<ShiftRequestToMember> requestMembers = ShiftRequestToMember.fromResponse(response.shiftRequest);

            int tag = asyncSession.insertOrReplace(shiftRequest).getSequenceNumber();
            pendingCallbacks.put(tag, null);

            tag = asyncSession.insertOrReplaceInTx(ShiftRequestToMember.class, requestMembers).getSequenceNumber();
            pendingCallbacks.put(tag, new DbWriteCallback() {
              @Override
              public void onAsyncOperationCompleted(AsyncOperation operation) {
                EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                callback.onComplete();
              }
            });
          }

          @Override
          public void onTicketFail(Exception exception) {
            Logger.logVerbose("ShiftrService", "Reset to last read time because of ticket fail");
            updateLastReadTime(shiftRequestId, session.getMemberId(), previousReadTime, false);
            if (callback != null) {
              callback.onComplete();
            }
          }

          @Override
          public void failure(Call call, NetworkError networkError) {
            // The callback completes even on failure, so callers cannot tell success from failure
            // here.
            Logger.logVerbose("ShiftrService", "Reset to last read time because of failure");

            // Restore the read time that was stored before this request
            updateLastReadTime(shiftRequestId, session.getMemberId(), previousReadTime, false);

            if (callback != null) {
              callback.onComplete();
            }

            Bundle bundle = new Bundle();
            bundle.putString("teamIdKey", currentTeam.getId());
            bundle.putString("shiftRequestIdKey", shiftRequestId);
            handleNetworkError(networkError, bundle);
          }
        });
  }

  // Returns the replaced read time, a zero date when no record exists,
  // or null when nothing was updated or no read time was stored
  private Date updateLastReadTime(String shiftRequestId, String userId, Date lastViewTime, boolean callSave) {
    // A null lastViewTime changes nothing.
    Date previousReadTime = null;

    if (lastViewTime == null) {
      return null;
    }

    // Only set the view time if it is not earlier than the stored view time
    ShiftRequestToMember requestToMember = daoSession.getShiftRequestToMemberDao().load(ShiftRequestToMember.combineKey(shiftRequestId, userId));
    if (requestToMember != null) {
      Date storedReadTime = requestToMember.getLastReadTime();
      // For example, a stored 10:00 and a view at 10:05 update the record and return 10:00. A view
      // at 9:55 changes nothing and returns null.
      if (storedReadTime == null || !storedReadTime.after(lastViewTime)) {
        requestToMember.setLastReadTime(lastViewTime);
        // ShiftRequestUpdated is posted on every local change, whether or not it is saved.
        EventBus.getDefault().post(new GlobalEvent.ShiftRequestUpdated(requestToMember.getShiftRequest()));
        if (callSave) {
          requestToMember.update();
        }
        previousReadTime = storedReadTime;
      }
    } else {
      // A missing record returns the epoch rather than null, so the caller still sends the read
      // request.
      previousReadTime = new Date(0L);
    }
    return previousReadTime;
  }

  @Override
  public void createShiftRequest(String senderMemberId, String receiverMemberId, String senderShiftId, String receiverShiftId, String requestMessage, final ServiceCallbacks.StringCallback callback) {
    if (!isNetworkAvailable()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    if (!ensureCurrentTeam()) {
      if (callback != null) {
        callback.onFailure();
      }
      return;
    }

    final Team currentTeam = getCurrentTeam();
    createSwapHandoffShift(currentTeam.getTenantId(), currentTeam.getId(), senderMemberId, receiverMemberId, senderShiftId, receiverShiftId, requestMessage, new RetrofitCallbackWithTicketFailure() {
      @Override
      public void success(Object response) {
        handleResponse((CreateSwapHandoffShift.JsonResponse) response);
      }

      public void handleResponse(CreateSwapHandoffShift.JsonResponse response) {
        invalidateDatabase();
        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(response.shiftRequest);
        int tag = asyncSession.insertOrReplaceInTx(ShiftRequest.class, new ShiftRequest[]{shiftRequest}).getSequenceNumber();
        pendingCallbacks.put(tag, new DbWriteCallback() {
          @Override
          public void onAsyncOperationCompleted(AsyncOperation operation) {
            callback.onSuccess(shiftRequest.getId());
          }
        });
      }

      @Override
      public void onTicketFail(Exception exception) {
        if (callback != null) {
          callback.onFailure();
        }
      }

      @Override
      public void failure(Call call, NetworkError networkError) {
        if (callback != null) {
          callback.onFailure();
        }

        Bundle bundle = new Bundle();
        bundle.putString("teamIdKey", currentTeam.getId());
        handleNetworkError(networkError, bundle);
      }
    });
  }

    /**
     * Rewrites each message creator that is a member id into that member's user id, then hands the
     * messages to storeMessageFeeds. If there is no current user id, local data is cleared and
     * nothing is stored and callback is not called. A null or empty list stores nothing and hands
     * callback an empty list.
     */
    private void storeMessagesWithCreators(final List<MessageResponse> list, final int level, final Callbacks.GroupsCallback callback) {
        final String currentUserId = session.getCurrentUserId();
        if (TextUtils.isEmpty(currentUserId)) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("currentUserId is null when not expected, reset data without logout", 1);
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
            } else {
                callback.onSuccess(new ArrayList<Message2>());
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
                    public void handleUsers(List<User> users) {
                        int token = asyncSession.insertOrReplaceInTx(Message2.class, messages).getSequenceNumber();
                        pendingCallbacks.put(token, null);
                        token = asyncSession.insertOrReplaceInTx(MessageAttachment.class, attachments).getSequenceNumber();
                        pendingCallbacks.put(token, null);
                        token = asyncSession.insertOrReplaceInTx(MessageFeed.class, feeds).getSequenceNumber();
                        pendingCallbacks.put(token, null);
                        token = asyncSession.insertOrReplaceInTx(MessageFeedToAffectedUser.class, affectedUsers).getSequenceNumber();
                        // Only this last write reports success, so the messages are handed back
                        // after all four writes have been queued.
                        pendingCallbacks.put(token, new DbWriteCallback() {
                            @Override
                            public void onAsyncOperationCompleted(AsyncOperation operation) {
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
                    int token = asyncSession.insertOrReplace(deletedRequest).getSequenceNumber();
                    pendingCallbacks.put(token, new DbWriteCallback() {
                        @Override
                        public void onAsyncOperationCompleted(AsyncOperation operation) {
                            if (operation.isFailed()) {
                                ShiftrDataService.this.showError(operation.getThrowable());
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
    public void acceptRequestAsReceiver(final ShiftRequest shiftRequest, String note,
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
                            updateUnreadShiftRequestCount(response.unreadShiftRequests);
                            // Deleted and replacement shifts are each optional in this reply.
                            // Every list that is present posts its own global event once its write
                            // completes.
                            if (response.deletedShifts != null) {
                                final List<Shift> deletedShifts = Shift.fromResponses(response.deletedShifts, true);
                                int shiftsDeletedToken = asyncSession.insertOrReplaceInTx(Shift.class, deletedShifts).getSequenceNumber();
                                pendingCallbacks.put(shiftsDeletedToken, new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        EventBus.getDefault().post(new GlobalEvent.ShiftsDeleted(deletedShifts));
                                    }
                                });
                            }

                            if (response.replacementShifts != null) {
                                final List<Shift> replacementShifts = Shift.fromResponses(response.replacementShifts, true);
                                int shiftsAddedToken = asyncSession.insertOrReplaceInTx(Shift.class, replacementShifts).getSequenceNumber();
                                pendingCallbacks.put(shiftsAddedToken, new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
                                        EventBus.getDefault().post(new GlobalEvent.ShiftsAdded(replacementShifts));
                                    }
                                });
                            }
                            // callback.onSuccess runs only when the reply carries at least one
                            // updated request. With a null or empty list, only the shift events
                            // above are posted.
                            if (response.updatedShiftRequests != null && !response.updatedShiftRequests.isEmpty()) {
                                final List<ShiftRequest> updatedRequests = ShiftRequest.fromResponses(response.updatedShiftRequests);
                                int token = asyncSession.insertOrReplaceInTx(ShiftRequest.class, updatedRequests).getSequenceNumber();
                                pendingCallbacks.put(token, new DbWriteCallback() {
                                    @Override
                                    public void onAsyncOperationCompleted(AsyncOperation operation) {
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
    public void declineRequestAsReceiver(final ShiftRequest shiftRequest, String note,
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
                            // Unread shift requests in the reply are passed to
                            // updateUnreadShiftRequestCount before the updated request is written.
                            updateUnreadShiftRequestCount(response.unreadShiftRequests);

                            final ShiftRequest updatedRequest = ShiftRequest.fromResponse(response.shiftRequest);
                            int token = asyncSession.insertOrReplace(updatedRequest).getSequenceNumber();
                            pendingCallbacks.put(token, new DbWriteCallback() {
                                @Override
                                public void onAsyncOperationCompleted(AsyncOperation operation) {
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
    public void approveRequestAsManager(final ShiftRequest shiftRequest, String note,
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
                            updateUnreadShiftRequestCount(response.unreadShiftRequests);

                            final List<Shift> deletedShifts = Shift.fromResponses(response.deletedShifts, true);
                            int shiftsDeletedToken = asyncSession.insertOrReplaceInTx(Shift.class, deletedShifts).getSequenceNumber();
                            pendingCallbacks.put(shiftsDeletedToken, new DbWriteCallback() {
                                @Override
                                public void onAsyncOperationCompleted(AsyncOperation operation) {
                                    EventBus.getDefault().post(new GlobalEvent.ShiftsDeleted(deletedShifts));
                                }
                            });

                            final List<Shift> replacementShifts = Shift.fromResponses(response.replacementShifts, true);
                            int shiftsAddedToken = asyncSession.insertOrReplaceInTx(Shift.class, replacementShifts).getSequenceNumber();
                            pendingCallbacks.put(shiftsAddedToken, new DbWriteCallback() {
                                @Override
                                public void onAsyncOperationCompleted(AsyncOperation operation) {
                                    EventBus.getDefault().post(new GlobalEvent.ShiftsAdded(replacementShifts));
                                }
                            });

                            final List<ShiftRequest> updatedRequests = ShiftRequest.fromResponses(response.updatedShiftRequests);
                            int token = asyncSession.insertOrReplaceInTx(ShiftRequest.class, updatedRequests).getSequenceNumber();
                            pendingCallbacks.put(token, new DbWriteCallback() {
                                @Override
                                public void onAsyncOperationCompleted(AsyncOperation operation) {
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
    public void declineRequestAsManager(final ShiftRequest shiftRequest, String note,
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
                            updateUnreadShiftRequestCount(response.unreadShiftRequests);

                            final ShiftRequest updatedRequest = ShiftRequest.fromResponse(response.shiftRequest);
                            int token = asyncSession.insertOrReplace(updatedRequest).getSequenceNumber();
                            pendingCallbacks.put(token, new DbWriteCallback() {
                                @Override
                                public void onAsyncOperationCompleted(AsyncOperation operation) {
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
        ols.microsoft.com.sharedhelperutils.logging.Logger.log(throwable.getMessage(), 1);
        throwable.printStackTrace();
        EventBus.getDefault().post(new ErrorEvent.UnexpectedError());
    }

    /**
     * Update alarm on shift modifications
     *
     * @param shift Shift for which alarm should be canceled
     */
    private void cancelNextShiftAlarm(Shift shift) {
        if (getCurrentMember() == null) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("Current member cannot be null", 1);
            return;
        }
        if (shift == null) {
            ols.microsoft.com.sharedhelperutils.logging.Logger.log("Shift cannot be null", 1);
            return;
        }
        // If shift belongs to current member
        if (getCurrentMember().equals(shift.getMember()) &&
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
                public void onSuccess(Shift shift) {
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
                                ols.microsoft.com.sharedhelperutils.logging.Logger.log("Setting reminder alarm failed", e, 1);
                            }
                        } else {
                            ols.microsoft.com.sharedhelperutils.logging.Logger.log("Time to notify should be in the future", 1);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void saveUser(UserResponse response) {
        super.saveUser(response);
        User user;
        UserDao dao = daoSession.getUserDao();
        if (dao != null) {
            user = dao.load(response.userId);
            // When no stored user is found for response.userId, the session's current user is
            // updated instead. If both are absent, nothing is written.
            if (user == null) {
                user = session.getCurrentUser();
            }
            if (user != null) {
                // The user's existing mUpn and upnKey are passed back in alongside the response.
                User.updateFromResponse(user, response, user.mUpn, user.upnKey);
                int token = asyncSession.insertOrReplace(user).getSequenceNumber();
                pendingCallbacks.put(token, null);
            }
        }
    }
}
