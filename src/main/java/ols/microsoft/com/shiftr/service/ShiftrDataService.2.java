package ols.microsoft.com.shiftr.service;
import android.os.Binder;
import android.text.TextUtils;

import com.google.gson.n;
import com.helpshift.support.u;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Role;
import microsoft.com.shiftr.model.RoleToMember;
import microsoft.com.shiftr.model.RoleToMemberDao;
import microsoft.com.shiftr.model.SharedFile;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import microsoft.com.shiftr.model.Tag;
import microsoft.com.shiftr.model.TagToMember;
import microsoft.com.shiftr.model.TagToMemberDao;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.TagToShiftDao;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.model.notification.BaseShiftRequestNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteRoleNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteShiftNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteShiftsNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteTagNotification;
import ols.microsoft.com.shiftr.network.model.notification.DeleteTeamNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewInviteNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewMemberNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewRoleNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewShiftNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewShiftsNotification;
import ols.microsoft.com.shiftr.network.model.notification.NewTagNotification;
import ols.microsoft.com.shiftr.network.model.notification.SchedulePublishedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffManagerAcceptedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffManagerDeclinedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffReceiverAcceptedNotification;
import ols.microsoft.com.shiftr.network.model.notification.SwapHandoffReceiverDeclineNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateRoleNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTagNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTeamNotification;
import ols.microsoft.com.shiftr.network.model.notification.UpdateTeamSettingNotification;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftResponse;
import ols.microsoft.com.shiftr.network.model.response.TagResponse;

import org.greenrobot.a.a.b;
import org.greenrobot.a.e.g;

/**
 * Applies incoming notifications to the local database. Each handler parses its payload with gson,
 * queues writes through asyncSession and records every returned request id in pendingCallbacks.
 * The callback stored under the last id of a chain is what posts the GlobalEvent.
 */
public class ShiftrDataService extends NetworkService implements DataService, org.greenrobot.a.a.d {

    private static final String TAG = null;
    private static final Date defaultDate = null;

    /**
     * Keyed by the request id returned for each queued operation. A null value registers the id
     * with no follow-up. A second put for the same id replaces the first.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();

    private DaoSession daoSession;
    private org.greenrobot.a.a.e asyncSession;

    /**
     * Hands binding clients this service through the DataService interface.
     */
    public class LocalBinder extends Binder {
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }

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
            u.b("ShiftrService", "Deleting current member");
            handleFailedSync(true);
            return;
        }

        // Both link lists are collected before any request below is queued.
        List<RoleToMember> roleMembers = getRoleMembers(memberId);
        List<TagToMember> tagMembers = getTagMembers(memberId);

        int requestId = asyncSession.a(member).k();
        pendingCallbacks.put(requestId, null);

        requestId = asyncSession.d(RoleToMember.class, roleMembers).k();
        pendingCallbacks.put(requestId, null);

        requestId = asyncSession.d(TagToMember.class, tagMembers).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.MemberDeleted(member));
                    }
                });
    }

    private void deleteMemberById(String id) {
        Member member = daoSession.getMemberDao()
                .c(id);
        deleteMember(member);
    }

    /**
     * Stores the role, then re-checks the invited flag of each member holding it. If a member's
     * flag differs from the role's admin flag, all of that member's role links are loaded. The
     * flag is then set to hasActiveMember of those links, and the member is written only if that
     * result changed. Example: invited=false and admin=true loads the roles. A true result saves
     * invited=true and posts MemberUpdated; a false result writes nothing.
     */
    private void onRoleUpdated(n data) {

        UpdateRoleNotification message = gson.a(data, UpdateRoleNotification.class);

        final Role role = Role.fromResponse(message.role);

        // Read once here so every nested callback compares against the same value.
        final boolean adminFlag = role.getAdmin();

        // update the role
        int requestId = asyncSession.a(role).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.RoleUpdated(role));
                    }
                });

        // get the role members
        final RoleToMemberDao roleToMemberDao = daoSession.getRoleToMemberDao();

        final g<RoleToMember> queryToRoleMember = roleToMemberDao.i()
                .a(RoleToMemberDao.Properties.RoleId.a(role.getId()));

        requestId = asyncSession.a(queryToRoleMember.a()).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        // Unchecked cast: the query above must stay a RoleToMember query for this
                        // list to hold the right type.
                        List<RoleToMember> rmtm = (List<RoleToMember>) operation.d();

                        for (final RoleToMember roleToMember : rmtm) {
                            // get all roles for the member associated with the updated role
                            final Member member = roleToMember.getMember();
                            boolean memberFlag = member.getInvited();
                            if (memberFlag != adminFlag) {

                                g<RoleToMember> q = roleToMemberDao.i()
                                        .a(RoleToMemberDao.Properties.MemberId.a(member.getId()));

                                // check to see if any of these roles have the new flag
                                int requestId = asyncSession.a(q.a()).k();
                                pendingCallbacks.put(requestId,
                                        new DbWriteCallback() {
                                            @Override
                                            public void execute(b operation) {
                                                List<RoleToMember> rtm = (List<RoleToMember>) operation.d();
                                                boolean hasActive = hasActiveMember(rtm);
                                                // An unchanged flag produces neither a write nor a
                                                // MemberUpdated event.
                                                if (memberFlag != hasActive) {
                                                    // if the status has changed on the member, update them
                                                    member.setInvited(hasActive);
                                                    int requestId = asyncSession.a(member).k();
                                                    pendingCallbacks.put(requestId,
                                                            new DbWriteCallback() {
                                                                @Override
                                                                public void execute(b operation) {
                                                                    org.greenrobot.eventbus.c.a().d(new GlobalEvent.MemberUpdated(member));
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

    private void onRoleDeleted(n data) {

        DeleteRoleNotification message = gson.a(data, DeleteRoleNotification.class);

        Role role = Role.fromResponse(message.role);
        deleteRole(role);
    }

    /**
     * Marks the role "Deleted" and writes it with the same call used for added and updated roles.
     * Role-to-member links are left as they are. RoleDeleted is posted from the write's callback.
     */
    private void deleteRole(final Role role) {
        role.setState("Deleted");

        int requestId = asyncSession.a(role).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.RoleDeleted(role));
                    }
                });
    }

    /**
     * An unknown id does nothing.
     */
    private void deleteRoleById(String id) {
        Role role = daoSession.getRoleDao().c(id);

        if (role != null) {
            role.setState("Deleted");
            deleteRole(role);
        }
    }

    /**
     * For the current team, the notification is merged over the stored team. Any other team is
     * built from the notification alone.
     */
    private void onTeamUpdated(n data) {
        UpdateTeamNotification message = gson.a(data, UpdateTeamNotification.class);

        Team t = Team.fromResponse(message.team);

        // for the current team, merge the update into the stored team
        if (TextUtils.equals(session.getTeamId(), t.getId())) {
            Team currentTeam = getCurrentTeam();
            t = Team.fromResponse(currentTeam, message.team);
        }

        int requestId = asyncSession.a(t).k();

        // t is reassigned above, so this final copy is what the anonymous callback captures.
        final Team updatedTeam = t;

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.TeamUpdated(updatedTeam));
                    }
                });
    }

    private void onTeamDeleted(n data) {
        // This team has been deleted, so delete the data locally as well
        DeleteTeamNotification message = gson.a(data, DeleteTeamNotification.class);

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

            int requestId = asyncSession.a(Team.class, teamId).k();
            pendingCallbacks.put(requestId,
                    new DbWriteCallback() {
                        @Override
                        public void execute(b operation) {
                            final Team team = (Team) operation.d();
                            if (team != null) {
                                int requestId = asyncSession.c(team).k();
                                pendingCallbacks.put(requestId,
                                        new DbWriteCallback() {
                                            @Override
                                            public void execute(b operation) {
                                                org.greenrobot.eventbus.c.a().d(new GlobalEvent.TeamDeleted(teamId));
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
    private void onSwapManagerAccepted(n data) {

        SwapHandoffManagerAcceptedNotification message = gson.a(data, SwapHandoffManagerAcceptedNotification.class);

        final List<ShiftRequest> shiftRequests = ShiftRequest.fromResponses(message.updatedShiftRequests);

        int requestId = asyncSession.b(ShiftRequest.class,
                shiftRequests).k();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftRequestsUpdated(shiftRequests));
                    }
                });
    }

    private void onSwapManagerDeclined(n data) {

        SwapHandoffManagerDeclinedNotification message = gson.a(data, SwapHandoffManagerDeclinedNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.shiftRequest);

        int requestId = asyncSession.a(shiftRequest).k();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    private void onSwapReceiverAccepted(n data) {

        SwapHandoffReceiverAcceptedNotification message = gson.a(data, SwapHandoffReceiverAcceptedNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.shiftRequest);

        int requestId = asyncSession.a(shiftRequest).k();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    private void onSwapReceiverDeclined(n data) {
        SwapHandoffReceiverDeclineNotification message = gson.a(data, SwapHandoffReceiverDeclineNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.shiftRequest);

        int requestId = asyncSession.a(shiftRequest).k();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    /**
     * Added, updated and deleted tags all go through saveTagMembers. Only the event posted
     * afterwards differs.
     */
    private void onTagAdded(n data) {

        NewTagNotification message = gson.a(data, NewTagNotification.class);

        final Tag tag = Tag.fromResponse(message.tag);

        saveTagMembers(tag, message.tag,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.TagUpdated(tag));
                    }
                });
    }

    private void onTagUpdated(n data) {
        UpdateTagNotification message = gson.a(data, UpdateTagNotification.class);

        final Tag tag = Tag.fromResponse(message.tag);

        saveTagMembers(tag, message.tag,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.TagUpdated(tag));
                    }
                });
    }

    private void onTagDeleted(n data) {
        DeleteTagNotification message = gson.a(data, DeleteTagNotification.class);

        final Tag tag = Tag.fromResponse(message.tag);

        saveTagMembers(tag, message.tag,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.TagDeleted(tag));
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

        int requestId = asyncSession.a(tag).k();
        pendingCallbacks.put(requestId, null);

        final List<TagToMember> tagMembers = TagToMember.fromTagResponse(response);

        TagToMemberDao tagToMemberDao = daoSession.getTagToMemberDao();

        final g<TagToMember> queryToMembers = tagToMemberDao.i()
                .a(TagToMemberDao.Properties.TagId.a(tag.getId()));

        requestId = asyncSession.a(queryToMembers.a()).k();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        final List<TagToMember> existingMembers = (List<TagToMember>) operation.d();

                        boolean allNew = existingMembers == null || existingMembers.isEmpty();

                        if (tagMembers != null && !tagMembers.isEmpty()) {
                            if (allNew) {
                                int requestId = asyncSession.b(TagToMember.class,
                                        tagMembers).k();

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
                                    int requestId = asyncSession.d(TagToMember.class,
                                            delete).k();

                                    pendingCallbacks.put(requestId, null);

                                    // Only the add request carries the callback; the delete before
                                    // it is registered with null.
                                    requestId = asyncSession.b(TagToMember.class, add).k();

                                    pendingCallbacks.put(requestId, callback);
                                } else if (!delete.isEmpty()) {
                                    int requestId = asyncSession.d(TagToMember.class,
                                            delete).k();

                                    pendingCallbacks.put(requestId, callback);
                                } else if (!add.isEmpty()) {
                                    int requestId = asyncSession.b(TagToMember.class,
                                            add).k();

                                    pendingCallbacks.put(requestId, callback);
                                } else {
                                    // Stored links already match the payload, so nothing is
                                    // written. The callback is invoked directly with the query
                                    // operation so the event is still posted.
                                    callback.execute(operation);
                                }
                            }
                        } else if (allNew) {
                            // No links in the payload and none stored, so there is nothing to
                            // write.
                            callback.execute(operation);
                        } else {
                            // The payload lists no members, so every link stored for this tag is
                            // removed.
                            int requestId = asyncSession.d(TagToMember.class,
                                    existingMembers).k();
                            pendingCallbacks.put(requestId, callback);
                        }
                    }
                });
    }

    /**
     * The request row goes first with no follow-up. ShiftRequestUpdated hangs on the member-link
     * batch.
     */
    private void onShiftRequestUpdated(n data) {
        BaseShiftRequestNotification message = gson.a(data, BaseShiftRequestNotification.class);

        final ShiftRequest shiftRequest = ShiftRequest.fromResponse(message.updatedShiftRequest);
        final List<ShiftRequestToMember> shiftRequestToMembers = ShiftRequestToMember.fromResponses(message.updatedShiftRequest);

        int requestId = asyncSession.a(shiftRequest).k();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.b(ShiftRequestToMember.class, shiftRequestToMembers).k();

        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftRequestUpdated(shiftRequest));
                    }
                });
    }

    /**
     * The invited flag is derived from the payload's role links before the member is queued.
     * MemberAdded is posted directly rather than from a write callback, so it does not wait for
     * the queued member and role writes. If the member names a user not stored yet, the event
     * waits for getUser instead.
     */
    private void onMemberAdded(n data) {
        NewMemberNotification message = gson.a(data, NewMemberNotification.class);

        final Member member = Member.fromResponse(message.member);

        List<RoleToMember> rtm = RoleToMember.fromMemberResponse(message.member);
        member.setInvited(hasActiveMember(rtm));

        int requestId = asyncSession.a(member).k();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.b(RoleToMember.class, rtm).k();
        pendingCallbacks.put(requestId, null);

        // load the member's user first if it is not stored yet
        String userId = member.getUserIdOrDefault();
        if (!TextUtils.isEmpty(userId)
                && findUser(userId) == null) {
            getUser(userId,
                    new Callbacks.ShiftCallback() {
                        @Override
                        public void onUser(User user) {

                            // A null user still leads to MemberAdded being posted.
                            if (user != null) {
                                user.refresh();
                            }

                            org.greenrobot.eventbus.c.a().d(new GlobalEvent.MemberAdded(member));
                        }
                    });
        } else {
            org.greenrobot.eventbus.c.a().d(new GlobalEvent.MemberAdded(member));
        }
    }

    private void onRoleAdded(n data) {

        NewRoleNotification message = gson.a(data, NewRoleNotification.class);

        final Role role = Role.fromResponse(message.role);

        int requestId = asyncSession.a(role).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.RoleAdded(role));
                    }
                });
    }

    /**
     * Reloads all data for the published schedule's time range, with no completion callback.
     */
    private void onSchedulePublished(n data) {
        SchedulePublishedNotification message = gson.a(data,
                SchedulePublishedNotification.class);

        fetchAllDataInRange(true, message.schedule.startTime, message.schedule.endTime, null);
    }

    /**
     * Notifications for unpublished shifts are dropped. The shift, its tag links and its breaks
     * are queued in that order. The event and the alarm cancel hang on the breaks request, the
     * last of the three.
     */
    private void onShiftAdded(n data) {

        NewShiftNotification message = gson.a(data, NewShiftNotification.class);

        if (!message.isShiftPublished) {
            return;
        }

        final Shift shift = Shift.fromResponse(message.shift, message.isShiftPublished);
        final List<ShiftBreak> shiftBreaks = ShiftBreak.breaksFromResponse(message.shift);
        final List<TagToShift> tagShifts = TagToShift.fromShiftResponse(message.shift);

        int requestId = asyncSession.a(shift).k();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.b(TagToShift.class, tagShifts).k();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.b(ShiftBreak.class, shiftBreaks).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftAdded(shift));
                        cancelNextShiftAlarm(shift);
                    }
                });
    }

    /**
     * Assigned and other published shifts are merged into one list, and either part may be null.
     * If both are absent or empty, nothing is saved and no event is posted.
     */
    private void onShiftsAdded(n data) {

        NewShiftsNotification message = gson.a(data, NewShiftsNotification.class);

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
    private void onTeamSettingUpdated(n data) {

        UpdateTeamSettingNotification message = gson.a(data, UpdateTeamSettingNotification.class);
        Team team = getCurrentTeam();

        if (team != null && TextUtils.equals(message.teamSetting.teamId, session.getTeamId())) {
            applyTeamSetting(team, message.teamSetting);
            saveTeam(team);
        }
    }

    /**
     * The session flag is set before the event is posted.
     */
    private void onInviteReceived(n data) {
        InviteResponse invite = gson.a(data, NewInviteNotification.class).invite;
        session.setHasInvites(true);
        org.greenrobot.eventbus.c.a().d(new GlobalEvent.InviteReceived(invite));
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

        int requestId = asyncSession.b(Shift.class, shifts).k();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.b(TagToShift.class, tagShifts).k();
        pendingCallbacks.put(requestId, null);
        requestId = asyncSession.b(ShiftBreak.class, shiftBreaks).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        if (callback != null) {
                            callback.onDataLoaded(shifts, tagShifts, shiftBreaks);
                        }
                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftsAdded(shifts));
                    }
                });
    }

    private void onShiftDeleted(n data) {
        DeleteShiftNotification message = gson.a(data, DeleteShiftNotification.class);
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

        int requestId = asyncSession.a(shift).k();
        pendingCallbacks.put(requestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        int requestId = asyncSession.d(TagToShift.class, tagShifts).k();

                        pendingCallbacks.put(requestId,
                                new DbWriteCallback() {
                                    @Override
                                    public void execute(b operation) {
                                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftDeleted(shift));
                                        cancelNextShiftAlarm(shift);
                                    }
                                });
                    }
                });
    }

    private void deleteShiftById(String id) {
        Shift shift = daoSession.getShiftDao().c(id);
        if (shift != null) {
            deleteShift(shift, daoSession.getTagToShiftDao().i()
                    .a(TagToShiftDao.Properties.ShiftId.a(id))
                    .c());
        }
    }

    /**
     * The loaded items are not used; both callback methods are empty.
     */
    private void refreshShifts() {
        refreshSharedFiles(new Callbacks.ItemsCallback() {
            @Override
            public void onItemsLoaded(List<SharedFile> items) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * The shifts are written as one published batch. Their tag links are looked up inside that
     * write's callback, so the lookup follows the write. The links are then removed, and
     * ShiftsDeleted and the next-shift notification follow.
     */
    private void onShiftsDeleted(n data) {

        DeleteShiftsNotification message = gson.a(data, DeleteShiftsNotification.class);
        final List<Shift> shifts = Shift.fromResponses(message.shifts, true);
        int setRequestId = asyncSession.b(Shift.class, shifts).k();
        pendingCallbacks.put(setRequestId,
                new DbWriteCallback() {
                    @Override
                    public void execute(b operation) {
                        List<TagToShift> tagShifts = getTagShifts(getShiftIds(shifts));
                        int requestId = asyncSession.d(TagToShift.class, tagShifts).k();

                        pendingCallbacks.put(requestId,
                                new DbWriteCallback() {
                                    @Override
                                    public void execute(b operation) {
                                        org.greenrobot.eventbus.c.a().d(new GlobalEvent.ShiftsDeleted(shifts));
                                        scheduleNextShiftNotification();
                                    }
                                });
                    }
                });
    }

    /**
     * Receives the shifts, tag links and breaks exactly as they were queued by saveShifts.
     */
    private interface ShiftDataCallback {
        void onDataLoaded(List<Shift> shifts, List<TagToShift> tagShifts, List<ShiftBreak> shiftBreaks);
    }
}
