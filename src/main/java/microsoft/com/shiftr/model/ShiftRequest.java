/*
 * Holds one shift request (swap, handoff or time off) as a greenDAO entity, and turns its raw type
 * and state strings into display text, icons and colors. Instances come from server responses
 * through fromResponses and fromResponse, or from the DAO. A DaoSession must be attached before
 * the lazy relation getters or isUnreadBy are used. The relation getters load Shift, Member and
 * TimeOffReason rows by the stored id columns and cache them per key. The static label, text and
 * icon helpers read those relations and the state string, and the static sets group state names so
 * callers can test membership.
 */
package microsoft.com.shiftr.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.list.ListItem;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.sharedhelperutils.text.StringHelper;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.greendao.DaoException;

public class ShiftRequest implements ListItem {

    /**
     * Set only by attachDaoSession and excluded from serialization; every lazy relation getter
     * throws DaoException while it is null, and isUnreadBy reads it directly.
     */
    private transient DaoSession daoSession;

    /**
     * Derived from daoSession in attachDaoSession and cleared together with it.
     */
    private transient ShiftRequestDao shiftRequestDao;

    /**
     * Resolved shift plus the shiftId it was loaded for; getShift goes back to the DAO whenever
     * the cached key no longer matches shiftId. The other relation and cache pairs below follow
     * the same pattern.
     */
    private Shift shift;
    private transient String cachedShiftId;
    private Shift otherShift;
    private transient String cachedOtherShiftId;
    private Member senderMember;
    private transient String cachedSenderMemberId;
    private Member receiverMember;
    private transient String cachedReceiverMemberId;
    private Member managerMember;
    private transient String cachedManagerMemberId;
    private TimeOffReason timeOffReason;
    private transient String cachedTimeOffReasonId;

    /**
     * Stored by setLabel and handed back by getLabel unchanged.
     */
    private String label;

    private String subtitle;

    private String id;
    private String tenantId;
    /**
     * Raw request type; the static helpers match it against "Swap", "HandOff" and "TimeOff", and
     * getDisplayType against "Handoff".
     */
    private String type_;
    private Date startTime;
    private Date endTime;
    private String senderMessage;
    private String receiverMessage;
    private String managerMessage;
    /**
     * Raw server state name; the static sets below classify it, and the status helpers switch on
     * it.
     */
    private String state_;
    private Date creationTime;
    private Date lastModifiedTime;
    private Date receiverResponseTime;
    private String eTag;
    private Date otherStartTime;
    private Date otherEndTime;
    /**
     * Foreign keys read by the lazy relation getters; changing one makes the next getter call
     * reload its relation.
     */
    private String shiftId;
    private String otherShiftId;
    private String teamId;
    private String senderMemberId;
    private String receiverMemberId;
    private String managerMemberId;
    private String timeOffReasonId;

    /**
     * States still waiting on someone's action; getStatusColor paints them yellow.
     */
    public static final HashSet<String> pendingStates = new HashSet<>(Arrays.asList("WaitingOnReceiver", "WaitingOnManager"));
    /**
     * Every terminal state, with the same six members as resolvedStates.
     */
    public static final HashSet<String> closedStates = new HashSet<>(Arrays.asList("SenderDeclined", "ReceiverDeclined", "ManagerApproved", "ManagerDeclined", "AnotherApproved", "AutoDeclined"));
    public static final HashSet<String> managerApprovedStates = new HashSet<>(Collections.singletonList("ManagerApproved"));
    /**
     * Terminal states other than ManagerApproved, so together with managerApprovedStates they
     * cover closedStates exactly; getStatusColor paints these red.
     */
    public static final HashSet<String> cancelledStates = new HashSet<>(Arrays.asList("SenderDeclined", "ReceiverDeclined", "ManagerDeclined", "AnotherApproved", "AutoDeclined"));
    /**
     * States where the request has reached the manager, whether still waiting or already decided.
     */
    public static final HashSet<String> managerStates = new HashSet<>(Arrays.asList("ManagerApproved", "ManagerDeclined", "WaitingOnManager"));
    /**
     * A List, so contains here is a linear scan; it holds Unknown alongside the receiver-stage
     * states.
     */
    public static final List<String> receiverStates = new ArrayList<>(Arrays.asList("Unknown", "WaitingOnReceiver", "SenderDeclined", "ReceiverDeclined"));
    /**
     * getStatusIcon returns an icon only for states in this set and null for everything else.
     */
    public static final HashSet<String> resolvedStates = new HashSet<>(Arrays.asList("AnotherApproved", "ManagerApproved", "ManagerDeclined", "SenderDeclined", "ReceiverDeclined", "AutoDeclined"));
    public static final HashSet<String> waitingOnManagerStates = new HashSet<>(Collections.singletonList("WaitingOnManager"));
    public static final List<String> unknownStates = new ArrayList<>(Collections.singletonList("Unknown"));
    public static final HashSet<String> waitingOnReceiverStates = new HashSet<>(Collections.singletonList("WaitingOnReceiver"));
    /**
     * Declines made by the sender or receiver, not by a manager.
     */
    public static final HashSet<String> declinedStates = new HashSet<>(Arrays.asList("ReceiverDeclined", "SenderDeclined"));

    /**
     * Takes every persisted column in a fixed order; the relation objects and their cache keys
     * stay null, so each relation is loaded on its first getter call.
     */
    public ShiftRequest(String id, String tenantId, String type, Date startTime, Date endTime, String senderMessage, String receiverMessage, String managerMessage, String state, Date creationTime, Date lastModifiedTime, Date receiverResponseTime, String eTag, Date otherStartTime, Date otherEndTime, String shiftId, String otherShiftId, String teamId, String senderMemberId, String receiverMemberId, String managerMemberId, String timeOffReasonId) {
        this.id = id;
        this.tenantId = tenantId;
        this.type_ = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.senderMessage = senderMessage;
        this.receiverMessage = receiverMessage;
        this.managerMessage = managerMessage;
        this.state_ = state;
        this.creationTime = creationTime;
        this.lastModifiedTime = lastModifiedTime;
        this.receiverResponseTime = receiverResponseTime;
        this.eTag = eTag;
        this.otherStartTime = otherStartTime;
        this.otherEndTime = otherEndTime;
        this.shiftId = shiftId;
        this.otherShiftId = otherShiftId;
        this.teamId = teamId;
        this.senderMemberId = senderMemberId;
        this.receiverMemberId = receiverMemberId;
        this.managerMemberId = managerMemberId;
        this.timeOffReasonId = timeOffReasonId;
    }

    /**
     * Leaves every field null; the caller fills columns through the setters.
     */
    public ShiftRequest() {
    }

    /**
     * Must run before any relation getter; passing null detaches the entity and clears the DAO as
     * well.
     */
    public void attachDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        shiftRequestDao = daoSession != null ? daoSession.getShiftRequestDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getType() {
        return type_;
    }

    public void setType(String type_) {
        this.type_ = type_;
    }

    /**
     * Maps the type "Handoff" to the word "Offer" and returns any other type unchanged.
     */
    public String getDisplayType() {
        if (StringHelper.areEqual(type_, "Handoff")) {
            return "Offer";
        } else {
            return type_;
        }
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getSenderMessage() {
        return senderMessage;
    }

    public void setSenderMessage(String senderMessage) {
        this.senderMessage = senderMessage;
    }

    public String getReceiverMessage() {
        return receiverMessage;
    }

    public void setReceiverMessage(String receiverMessage) {
        this.receiverMessage = receiverMessage;
    }

    public String getManagerMessage() {
        return managerMessage;
    }

    public void setManagerMessage(String managerMessage) {
        this.managerMessage = managerMessage;
    }

    public String getState() {
        return state_;
    }

    public void setState(String state_) {
        this.state_ = state_;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public Date getReceiverResponseTime() {
        return receiverResponseTime;
    }

    public void setReceiverResponseTime(Date receiverResponseTime) {
        this.receiverResponseTime = receiverResponseTime;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public Date getOtherStartTime() {
        return otherStartTime;
    }

    public void setOtherStartTime(Date otherStartTime) {
        this.otherStartTime = otherStartTime;
    }

    public Date getOtherEndTime() {
        return otherEndTime;
    }

    public void setOtherEndTime(Date otherEndTime) {
        this.otherEndTime = otherEndTime;
    }

    public String getShiftId() {
        return shiftId;
    }

    public void setShiftId(String shiftId) {
        this.shiftId = shiftId;
    }

    public String getOtherShiftId() {
        return otherShiftId;
    }

    public void setOtherShiftId(String otherShiftId) {
        this.otherShiftId = otherShiftId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getSenderMemberId() {
        return senderMemberId;
    }

    public void setSenderMemberId(String senderMemberId) {
        this.senderMemberId = senderMemberId;
    }

    public String getReceiverMemberId() {
        return receiverMemberId;
    }

    public void setReceiverMemberId(String receiverMemberId) {
        this.receiverMemberId = receiverMemberId;
    }

    public String getManagerMemberId() {
        return managerMemberId;
    }

    public void setManagerMemberId(String managerMemberId) {
        this.managerMemberId = managerMemberId;
    }

    public String getTimeOffReasonId() {
        return timeOffReasonId;
    }

    public void setTimeOffReasonId(String timeOffReasonId) {
        this.timeOffReasonId = timeOffReasonId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Ignores the Context and returns whatever setLabel stored, possibly null.
     */
    @Override
    public String getLabel(Context context) {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** To-one relationship, resolved on first access. */
    public Shift getShift() {
        // The key is read once, so the load and the cache update use the same value even if
        // shiftId is changed meanwhile.
        String __key = shiftId;
        // A null cache key means never loaded; otherwise a changed shiftId forces a reload.
        if (cachedShiftId == null || cachedShiftId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ShiftDao targetDao = daoSession.getShiftDao();
            // The database load runs outside the lock; only the assignment of object and key below
            // is synchronized, so the pair is always written together.
            Shift shiftNew = targetDao.load(__key);
            synchronized (this) {
                shift = shiftNew;
                cachedShiftId = __key;
            }
        }
        return shift;
    }

    /** Sets the to-one relationship and its key, as a shift fetched after the first access. */
    public void setShift(Shift shift) {
        // Writes object, key and cache key under one lock, so the next getShift finds matching
        // keys and skips the DAO. A null shift clears the key, and because the cache key is then
        // null too, the next getShift goes to the DAO again.
        synchronized (this) {
            this.shift = shift;
            shiftId = shift == null ? null : shift.getId();
            cachedShiftId = shiftId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Shift getOtherShift() {
        // Same load-and-cache scheme as getShift, keyed by otherShiftId, which fromResponse fills
        // only for swaps.
        String __key = otherShiftId;
        if (cachedOtherShiftId == null || cachedOtherShiftId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ShiftDao targetDao = daoSession.getShiftDao();
            Shift otherShiftNew = targetDao.load(__key);
            synchronized (this) {
                otherShift = otherShiftNew;
                cachedOtherShiftId = __key;
            }
        }
        return otherShift;
    }

    /** To-one relationship, resolved on first access. */
    public Member getSenderMember() {
        // Same load-and-cache scheme, keyed by senderMemberId and loaded from the Member DAO.
        String __key = senderMemberId;
        if (cachedSenderMemberId == null || cachedSenderMemberId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberDao targetDao = daoSession.getMemberDao();
            Member senderMemberNew = targetDao.load(__key);
            synchronized (this) {
                senderMember = senderMemberNew;
                cachedSenderMemberId = __key;
            }
        }
        return senderMember;
    }

    /** To-one relationship, resolved on first access. */
    public Member getReceiverMember() {
        // Same scheme, keyed by receiverMemberId; getStatusLabel and getMemberType depend on this
        // lookup.
        String __key = receiverMemberId;
        if (cachedReceiverMemberId == null || cachedReceiverMemberId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberDao targetDao = daoSession.getMemberDao();
            Member receiverMemberNew = targetDao.load(__key);
            synchronized (this) {
                receiverMember = receiverMemberNew;
                cachedReceiverMemberId = __key;
            }
        }
        return receiverMember;
    }

    /** To-one relationship, resolved on first access. */
    public Member getManagerMember() {
        // Same scheme, keyed by managerMemberId; the status text builders fall back to an empty
        // name when this returns null.
        String __key = managerMemberId;
        if (cachedManagerMemberId == null || cachedManagerMemberId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberDao targetDao = daoSession.getMemberDao();
            Member managerMemberNew = targetDao.load(__key);
            synchronized (this) {
                managerMember = managerMemberNew;
                cachedManagerMemberId = __key;
            }
        }
        return managerMember;
    }

    /** To-one relationship, resolved on first access. */
    public TimeOffReason getTimeOffReason() {
        // Same scheme, keyed by timeOffReasonId and loaded from the TimeOffReason DAO.
        String __key = timeOffReasonId;
        if (cachedTimeOffReasonId == null || cachedTimeOffReasonId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TimeOffReasonDao targetDao = daoSession.getTimeOffReasonDao();
            TimeOffReason timeOffReasonNew = targetDao.load(__key);
            synchronized (this) {
                timeOffReason = timeOffReasonNew;
                cachedTimeOffReasonId = __key;
            }
        }
        return timeOffReason;
    }

    /**
     * Retrieves the type icon for the item.
     */
    public static String getTypeIcon(ShiftRequest item, Context context) {
        String result;
        // A switch on a String throws NullPointerException when the type is null.
        switch (item.getType()) {
            case "Swap":
                result = context.getString(R.string.icon_swap);
                break;
            case "HandOff":
                result = context.getString(R.string.icon_handoff);
                break;
            case "TimeOff":
                // TimeOff takes its icon from the reason row, so this path needs an attached
                // session and a reason that exists.
                result = item.getTimeOffReason().getIconText(context);
                break;
            // Unrecognized types fall back to the airplane icon and are logged at level 2.
            default:
                result = context.getString(R.string.icon_airplane);
                Logger.log("Unexpected request type", 2);
                break;
        }

        return result;
    }

    /**
     * Same cases as getTypeIcon but resolves a string resource; unknown types fall back to the
     * time-off label and log the raw type.
     */
    public static String getTypeLabel(ShiftRequest item, Context context) {
        int resId;
        switch (item.getType()) {
            case "Swap":
                resId = R.string.shift_request_type_swap;
                break;
            // The HandOff type is shown with the offer label.
            case "HandOff":
                resId = R.string.shift_request_type_offer;
                break;
            case "TimeOff":
                resId = R.string.shift_request_type_time_off;
                break;
            default:
                resId = R.string.shift_request_type_time_off;
                Logger.log("Unexpected request type: " + item.getType(), 2);
                break;
        }

        return context.getString(resId);
    }

    /**
     * Labels as new whatever awaits the viewer's action. Example: state WaitingOnReceiver with
     * receiver id "m1" gives new for memberId "m1" and pending for memberId "m2"; WaitingOnManager
     * gives new only when isManager is true.
     */
    public static String getStatusLabel(ShiftRequest item, String memberId, boolean isManager, Context context) {
        int resId;
        String state = item.getState();
        // Because && and || short-circuit, the receiver relation is loaded only when the state is
        // WaitingOnReceiver and the manager test did not already match.
        if ((item.getState().equals("WaitingOnManager") && isManager)
                || (state.equals("WaitingOnReceiver") && item.getReceiverMember().getId().equals(memberId))) {
            resId = R.string.shift_request_list_status_new;
        } else {
            // Groups terminal states into cancelled, approved and declined; both waiting states
            // reach here only when the viewer is not the one being waited on.
            switch (state) {
                case "SenderDeclined":
                case "AutoDeclined":
                case "AnotherApproved":
                    resId = R.string.shift_request_list_status_cancelled;
                    break;
                case "ManagerApproved":
                    resId = R.string.shift_request_list_status_approved;
                    break;
                case "ManagerDeclined":
                case "ReceiverDeclined":
                    resId = R.string.shift_request_list_status_declined;
                    break;
                case "WaitingOnManager":
                case "WaitingOnReceiver":
                    resId = R.string.shift_request_list_status_pending;
                    break;
                default:
                    resId = R.string.shift_request_list_status_pending;
                    Logger.log("Unexpected state type: " + item.getState(), 2);
                    break;
            }
        }

        return context.getString(resId);
    }

    /**
     * Tests the receiver before the sender, so a member matching both is reported as receiver.
     * Otherwise a member whose getInvited is true counts as manager, and anyone else, or a null
     * member, stays "Unknown". Both comparisons load relations, so a session must be attached.
     */
    public String getMemberType(Member member) {
        String memberType = "Unknown";

        if (member != null) {
            if (member.equals(getReceiverMember())) {
                memberType = "ReceiverMemberType";
            } else if (member.equals(getSenderMember())) {
                memberType = "SenderMemberType";
            } else if (member.getInvited()) {
                memberType = "ManagerMemberType";
            }
        }

        return memberType;
    }

    /**
     * Takes a value produced by getMemberType and dispatches to the matching text builder.
     * "Unknown" or any other value gives an empty string, while a builder gives null for a state
     * it has no case for.
     */
    public static String getMemberTypeText(String memberType, ShiftRequest item, Context context) {
        String result;
        switch (memberType) {
            case "SenderMemberType":
                result = getSenderStatusText(item, context);
                break;
            case "ManagerMemberType":
                result = getManagerStatusText(item, context);
                break;
            case "ReceiverMemberType":
                result = getReceiverStatusText(item, context);
                break;
            default:
                result = "";
                Logger.log("Unexpected member type", 2);
        }

        return result;
    }

    /**
     * Builds the sender's sentence for the current state, filling in the receiver's or manager's
     * first name, which becomes empty when that relation is missing. A state with no case is
     * logged and yields null.
     */
    public static String getSenderStatusText(ShiftRequest request, Context context) {
        String statusText = null;
        String state = request.getState();
        String receiverName = (request.getReceiverMember() != null) ? request.getReceiverMember().getFirstName() : "";
        String managerName = (request.getManagerMember() != null) ? request.getManagerMember().getFirstName() : "";

        switch (state) {
            case "WaitingOnReceiver":
                statusText = context.getString(R.string.shift_request_status_detailed_sender_waiting_on_recipient, receiverName);
                break;

            case "ReceiverDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_sender_receiver_declined, receiverName);
                break;

            case "WaitingOnManager":
                // Takes no name argument; the same resource also serves the receiver view.
                statusText = context.getString(R.string.shift_request_status_detailed_sender_receiver_waiting_on_manager);
                break;

            case "ManagerApproved":
                statusText = context.getString(R.string.shift_request_status_detailed_sender_receiver_manager_approved, managerName);
                break;

            case "AutoDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_auto_declined);
                break;

            case "AnotherApproved":
                statusText = context.getString(R.string.shift_request_status_detailed_another_approved);
                break;

            case "SenderDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_sender_cancel);
                break;

            // The manager's name fills the declined message, so the sender learns who turned the
            // request down.
            case "ManagerDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_sender_manager_declined, managerName);
                break;

            default:
                Logger.log("No sender status string available for this state: " + state, 2);
                break;
        }

        return statusText;
    }

    /**
     * Retrieves the status text for the "Manager"  the item.
     */
    public static String getManagerStatusText(ShiftRequest item, Context context) {
        // Builds the manager's view of the state. WaitingOnReceiver and ReceiverDeclined have no
        // case here, so they are logged and yield null.
        String statusText = null;
        String state = item.getState();
        String senderName = item.getSenderMember().getFirstName();
        String managerName = (item.getManagerMember() != null) ? item.getManagerMember().getFirstName() : "";

        switch (state) {
            case "WaitingOnManager":
                statusText = context.getString(R.string.shift_request_status_detailed_manager_waiting_on_manager, senderName);
                break;

            case "ManagerDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_manager_denied, managerName);
                break;

            case "ManagerApproved":
                statusText = context.getString(R.string.shift_request_status_detailed_manager_accept, managerName);
                break;

            case "AnotherApproved":
                statusText = context.getString(R.string.shift_request_status_detailed_another_approved);
                break;

            case "AutoDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_auto_declined);
                break;

            // Reuses the receiver-view cancel string with the sender's first name.
            case "SenderDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_receiver_sender_cancel, senderName);
                break;

            default:
                Logger.log("No manager status string available for this state: " + state, 2);
                break;
        }

        return statusText;
    }

    /**
     * Retrieves the status text for the "Receiver"  the item.
     */
    public static String getReceiverStatusText(ShiftRequest item, Context context) {
        // Builds the receiver's view; there is a case for each of the eight named non-Unknown
        // states, so only Unknown or unexpected values are logged and yield null.
        String statusText = null;
        String state = item.getState();
        String senderName = item.getSenderMember().getFirstName();
        String managerName = (item.getManagerMember() != null) ? item.getManagerMember().getFirstName() : "";

        switch (state) {
            case "WaitingOnReceiver":
                statusText = context.getString(R.string.shift_request_status_detailed_receiver_waiting_on_receiver, senderName);
                break;

            case "ReceiverDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_receiver_declined, senderName);
                break;

            case "WaitingOnManager":
                statusText = context.getString(R.string.shift_request_status_detailed_sender_receiver_waiting_on_manager);
                break;

            // This resource takes no name, unlike the manager-declined text in the sender view.
            case "ManagerDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_reciever_manager_declined);
                break;

            case "ManagerApproved":
                statusText = context.getString(R.string.shift_request_status_detailed_sender_receiver_manager_approved, managerName);
                break;

            case "AnotherApproved":
                statusText = context.getString(R.string.shift_request_status_detailed_another_approved);
                break;

            case "AutoDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_auto_declined);
                break;

            case "SenderDeclined":
                statusText = context.getString(R.string.shift_request_status_detailed_receiver_sender_cancel, senderName);
                break;

            default:
                Logger.log("No receiver status string available for this state: " + state, 2);
                break;
        }

        return statusText;
    }

    /**
     * Pending, Unknown and unrecognized states skip the switch, so they return null.
     */
    public static String getStatusIcon(String state, Context context) {
        String statusIcon = null;

        // Not show any icon for requests with an Unknown state or any pending state.
        if (resolvedStates.contains(state)) {
            switch (state) {
                case "ManagerApproved":
                    statusIcon = context.getString(R.string.icon_checkmark);
                    break;

                case "ManagerDeclined":
                case "ReceiverDeclined":
                case "SenderDeclined":
                case "AnotherApproved":
                case "AutoDeclined":
                    statusIcon = context.getString(R.string.icon_cancel);
                    break;

                // Reached only if resolvedStates gains a state that has no case above.
                default:
                    statusIcon = context.getString(R.string.icon_checkmark);
                    Logger.log("Invalid request state for getting status string color: " + state, 2);
                    break;
            }

        }
        return statusIcon;
    }

    /**
     * Checks approved, then cancelled, then pending. Anything else, such as "Unknown" or null,
     * gets the secondary grey; HashSet.contains(null) simply returns false.
     */
    public static int getStatusColor(String state, Context context) {
        int colorResource;

        if (managerApprovedStates.contains(state)) {
            colorResource = R.color.status_dark_green;
        } else if (cancelledStates.contains(state)) {
            colorResource = R.color.status_dark_red;
        } else if (pendingStates.contains(state)) {
            colorResource = R.color.status_dark_yellow;
        } else {
            colorResource = R.color.secondary_grey_text;
        }

        // ContextCompat resolves the color resource into a color int for the given context.
        return ContextCompat.getColor(context, colorResource);
    }

    /**
     * Always reports not the same, whatever obj is.
     */
    @Override
    public boolean isSameAs(Object obj) {
        return false;
    }

    /**
     * The server id doubles as the list item key.
     */
    @Override
    public String getKey() {
        return id;
    }

    /**
     * Identity is the id alone; two requests with null ids are equal, because TextUtils.equals
     * treats two nulls as equal.
     */
    @Override
    public boolean equals(Object aThat) {
        if (aThat instanceof ShiftRequest) {
            ShiftRequest that = (ShiftRequest) aThat;
            return TextUtils.equals(this.id, that.id);
        }

        return false;
    }

    /**
     * Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Returns a boolean value representing whether the current ShiftRequest should be marked as unread.
     *
     * @param memberId the id of the member to check
     * @return true if the item should be marked as "unread"
     */
    public boolean isUnreadBy(String memberId) {
        // Unread means there is no read row for this member, the row has no read time, or
        // DateHelper.isAfterMinusOneSecond returns true for lastModifiedTime against that read
        // time.
        boolean isUnread;
        Date lastReadTime;
        // Builds the key with ShiftRequestToMember.combineKey, so it finds the row that
        // fromMemberRead created for this request and member.
        ShiftRequestToMember shiftRequestToMember = daoSession.getShiftRequestToMemberDao().load(
                ShiftRequestToMember.combineKey(id, memberId));

        if (shiftRequestToMember != null) {
            lastReadTime = shiftRequestToMember.getLastReadTime();
        } else {
            lastReadTime = null;
        }

        // A null read time short-circuits the date check, so DateHelper never receives a null read
        // time.
        if (lastReadTime == null || DateHelper.isAfterMinusOneSecond(lastModifiedTime, lastReadTime)) {
            isUnread = true;
        } else {
            isUnread = false;
        }

        return isUnread;
    }

    /* static ---------------------------------------------------------------------------------*/

    /**
     * Creates a list of ShiftRequest objects from an array of ShiftRequestResponse objects.
     */
    public static List<ShiftRequest> fromResponses(List<ShiftRequestResponse> responses) {
        // A null input gives an empty list rather than null; responses map one-to-one, in order.
        List<ShiftRequest> result = new ArrayList<>();

        if (responses != null) {
            for (ShiftRequestResponse response : responses) {
                result.add(ShiftRequest.fromResponse(response));
            }
        }

        return result;
    }

    /**
     * Creates a ShiftRequest from a ShiftRequestResponse object.
     */
    public static ShiftRequest fromResponse(ShiftRequestResponse response) {
        ShiftRequest result;

        // A present otherShiftInfo marks the request as a swap; only then are the other shift's
        // start, end and id copied, and otherwise those three columns are null.
        boolean isSwap = response.otherShiftInfo != null;

        // Type and state come from the response's getters rather than raw fields, then go into the
        // constructor in column order.
        result = new ShiftRequest(
                response.id,
                response.tenantId,
                response.getShiftRequestType(),
                response.startTime,
                response.endTime,
                response.senderMessage,
                response.receiverMessage,
                response.managerMessage,
                response.getShiftRequestState(),
                response.creationTime,
                response.lastModifiedTime,
                response.receiverResponseTime,
                response.eTag,
                isSwap ? response.otherShiftInfo.startTime : null,
                isSwap ? response.otherShiftInfo.endTime : null,
                response.shiftId,
                isSwap ? response.otherShiftInfo.shiftId : null,
                response.teamId,
                response.senderMemberId,
                response.receiverMemberId,
                response.managerMemberId,
                response.timeOffReasonId);

        return result;
    }
}
