package ols.microsoft.com.shiftr.service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.n;
import com.microsoft.ols.o365auth.olsauth_android.O365Auth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ols.microsoft.com.sharedhelperutils.diagnostics.Assertions;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.util.Logger;
import ols.microsoft.com.shiftr.util.StringUtils;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.ConversationToUserDao;
import microsoft.com.shiftr.model.DaoMaster;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.MemberDao;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Role;
import microsoft.com.shiftr.model.RoleToMember;
import microsoft.com.shiftr.model.RoleToMemberDao;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.SyncDataDao;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.TagToMember;
import microsoft.com.shiftr.model.TagToMemberDao;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.TagToShiftDao;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.TeamDao;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.ShiftrGcmListenerService;
import ols.microsoft.com.shiftr.network.model.notification.BaseNoteNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteMemberNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewNotesNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateMemberNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateMembersNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateScheduleNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateShiftNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateShiftsNotification;
import ols.microsoft.com.shiftr.network.model.response.MemberResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;

import org.greenrobot.a.a.b;
import org.greenrobot.a.a.d;
import org.greenrobot.a.a.e;
import org.greenrobot.eventbus.c;

public class ShiftrDataService extends NetworkService implements DataService, d {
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
    private e asyncSession;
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
        syncState = syncDataDao.c(0L);
        if (syncState == null) {
            syncState = new SyncState(0L, defaultString, defaultString, false, defaultString, false, false, defaultDate,
                    false, false, false, false, false, false, false, false, false, false);
            syncDataDao.d(syncState);
            session.resetCurrentTeam();
        }

        // Check to see if we have at least logged in.
        // If so then reload our data from the DB
        if (session.isLoggedIn()) {
            TeamDao teamDao = daoSession.getTeamDao();
            if (teamDao.k() > 0) {
                String currentTeamId = session.getCurrentTeamId();
                // An empty team id skips restoring the current team, but the team list is still
                // loaded.
                if (!TextUtils.isEmpty(currentTeamId)) {
                    Team team = teamDao.c(currentTeamId);
                    if (team == null) {
                        Logger.logVerbose("ShiftrService", "There were " + teamDao.k() + " teams in DB with ids: " + StringUtils.joinList(teamDao.g(), true, this));
                        session.resetCurrentTeam();
                        Assertions.fail("We failed to find the current team in db even though we have team data", 1);
                    } else {
                        setCurrentTeam(team);
                    }
                }

                teams = teamDao.g();
            }

            MemberDao memberDao = daoSession.getMemberDao();
            // Members stored without a current member id counts as inconsistent and forces a
            // logout with data cleared. handleLogout calls initData again, so this relies on
            // clearDatabase leaving the member table empty, or the recursion repeats.
            if (memberDao.k() > 0) {
                String currentMemberId = session.getCurrentMemberId();
                if (TextUtils.isEmpty(currentMemberId)) {
                    Assertions.fail("We should have a current member here.", 1);
                    Analytics.getInstance().logEvent("UserLoggedOutByClient");
                    handleLogout(true);
                } else {
                    loadUsers(memberDao.c(currentMemberId));
                }

                Assertions.assertNotNull("Current member should not be null by now", getCurrentMember(), 1);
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
            asyncSession.a();
            // Callbacks still queued are ignored when their operations complete
            if (ignoredCallbackIds == null) {
                ignoredCallbackIds = new HashSet<>(pendingCallbacks.keySet());
            } else {
                ignoredCallbackIds.addAll(pendingCallbacks.keySet());
            }

            pendingCallbacks.clear();
            Logger.logVerbose("ShiftrService", "Ignoring " + ignoredCallbackIds.size() + " callbacks on async queue out of " + pendingCallbacks.size());

            Collection allDaos = daoSession.A();
            try {
                for (org.greenrobot.a.a_2 dao : (Collection<org.greenrobot.a.a_2>) allDaos) {
                    dao.h();
                }
            } catch (SQLiteException e) {
                Assertions.fail("Failed to clear database, e", 1);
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
     * TeamDataCleared is created only after initData, so anything reacting to it sees the reset
     * state.
     */
    @Override
    public void clearLocalData() {
        Logger.logVerbose("ShiftrService", "Clearing database without logging out");
        super.clearLocalData();
        clearDatabase();
        initData();
        c.a().e(new GlobalEvent.TeamDataCleared());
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
            long localCount = teamDao.k();
            if (localCount != loginLookupTeamCount) {
                if (loginLookupTeamCount == 0) {
                    List<Team> teams = teamDao.g();
                    User user = session.getCurrentUser();
                    for (Team team : teams) {
                        session.addTeam(team.getId(), user.mUpn);
                    }
                    Assertions.fail("We do not have any teams in login preferences but do in database", 1);
                }
            }
            // Read after the repair above, so the result reflects any teams just added.
            hasTeams = !session.getLoginTeams().isEmpty();
        }
        return hasTeams;
    }

    public boolean isTeamDataReady() {
        return syncState != null && syncState.isTeamDataReady();
    }

    /**
     * Always false until a current team is selected, whatever the sync flags say.
     */
    private boolean areAllSyncsComplete() {
        return !TextUtils.isEmpty(session.getCurrentTeamId()) && syncState != null && syncState.isTeamDataReady()
                && syncState.isTeamsSynced() && syncState.isMembersSynced() && syncState.isRolesSynced()
                && syncState.isTagsSynced() && syncState.isShiftsSynced() && syncState.isNotesSynced()
                && syncState.isUsersSynced();
    }

    /**
     * Whether the major data is ready to consume.
     */
    @Override
    public boolean isAllDataReady() {
        return !TextUtils.isEmpty(session.getCurrentTeamId()) && syncState != null && syncState.isTeamDataReady() && areAllSyncsComplete();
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
        asyncSession = daoSession.B();
        asyncSession.a(this);
    }

    private List<String> getShiftIds(List<Shift> shifts) {
        List<String> ids = new ArrayList<>();
        for (Shift shift : shifts) {
            ids.add(shift.getId());
        }

        return ids;
    }

    private List<TagToShift> getTagShifts(List<String> ids) {
        return daoSession.getTagToShiftDao().i().a(TagToShiftDao.Properties.shiftId.a(ids)).c();
    }

    private List<TagToShift> getShiftsForTag(String shiftId) {
        return daoSession.getTagToShiftDao().i().a(TagToShiftDao.Properties.shiftId.a(shiftId)).c();
    }

    private List<TagToMember> getTagMembers(String memberId) {
        return daoSession.getTagToMemberDao().i().a(TagToMemberDao.Properties.memberId.a(memberId)).c();
    }

    private List<RoleToMember> getRoleMembers(String memberId) {
        return daoSession.getRoleToMemberDao().i().a(RoleToMemberDao.Properties.memberId.a(memberId)).c();
    }

    /**
     * True only when at least one linked role has state exactly "Active", case-sensitive, and is
     * an admin. Null or empty input gives false.
     */
    private boolean hasActiveMember(final List<RoleToMember> roleToMembers) {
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

    private void handleNoteAdded(n json) {
        final BaseNoteNotification notification = gson.a(json, BaseNoteNotification.class);

        final Note note = Note.fromResponse(notification.note, notification.isNotePublished);
        // The returned id is the key used when this write's completion is looked up in
        // pendingCallbacks.
        int addNoteId = asyncSession.a(note).k();
        pendingCallbacks.put(addNoteId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                // Created only after the write completes, so anything that rereads the note finds
                // it stored.
                c.a().d(new GlobalEvent.NoteAddedOrUpdatedOrDeleted(note));
            }
        });
    }

    private void handleNotesAdded(n json) {
        final NewNotesNotification notification = gson.a(json, NewNotesNotification.class);

        final List<Note> notes = Note.fromResponses(notification.publishedNotes, true);
        notes.addAll(Note.fromResponses(notification.unpublishedNotes, false));
        int addNotesId = asyncSession.b(Note.class, notes).k();

        pendingCallbacks.put(addNotesId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                c.a().d(new GlobalEvent.NotesUpdated(notes));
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
    private void handleShiftUpdated(n json) {
        final UpdateShiftNotification notification = gson.a(json, UpdateShiftNotification.class);

        final Shift shift = Shift.fromResponse(notification.shift, notification.isShiftPublished);
        final List<TagToShift> tagShifts = TagToShift.fromShiftResponse(notification.shift);
        // Despite the method name, this reads the TagToShift rows matching this shift id,
        // synchronously, before anything is queued.
        final List<TagToShift> existingShifts = getShiftsForTag(notification.shift.id);
        final List<ShiftBreak> breaks = ShiftBreak.breaksFromResponse(notification.shift);

        int deleteTagId = asyncSession.d(TagToShift.class, existingShifts).k();

        pendingCallbacks.put(deleteTagId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                int addTagId = asyncSession.b(TagToShift.class, tagShifts).k();

                pendingCallbacks.put(addTagId, new DbWriteCallback() {
                    @Override
                    public void onWriteComplete(b operation) {
                    }
                });
            }
        });

        int addShiftsId = asyncSession.a(shift).k();

        pendingCallbacks.put(addShiftsId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                final List<ShiftBreak> caredShiftBreaks = shift.getBreaks();
                int delBreaksId = asyncSession.d(ShiftBreak.class, caredShiftBreaks).k();

                pendingCallbacks.put(delBreaksId, new DbWriteCallback() {
                    @Override
                    public void onWriteComplete(b operation) {
                        shift.clearBreaks();
                        int addBreaksId = asyncSession.b(ShiftBreak.class, breaks).k();

                        // A null entry registers the id with no follow-up work.
                        pendingCallbacks.put(addBreaksId, null);

                        c.a().d(new GlobalEvent.ShiftUpdated(shift));
                    }
                });
            }
        });
    }

    /**
     * Each of the four response lists may be null. shiftResponsesAll skips the null ones, so the
     * tags and breaks are built only from the lists present.
     */
    private void handleShiftsUpdated(n json) {
        final UpdateShiftsNotification notification = gson.a(json, UpdateShiftsNotification.class);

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

        int deleteTagId = asyncSession.d(TagToShift.class, existingShifts).k();

        pendingCallbacks.put(deleteTagId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                int addTagId = asyncSession.b(TagToShift.class, tagShifts).k();

                pendingCallbacks.put(addTagId, new DbWriteCallback() {
                    @Override
                    public void onWriteComplete(b operation) {
                    }
                });
            }
        });

        int addShiftsId = asyncSession.b(Shift.class, shifts).k();

        pendingCallbacks.put(addShiftsId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                // Each shift's cached break list is collected and then cleared before the delete
                // is queued; the fresh breaks are inserted only after that delete completes.
                final List<ShiftBreak> allBreaks = new ArrayList<>();
                for (Shift shift : shifts) {
                    allBreaks.addAll(shift.getBreaks());
                    shift.clearBreaks();
                }
                int delBreaksId = asyncSession.d(ShiftBreak.class, allBreaks).k();
                pendingCallbacks.put(delBreaksId, new DbWriteCallback() {
                    @Override
                    public void onWriteComplete(b operation) {
                        int addBreaksId = asyncSession.b(ShiftBreak.class, breaks).k();

                        pendingCallbacks.put(addBreaksId, null);

                        c.a().d(new GlobalEvent.ShiftsUpdated(shifts));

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
    private void handleScheduleUpdated(n json) {
        UpdateScheduleNotification notification = gson.a(json, UpdateScheduleNotification.class);
        fetchShifts(true, notification.schedule.startTime, notification.schedule.endTime);
    }

    /**
     * Existing role rows are read before queuing, so the delete removes only rows that existed
     * when the notification arrived. The invited flag is derived from the new roles, not the
     * stored ones.
     */
    private void handleMemberUpdated(n json) {
        final UpdateMemberNotification notification = gson.a(json, UpdateMemberNotification.class);

        final Member member = Member.fromResponse(notification.member);
        final List<RoleToMember> roleToMembers = RoleToMember.fromMemberResponse(notification.member);
        final List<RoleToMember> existingRoleMembers = getRoleMembers(notification.member.id);
        member.setInvited(hasActiveMember(roleToMembers));

        // The in-memory current member is refreshed at once, before the queued write completes.
        if (TextUtils.equals(session.getCurrentMemberId(), member.getId())) {
            loadUsers(member);
        }

        int addMemberId = asyncSession.a(member).k();
        pendingCallbacks.put(addMemberId, null);

        int deleteRoleId = asyncSession.d(RoleToMember.class, existingRoleMembers).k();

        pendingCallbacks.put(deleteRoleId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                int addRoleId = asyncSession.b(RoleToMember.class, roleToMembers).k();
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
                    public void onUserLoaded(User user) {
                        c.a().d(new GlobalEvent.MemberUpdated(member));
                    }
                });
            } else {
                c.a().d(new GlobalEvent.MemberUpdated(member));
                String oldUser = cachedUser.toString();
                if (cachedUser.updateFromMember(member)) {
                    daoSession.getUserDao().e(cachedUser);
                    c.a().d(new GlobalEvent.UserUpdated(cachedUser));

                    // If the user record changed, refresh the conversations that include this user.
                    String newUser = cachedUser.toString();
                    // The string forms act as the change check, so a true from updateFromMember
                    // with an unchanged string does not refresh any conversations.
                    if (!TextUtils.equals(newUser, oldUser)) {
                        org.greenrobot.a.e.g<ConversationToUser> queryBuilder = daoSession.getConversationToUserDao().i()
                                .a(ConversationToUserDao.Properties.userId.a(cachedUser.getUserId()));

                        int queryId = asyncSession.a(queryBuilder.a()).k();

                        pendingCallbacks.put(queryId, new DbWriteCallback() {
                            @Override
                            public void onWriteComplete(b operation) {
                                List<ConversationToUser> entities = (List<ConversationToUser>) operation.d();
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
            c.a().d(new GlobalEvent.MemberUpdated(member));
        }
    }

    /**
     * Adds, updates and deletes are merged into one list and every entry is written as a member.
     * Existing role rows are queried once per member inside the loop.
     */
    private void handleMembersUpdated(n json) {
        final UpdateMembersNotification notification = gson.a(json, UpdateMembersNotification.class);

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
            member.setInvited(hasActiveMember(roleMembers));

            if (TextUtils.equals(session.getCurrentMemberId(), member.getId())) {
                loadUsers(member);
            }

            members.add(member);
            roleToMembers.addAll(roleMembers);
            existingRoleMembers.addAll(getRoleMembers(mem.id));
        }

        int addMemberId = asyncSession.b(Member.class, members).k();
        pendingCallbacks.put(addMemberId, null);

        int deleteRoleId = asyncSession.d(RoleToMember.class, existingRoleMembers).k();

        pendingCallbacks.put(deleteRoleId, new DbWriteCallback() {
            @Override
            public void onWriteComplete(b operation) {
                int addRoleId = asyncSession.b(RoleToMember.class, roleToMembers).k();
                pendingCallbacks.put(addRoleId, null);
            }
        });

        //Fetch and cache new users
        List<String> cachedUsers = new ArrayList<>();
        // Collects only user ids that have no cached user, so MembersUpdated waits for a fetch
        // only when some are missing.
        for (Member member : members) {
            String userId = member.getUserIdOrDefault();
            if (!TextUtils.isEmpty(userId) && findUser(userId) == null) {
                cachedUsers.add(userId);
            }
        }

        if (!cachedUsers.isEmpty()) {
            fetchUsers(cachedUsers, members, new Callbacks.ShiftListLoadCallback() {
                @Override
                public void onUsersLoaded(List<User> list) {
                    c.a().d(new GlobalEvent.MembersUpdated(members));
                }
            });
        } else {
            c.a().d(new GlobalEvent.MembersUpdated(members));
        }
    }

    private void handleMemberDeleted(n json) {
        DeleteMemberNotification notification = gson.a(json, DeleteMemberNotification.class);

        // The member to delete is built from the notification payload, not loaded from the
        // database.
        Member member = Member.fromResponse(notification.member);
        deleteMember(member);
    }

}
