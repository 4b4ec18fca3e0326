/*
 * Records when one member last read one shift request, as a join row whose id is the request id
 * followed by the member id. fromResponses and fromResponse expand each request's memberReads into
 * one row per member, and ShiftRequest.isUnreadBy finds a row again through combineKey. The Member
 * and ShiftRequest relations load lazily through an attached DaoSession, and update writes changes
 * back through the DAO.
 */
package microsoft.com.shiftr.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.network.model.response.MemberReadResponse;
import ols.microsoft.com.shiftr.network.model.response.ShiftRequestResponse;

import org.greenrobot.greendao.DaoException;

public class ShiftRequestToMember {

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ShiftRequestToMemberDao shiftRequestToMemberDao;

    /**
     * Resolved relations and the keys they were loaded for; a getter reloads when its key column
     * no longer matches.
     */
    private Member member;
    private ShiftRequest shiftRequest;
    private transient String cachedMemberId;
    private transient String cachedShiftRequestId;

    private String id;
    private Date lastReadTime;
    private String shiftRequestId;
    private String memberId;

    public ShiftRequestToMember() {
    }

    /**
     * Relation caches stay empty until the first getter call.
     */
    public ShiftRequestToMember(String id, Date lastReadTime, String shiftRequestId, String memberId) {
        this.id = id;
        this.lastReadTime = lastReadTime;
        this.shiftRequestId = shiftRequestId;
        this.memberId = memberId;
    }

    /**
     * Must be called before getMember, getShiftRequest or update; passing null detaches the row.
     */
    public void attachDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        shiftRequestToMemberDao = daoSession != null ? daoSession.getShiftRequestToMemberDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(Date lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public String getShiftRequestId() {
        return shiftRequestId;
    }

    public void setShiftRequestId(String shiftRequestId) {
        this.shiftRequestId = shiftRequestId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /** To-one relationship, resolved on first access. */
    public Member getMember() {
        // Same lazy load-and-cache scheme as the relation getters in ShiftRequest, keyed by
        // memberId.
        String __key = memberId;
        if (cachedMemberId == null || cachedMemberId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberDao targetDao = daoSession.getMemberDao();
            Member memberNew = targetDao.load(__key);
            synchronized (this) {
                member = memberNew;
                cachedMemberId = __key;
            }
        }
        return member;
    }

    /**
     * Passes this entity to its DAO.
     * Entity must be attached to a DAO context.
     */
    public void update() {
        // Throws DaoException when the row was never attached or was detached with a null session.
        if (shiftRequestToMemberDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        shiftRequestToMemberDao.update(this);
    }

    @Override
    public String toString() {
        String result = "";

        // Checks the session first, so getMember cannot throw DaoException here; a missing session
        // or member gives an empty string plus a log line.
        if (daoSession != null) {
            Member member = getMember();

            if (member != null) {
                result = member.getFirstName();
            } else {
                Logger.log("Member is null for ShiftRequestToMember", 1);
            }
        } else {
            Logger.log("daoSession is null when calling ShiftRequestToMember.toString()", 1);
        }

        return result;
    }

    /* static ---------------------------------------------------------------------------------*/
    public static List<ShiftRequestToMember> fromResponses(List<ShiftRequestResponse> sourceShiftRequests) {
        List<ShiftRequestToMember> result = new ArrayList<>();

        // Flattens every request's reads into one list; requests without memberReads add nothing.
        for (ShiftRequestResponse shiftRequest : sourceShiftRequests) {
            result.addAll(fromResponse(shiftRequest));
        }

        return result;
    }

    public static List<ShiftRequestToMember> fromResponse(ShiftRequestResponse sourceShiftRequest) {
        List<ShiftRequestToMember> result = new ArrayList<>();

        if (sourceShiftRequest.memberReads != null) {
            for (MemberReadResponse memberRead : sourceShiftRequest.memberReads) {
                result.add(fromMemberRead(sourceShiftRequest.id, memberRead));
            }
        }

        return result;
    }

    /**
     * Id and foreign keys come from the same pair; for example, request "r1" and member "m2" give
     * id "r1m2".
     */
    public static ShiftRequestToMember fromMemberRead(String shiftRequestId, MemberReadResponse sourceMemberRead) {
        return new ShiftRequestToMember(
                        combineKey(shiftRequestId, sourceMemberRead.memberId),
                        sourceMemberRead.userLastReadTime,
                        shiftRequestId,
                        sourceMemberRead.memberId);
    }

    /**
     * Plain concatenation with no separator; ShiftRequest.isUnreadBy depends on this exact format
     * to load the row.
     */
    public static String combineKey(String shiftRequestId, String memberId) {
        return shiftRequestId + memberId;
    }

    /** To-one relationship, resolved on first access. */
    public ShiftRequest getShiftRequest() {
        // Same lazy scheme, keyed by shiftRequestId and loaded from the ShiftRequest DAO.
        String __key = shiftRequestId;
        if (cachedShiftRequestId == null || cachedShiftRequestId != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ShiftRequestDao targetDao = daoSession.getShiftRequestDao();
            ShiftRequest shiftRequestNew = targetDao.load(__key);
            synchronized (this) {
                shiftRequest = shiftRequestNew;
            	cachedShiftRequestId = __key;
            }
        }
        return shiftRequest;
    }
}
