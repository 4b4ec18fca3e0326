package ols.microsoft.com.shiftr.service;

import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ols.microsoft.com.sharedhelperutils.helpers.AssertUtils;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.NetworkCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.MemberDao;
import microsoft.com.shiftr.model.Role;
import microsoft.com.shiftr.model.RoleDao;
import microsoft.com.shiftr.model.RoleToMember;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.SyncState;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.TagDao;
import microsoft.com.shiftr.model.TagToMember;
import microsoft.com.shiftr.model.TagToMemberDao;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.UserDao;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.GetMember;
import ols.microsoft.com.shiftr.network.commands.GetUser;
import ols.microsoft.com.shiftr.network.commands.GetUsers;
import ols.microsoft.com.shiftr.network.commands.SearchUsers;
import ols.microsoft.com.shiftr.utils.Logger;

import org.greenrobot.a.e.i;

import retrofit2.Call;

public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {
    private static final String DEFAULT_STRING = null;
    private static final Date DEFAULT_DATE = null;
    private DaoSession daoSession;
    private boolean pendingSync, pendingFullSync;
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();
    private org.greenrobot.a.a.e asyncSession;
    private SyncState syncState;
    private Set<Integer> ignoredCallbackIds = new HashSet<>();
    private int pendingOps;
    private boolean isSyncing = false;

    private void endSync(boolean isSync, int delay, final String teamId, final Callbacks.FinishCallback callback, final boolean success) {
        Logger.logInfo("ShiftrService", "sync - ********** ENDING **********");
        // With a positive delay the sync state is written first, and isSyncing is cleared only
        // once that write completes. doneSyncing is not called on this path, so pendingOps is not
        // reset here.
        if (delay > 0) {
            syncState.setTeamId(teamId);
            int funId = asyncSession.a(syncState).k();
            pendingCallbacks.put(funId, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                    AssertUtils.assertTrue("isSyncing should be true", isSyncing || !isAllDataReady(), 1);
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
            int funId = asyncSession.a(syncState).k();
            pendingCallbacks.put(funId, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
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
    public void a(org.greenrobot.a.a.b operation) {
        int tokenId = operation.k();
        String tag = operation.b() == null ? "" : operation.b().toString();
        String type = operation.c() == null ? "" : operation.c().toString();
        // Each ignored id suppresses exactly one completion and is then dropped, so one entry
        // covers one queued operation only.
        if (!ignoredCallbackIds.contains(tokenId)) {
            Logger.logInfo("ShiftrService",
                    "*** ASYNC OPERATION " + tokenId + " (" + tag + "-" + type + ") COMPLETED (" + operation.g() + "ms) ***");

            // Every queued operation must be registered in pendingCallbacks before it completes;
            // fetchMember registers null for this reason, so that the key exists even when there
            // is nothing to run.
            AssertUtils.assertTrue("Async dao operation not added to call map", pendingCallbacks.containsKey(tokenId), 1);
            DbWriteCallback callback = pendingCallbacks.get(tokenId);
            // A failed operation shows an error and skips its callback, but its entry is still
            // removed below, so the caller never hears back.
            if (operation.h()) {
                showError(operation.a());
            } else if (callback != null) {
                callback.onAsyncOperationCompleted(operation);
            }

            pendingCallbacks.remove(tokenId);
        } else {
            ignoredCallbackIds.remove(tokenId);
            Logger.logInfo("ShiftrService",
                    "*** IGNORING ASYNC OPERATION " + tokenId + " (" + tag + "-" + type + ") COMPLETED (" + operation.g() + "ms) ***");
        }
    }

    @Override
    public void getMemberUsers(boolean shouldExclude, final List<String> excludedUserIds, final Callbacks.ShiftListLoadCallback callback) {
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

            // The id added is the one returned by unregisterForNotifications().getId().
            excludedUserIds.add(unregisterForNotifications().getId());
        }

        org.greenrobot.a.e.g<Member> builder = daoSession.getMemberDao().i().a(
                MemberDao.Properties.teamId.a(session.getTeamId()),
                new i[]{MemberDao.Properties.state.b("Deleted"), MemberDao.Properties.state.b("AutoDeleted"),
                        MemberDao.Properties.state.b("")}
        ).a(MemberDao.Properties.firstName, MemberDao.Properties.lastName);

        // The serverId condition is added only when there is at least one id to exclude.
        if (excludedUserIds != null && !excludedUserIds.isEmpty()) {
            builder.a(MemberDao.Properties.serverId.b(excludedUserIds), new i[0]);
        }

        // The key is the queued operation's k() value, which is the same value the completion
        // handler a() looks up.
        int fkid = asyncSession.a(builder.a()).k();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                callback.handleMembers((List<Member>) operation.d());
            }
        });
    }

    @Override
    public void getActiveMembers(final Callbacks.FormListCallback callback) {
        org.greenrobot.a.e.g<Member> builder = daoSession.getMemberDao().i().a(
                MemberDao.Properties.teamId.a(session.getTeamId()),
                new i[]{MemberDao.Properties.state.a("Active"), MemberDao.Properties.isAdmin.a(true)}
        );

        builder.a(MemberDao.Properties.state.a("Active"), MemberDao.Properties.state.a("Invited"), new i[0]);
        builder.a(MemberDao.Properties.firstName, MemberDao.Properties.lastName);
        int fkid = asyncSession.a(builder.a()).k();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                callback.handleMembers((List<Member>) operation.d());
            }
        });
    }

    public void getMemberMap(final Collection<String> ids, Callbacks.FormListCallback callback) {
        final Collection<String> finalIds = ids;
        final Callbacks.FormListCallback finalCallback = callback;
        org.greenrobot.a.e.g<Member> builder = daoSession.getMemberDao().i().a(MemberDao.Properties.serverId.a(ids), new i[0]);
        int fkid = asyncSession.a(builder.a()).k();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                // The query matches on serverId, but the found ids are collected with getId(). Any
                // id whose id is not in that collected list goes through updateUserLocale.
                final List<Member> list = (List<Member>) operation.d();
                if (ids.size() != list.size()) {
                    List<String> foundIds = new ArrayList<>();
                    for (Member member : list) {
                        foundIds.add(member.getId());
                    }

                    for (final String id : ids) {
                        if (!foundIds.contains(id)) {
                            updateUserLocale(id, new Callbacks.FormCallback() {
                                @Override
                                public void handleMember(Member member) {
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
    public void updateUserLocale(String memberId, Callbacks.FormCallback callback) {
        // The memberId must pass Member.isMemberId. A stored member is returned as it is, and
        // anything else goes to the network.
        AssertUtils.assertTrue("Must pass in valid memberId", Member.isMemberId(memberId), 1);
        Member member = daoSession.getMemberDao().c(memberId);
        if (member == null) {
            fetchMember(memberId, callback);
        } else {
            if (callback != null) {
                callback.handleMember(member);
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
                    member.setInvited(hasActiveMember(roles));
                    // The member and role writes are queued with null callbacks. The caller's
                    // callback below does not wait for either write.
                    int memberOpId = asyncSession.a(member).k();
                    pendingCallbacks.put(memberOpId, null);
                    int roleOpId = asyncSession.b(RoleToMember.class, roles).k();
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

                                org.greenrobot.eventbus.c.a().d(new GlobalEvent.MemberAdded(member));
                            }
                        });
                    } else {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.MemberAdded(member));
                    }

                    if (callback != null) {
                        callback.handleMember(member);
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
            AssertUtils.fail("Team should not be null", 1);
        }
    }

    private User findUser(String userId) {
        return daoSession.getUserDao().c(userId);
    }

    public void getUser(final String userId, final Callbacks.ShiftCallback callback) {
        User user =  findUser(userId);
        if (user == null) {
            // The current user is built locally and stored instead of being fetched. The callback
            // runs after that write completes.
            if (TextUtils.equals(userId, User.getCurrentUserId())) {
                final User etUser = User.createCurrentUser(this);
                int fkid = asyncSession.a(etUser).k();
                pendingCallbacks.put(fkid, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                        callback.handleUser(etUser);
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
            org.greenrobot.a.e.g<User> builder = daoSession.getUserDao().i().a(UserDao.Properties.userId.a(userIds), new i[0]);
            final int token = asyncSession.a(builder.a()).k();
            pendingCallbacks.put(token, new DbWriteCallback() {
                @Override
                public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                    final HashMap<String, User> userMap = new HashMap<>();
                    final List<User> list = (List<User>) operation.d();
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

    private void getMembersByIds(final Collection<String> ids, final Callbacks.ItemsCallback callback) {
        org.greenrobot.a.e.g<Member> builder = daoSession.getMemberDao().i().a(MemberDao.Properties.serverId.a(ids), new i[0]);
        final int fkid = asyncSession.a(builder.a()).k();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                final HashMap<String, Member> members = new HashMap<>();
                List<Member> list = (List<Member>) operation.d();
                // Missing ids are resolved through getMemberMap, and the results are merged into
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

                    getMemberMap(needsFetching, new Callbacks.FormListCallback() {
                        @Override
                        public void handleMembers(List<Member> list) {
                            for (Member member : list) {
                                members.put(member.getId(), member);
                            }

                            callback.handleMemberMap(members);
                        }
                    });
                } else {
                    callback.handleMemberMap(members);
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
                int fkid = asyncSession.b(User.class, list).k();
                pendingCallbacks.put(fkid, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                        // UsersAdded is posted before the callback runs. fetchUser uses the
                        // reverse order.
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.UsersAdded(list));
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
        requestUser(team.getTenantId(), userId, new RetrofitCallbackWithTicketFailure<GetUser.JsonResponse>() {

            @Override
            public void success(GetUser.JsonResponse userResponse) {
                handleResponse(userResponse);
            }

            public void handleResponse(GetUser.JsonResponse userResponse) {
                final User user = User.fromResponse(userResponse.user);
                int fkid = asyncSession.a(user).k();
                pendingCallbacks.put(fkid, new DbWriteCallback() {
                    @Override
                    public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                        // The callback gets the user only after it is stored, and then UserAdded
                        // is posted.
                        callback.handleUser(user);
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.UserAdded(user));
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
    public void searchUsers(String searchTerm, int skip, int take, final NetworkCallbacks.ListOrFlagCallback callback) {
        // Offline calls fail at once through onFailure and send no request.
        if (!isNetworkAvailable()) {
            if (callback != null) {
                callback.onFailure();
            }
        } else {
            final Team team = getCurrentTeam();
            requestUserSearch(team.getTenantId(), searchTerm, skip, take, new RetrofitCallbackWithTicketFailure<SearchUsers.JsonResponse>() {
                @Override
                public void success(SearchUsers.JsonResponse jsonResponse) {
                    handleResponse(jsonResponse);
                }

                // Search results are handed straight to the callback and not stored. Here the
                // callback is used without a null check, unlike the failure paths.
                public void handleResponse(SearchUsers.JsonResponse jsonResponse) {
                    List<User> users = User.fromResponses(jsonResponse.usersInfo);
                    callback.handleUsers(users);
                }

                @Override
                public void failure(Call<SearchUsers.JsonResponse> call, NetworkError error) {
                    Bundle bundle = new Bundle();
                    bundle.putString("teamIdKey", team.getId());
                    handleNetworkError(error, bundle);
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
            });
        }
    }

    private List<Role> loadRoles(List<String> roleIds) {
        // This runs synchronously on the calling thread, unlike the queued queries.
        return daoSession.getRoleDao().i().a(RoleDao.Properties.serverId.a(roleIds), new i[0]).a().c();
    }

    @Override
    public HashMap<String, List<Tag>> getTagsByMember(List<Member> members) {
        HashMap<String, List<Tag>> tagMap = new HashMap<>();

        // The map is keyed by member id. A null or empty input gives an empty map, never null.
        if (members != null && !members.isEmpty()) {
            for (Member m : members) {
                List<Tag> tagList = registerForNotifications(m.getId());
                tagMap.put(m.getId(), tagList);
            }
        }

        return tagMap;
    }

    @Override
    public List<Tag> registerForNotifications(String memberId) {
        // This runs a joined query synchronously on the calling thread. With no matching rows it
        // returns an empty list, not null.
        TagToMemberDao access = daoSession.getTagToMemberDao();
        List<Tag> visibleTags = new ArrayList<>();
        org.greenrobot.a.e.g<TagToMember> builder = access.i().a(TagToMemberDao.Properties.memberId.a(memberId), new i[0]);
        builder.a(TagToMemberDao.Properties.tagId, Tag.class).a(TagDao.Properties.name.b(""), TagDao.Properties.name.a(), TagDao.Properties.state.a("Active"));
        List<TagToMember> tagList = builder.a().c();
        if (tagList != null && !tagList.isEmpty()) {
            for (TagToMember tagToMember : tagList) {
                visibleTags.add(tagToMember.getTag());
            }
        }

        return visibleTags;
    }

    @Override
    public void getShiftById(final String shiftId, final Callbacks.PayloadCallback callback) {
        Logger.logInfo("ShiftrService", "****** GET SHIFT BY ID *******");
        int fkid = asyncSession.a(Shift.class, shiftId).k();
        pendingCallbacks.put(fkid, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(org.greenrobot.a.a.b operation) {
                Shift shift = (Shift) operation.d();
                // A shift that is not stored is fetched from the network. If the fetch reports
                // onEmpty, the callback is never called.
                if (shift == null) {
                    fetchShift(shiftId, new NetworkCallbacks.ShiftFetchCallback() {

                        @Override
                        public void handleShift(Shift shift) {
                            callback.handleShift(shift);
                        }

                        @Override
                        public void onEmpty() {

                        }
                    });
                } else {
                    callback.handleShift(shift);
                }
            }
        });
    }

    /**
     * A local callback that receives stored shifts together with their tag links and breaks.
     */
    private interface ShiftDataCallback {
        void onDataLoaded(List<Shift> localShifts, List<TagToShift> tagToShifts, List<ShiftBreak> shiftBreaks);
    }

    /**
     * Lets bound clients reach this service instance through the DataService interface.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }
}
