package ols.microsoft.com.shiftr.service;
import android.content.Context;
import android.os.Binder;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import ols.microsoft.com.shiftr.callback.BucketCallback;
import ols.microsoft.com.shiftr.callback.BucketListCallback;
import ols.microsoft.com.shiftr.callback.GroupListCallback;
import ols.microsoft.com.shiftr.callback.ItemListCallback;
import ols.microsoft.com.shiftr.callback.KeyListCallback;
import ols.microsoft.com.shiftr.callback.PayloadCallback;
import ols.microsoft.com.shiftr.callback.PayloadListCallback;
import ols.microsoft.com.shiftr.callback.RequestCallback;
import ols.microsoft.com.shiftr.callback.RequestListCallback;
import ols.microsoft.com.shiftr.callback.ShiftListCallback;
import ols.microsoft.com.shiftr.callback.SingleCallback;
import ols.microsoft.com.shiftr.callback.service.ConversationCallback;
import ols.microsoft.com.shiftr.callback.service.ServicePayloadCallback;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.task.ShiftRequestBucketTask;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationDao;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.ConversationToUserDao;
import microsoft.com.shiftr.model.DaoSession;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.MemberDao;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.MessageDao;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.NoteDao;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftBreak;
import microsoft.com.shiftr.model.ShiftDao;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.ShiftRequestDao;
import microsoft.com.shiftr.model.ShiftRequestToMember;
import microsoft.com.shiftr.model.ShiftRequestToMemberDao;
import microsoft.com.shiftr.model.TagToShift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.TimeOffReason;
import microsoft.com.shiftr.model.TimeOffReasonDao;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.RetrofitCallbackWithTicketFailure;
import ols.microsoft.com.shiftr.network.commands.GetShift;

import org.greenrobot.greendao.async.AsyncOperation;
import org.greenrobot.greendao.async.AsyncOperationListener;
import org.greenrobot.greendao.async.AsyncSession;
import org.greenrobot.greendao.query.QueryBuilder;

import retrofit2.Call;

/**
 * Data service that runs the shift, conversation, request and message queries
 * and passes their results to callbacks.
 */
public class ShiftrDataService extends NetworkService implements DataService, AsyncOperationListener {

    private static final String TAG = null;

    private static final Date defaultDate = null;

    /**
     * Receives the shifts, tags and breaks produced by saving a shift response.
     */
    private interface ShiftDataCallback {
        void onDataLoaded(List<Shift> shifts, List<TagToShift> tagToShifts, List<ShiftBreak> shiftBreaks);
    }

    /**
     * Gives bound clients direct access to this service instance.
     */
    public class LocalBinder extends Binder{
        public DataService getService() {
            return ShiftrDataService.this;
        }
    }

    private DaoSession daoSession;
    private AsyncSession asyncSession;

    /**
     * Each async query stores its result handler here under the sequence number of its operation.
     */
    private HashMap<Integer, DbWriteCallback> pendingCallbacks = new HashMap<>();



    // Shift

    protected void fetchShiftById(String shiftId, final ServicePayloadCallback callback) {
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
    public void queryShiftsFiltered(boolean onlyWorking, boolean includeMine, boolean removeOverlaps, PayloadListCallback callback) {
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
            builder.where(ShiftDao.Properties.MemberId.eq(session.getUserId()));
        }
        if (!includeMine) {
            // all others
            builder.where(ShiftDao.Properties.MemberId.notEq(session.getUserId()));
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

                // getResult() returns the same list that was just sorted in place, so shifts2
                // keeps the comparator order; replacing absences below keeps that order, with each
                // absence's sub shifts placed where the absence was.
                List <Shift> shifts2 = (List <Shift>) operation.getResult();
                // A query limited to Working shifts has no absences, so replacing them is skipped.
                if (onlyWorking || !removeOverlaps) {
                    callback.onResult(shifts2);
                } else {
                    // absences are replaced by their sub shifts
                    List <Shift> subShiftList = new ArrayList <>();
                    for (int i = 0, shiftCount = shifts2.size(); i < shiftCount; ++i) {
                        Shift shift = shifts2.get(i);
                        if (android.text.TextUtils.equals(shift.getType(), "Absence")) {
                            subShiftList.addAll(shift.getSubShifts());
                        } else {
                            subShiftList.add(shift);
                        }
                    }
                    callback.onResult(subShiftList);
                }

            }
        });
    }


    @Override
    public void queryUpcomingShifts(String memberid, final boolean onlyWorking, final boolean removeOverlaps, final PayloadListCallback callback) {
        ShiftDao dao = daoSession.getShiftDao();
        QueryBuilder<Shift> builder = dao.queryBuilder()
                .where(ShiftDao.Properties.EndTime.gt(new Date()), ShiftDao.Properties.State.eq("Active"), ShiftDao.Properties.Type.notEq(""))
                .orderAsc(ShiftDao.Properties.StartTime);
        // An empty or null member id returns upcoming shifts for all members.
        if (!TextUtils.isEmpty(memberid)) {
            builder.where(ShiftDao.Properties.MemberId.eq(memberid));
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
                    callback.onResult(shifts);
                } else {
                    // absences are replaced by their sub shifts
                    List <Shift> subShiftList = new ArrayList <>();
                    for (int i = 0, shiftCount = shifts.size(); i < shiftCount; ++i) {
                        Shift shift = shifts.get(i);
                        if (android.text.TextUtils.equals(shift.getType(), "Absence")) {
                            subShiftList.addAll(shift.getSubShifts());
                        } else {
                            subShiftList.add(shift);
                        }
                    }
                    callback.onResult(subShiftList);
                }
            }
        });
    }
    
    
    
    @Override
    public void queryNotesBetween(Date start, Date end, final KeyListCallback callback) {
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
    public void queryShiftsForMemberSorted(final Shift shift,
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
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void queryShiftsOnDayForMembers(Date date,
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
                    callback.onResult((List<Shift>) operation.getResult());
                }
            }
        });
    }


    public void queryFirstShiftOnDate(final Date date, boolean onlyMine, final boolean workingShiftsOnly, final PayloadCallback callback) {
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
            builder.where(ShiftDao.Properties.MemberId.eq(session.getUserId()));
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
                callback.onResult(shifts != null && !shifts.isEmpty() ? shifts.get(0) : null);
            }
        });
    }

    @Override
    public void queryShiftRequests(final RequestListCallback callback) {
        Member member = getCurrentUserMember();
        // Without a current member the callback is never called; the assert only logs when all
        // data is already reported ready.
        if (member == null) {
            Logger.logAssert("Current member should only be null if team info data hasn't been fetched",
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
                new ShiftRequestBucketTask((Context) service, userId, showDone, new RequestListCallback() {
                    @Override
                    public void onResult(List<ShiftRequest> result) {
                        callback.onResult(result);
                    }
                }).execute((List<ShiftRequest>) operation.getResult());
            }
        });
    }

    @Override
    public List<ShiftRequestToMember> queryShiftRequestToMembers(String requestId) {
        ShiftRequestToMemberDao dao = daoSession.getShiftRequestToMemberDao();
        QueryBuilder<ShiftRequestToMember> builder = dao.queryBuilder()
                .where(ShiftRequestToMemberDao.Properties.ShiftRequestId.eq(requestId),
                        ShiftRequestToMemberDao.Properties.MemberId.notEq(getCurrentUserMember().getId()));
        // Only entries whose joined member is Active are returned, and the current user is always
        // excluded.
        builder.join(ShiftRequestToMemberDao.Properties.MemberId, Member.class)
                .where(MemberDao.Properties.State.eq("Active"));
        return builder.list();
    }
    
    @Override
    public void queryTimeOffReasons(final ItemListCallback callback) {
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
                callback.onResult(shiftRequestReasons);
            }
        });
    }

    @Override
    public void queryConversations(final ShiftListCallback callback) {

        ConversationDao dao = daoSession.getConversationDao();
        QueryBuilder<Conversation> builder = dao.queryBuilder();
        // Most recently updated conversations come first.
        builder.orderDesc(ConversationDao.Properties.LastUpdatedTime);

        int operation = asyncSession.queryList(builder.build()).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                List<Conversation> shiftConversations = (List<Conversation>) operation.getResult();
                callback.onResult(shiftConversations);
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
    public void queryConversation(final String conversationId, final SingleCallback callback) {
        loadConversationById(conversationId, new SingleCallback() {
            @Override
            public void onResult(Conversation conversation) {
                // A conversation is fetched from the network only when it has no stored row; if
                // that download fails the callback is never called.
                if (conversation == null) {
                    ShiftrDataService.this.fetchConversationById(conversationId, new ConversationCallback() {
                        @Override
                        public void onResult(Conversation fetchedConversation) {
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
                    ShiftrDataService.this.fetchConversationById(conversationId, new ConversationCallback() {
                        @Override
                        public void onResult(Conversation conversation) {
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
                    ShiftrDataService.this.fetchConversationById(conversationId, new ConversationCallback() {
                        @Override
                        public void onResult(Conversation conversation) {
                            ShiftrDataService.this.queryConversationToUsers(conversationId, userIds, new BucketListCallback() {
                                @Override
                                public void onResult(List<ConversationToUser> fetchedResult) {
                                    // After the download, a partial list is still passed on; only
                                    // a null result is logged and drops the callback.
                                    if (fetchedResult != null) {
                                        callback.onResult(fetchedResult);
                                    } else {
                                        Logger.logError("ConversationToUsers cannot be found for conversation:"
                                                + conversationId, 1);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            Logger.logError("Conversation could not be downloaded:" + conversationId, 1);
                        }
                    });
                }
            }
        });
    }


    @Override
    public void queryShiftRequestById(final String shiftRequestId, final RequestCallback callback) {
        int operation = asyncSession.load(ShiftRequest.class, shiftRequestId).getSequenceNumber();
        pendingCallbacks.put(operation, new DbWriteCallback() {
            @Override
            public void onAsyncOperationCompleted(AsyncOperation operation) {
                callback.onResult((ShiftRequest) operation.getResult());
            }
        });
    }

    @Override
    public void queryMessages(String conversationId, final GroupListCallback callback) {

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
                callback.onResult(shiftConversationMessages);
            }
        });
    }

}
