/*
 * A join row between a role and a member, built from the role ids listed on each MemberResponse.
 * fromMemberResponses flattens the rows of all members into one list. getMember loads the linked
 * Member through the DaoSession set by attach and caches it.
 */
package microsoft.com.shiftr.model;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.network.model.response.MemberResponse;

import org.greenrobot.greendao.DaoException;

public class RoleToMember {
    private transient DaoSession session;

    private String id;

    private String roleId;

    private String memberId;
    private Member member;

    private transient String memberId__resolvedKey;

    private transient RoleToMemberDao myDao;

    public RoleToMember() {
    }

    public RoleToMember(String id, String roleId, String memberId) {
        this.id = id;
        this.roleId = roleId;
        this.memberId = memberId;
    }

    /**
     * A null session detaches the row by clearing the DAO, and getMember then throws DaoException.
     */
    public void attach(DaoSession daoSession) {
        this.session = daoSession;
        myDao = daoSession != null ? daoSession.getRoleToMemberDao() : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public Member getMember() {
        String __key = this.memberId;
        // A new load happens when no key has been resolved yet or when memberId is not the same
        // key object as the one last resolved. Otherwise the cached member is returned, which may
        // be null if the load found nothing.
        if (memberId__resolvedKey == null || memberId__resolvedKey != __key) {
            final DaoSession daoSession = this.session;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MemberDao targetDao = daoSession.getMemberDao();
            Member memberNew = targetDao.load(__key);
            // The member and its resolved key are set together under the lock, so they stay
            // paired.
            synchronized (this) {
                member = memberNew;
                memberId__resolvedKey = __key;
            }
        }
        return member;
    }

    public static List<RoleToMember> fromMemberResponses(List<MemberResponse> memberResponses) {
        List<RoleToMember> roleToMembers = new ArrayList<>();
        // A null list throws NullPointerException, and a member with no role ids adds nothing.
        for (MemberResponse memberResponse : memberResponses) {
            roleToMembers.addAll(RoleToMember.fromMemberResponse(memberResponse));
        }
        return roleToMembers;
    }

    public static List<RoleToMember> fromMemberResponse(MemberResponse memberResponse) {
        List<RoleToMember> roleToMembers = new ArrayList<>();
        // This makes one row per role id: a member "m1" with role ids ["r1","r2"] gives rows
        // "r1m1" and "r2m1", each with memberId "m1".
        if (memberResponse.roleIds != null) {
            for (String roleId : memberResponse.roleIds) {
                RoleToMember roleToMember = new RoleToMember(
                        RoleToMember.joinKeys(memberResponse.id, roleId),
                        roleId,
                        memberResponse.id
                );
                roleToMembers.add(roleToMember);
            }
        }
        return roleToMembers;
    }

    // Composite field helpers
    public static String joinKeys(String memberId, String roleId) {
        // The role id comes first despite the parameter order, so joinKeys("m1", "r1") returns
        // "r1m1", with no separator added.
        return roleId + memberId;
    }
}
