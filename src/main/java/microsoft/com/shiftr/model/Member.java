/*
 * Holds one team member as stored locally and serves it to a contact picker through the
 * ContactItem methods: name, initials, search matching and id. fromResponse and fromResponses
 * convert server responses into entities. Once setDaoSession has attached a session, getTeam,
 * getUser and getResolvedUser load the related Team and User on demand and cache them in fields.
 * getUser and getResolvedUser share one cache, and getResolvedPictureUrl builds on
 * getResolvedUser.
 */
package microsoft.com.shiftr.model;

import android.content.Context;
import android.text.TextUtils;

import com.microsoft.ols.shared.contactpicker.model.ContactItem;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.model.response.MemberResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.sharedhelperutils.logging.Logger;

import org.greenrobot.greendao.DaoException;

public class Member implements ContactItem {

    private String id;
    private String tenantId;
    private String firstName;
    private String lastName;
    private String pictureUrl;
    private String phoneNumber;
    private String email;
    private String memberState;
    private String teamId;
    private String userId;
    private String displayName;
    private String eTag;
    private Integer index;
    private Boolean invited;

    private transient MemberDao memberDao;
    private transient DaoSession daoSession;

    /**
     * cachedTeamId and cachedUserKey hold the key each cached relation was loaded for. A null
     * means nothing is cached yet, so the next access loads.
     */
    private transient String cachedTeamId;
    private Team team;
    private transient String cachedUserKey;
    private User user;

    public Member() {
    }

    public Member(String id, String tenantId, String displayName, String firstName, String lastName, String pictureUrl, String phoneNumber,
                  String email, String memberState, String eTag, Integer index, Boolean invited, String teamId, String userId) {
        this.id = id;
        this.tenantId = tenantId;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.pictureUrl = pictureUrl;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.memberState = memberState;
        this.eTag = eTag;
        this.index = index;
        this.invited = invited;
        this.teamId = teamId;
        this.userId = userId;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.memberDao = this.daoSession != null ? this.daoSession.getMemberDao() : null;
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMemberState() {
        return memberState;
    }

    public void setMemberState(String memberState) {
        this.memberState = memberState;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public String getTeamId() {
        return this.teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public Integer getIndex() {
        return this.index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Boolean getInvited() {
        return this.invited;
    }

    public void setInvited(Boolean invited) {
        this.invited = invited;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Converts in list order. A null list throws NullPointerException from the loop.
     */
    public static List<Member> fromResponses(List<MemberResponse> members) {
        List<Member> convertedMembers = new ArrayList<>();
        for (MemberResponse publicMemberResponse : members) {
            convertedMembers.add(Member.fromResponse(publicMemberResponse));
        }
        return convertedMembers;
    }

    /**
     * invited is always set to false here, whatever the response holds, and memberState comes
     * through the response's getMemberState.
     */
    public static Member fromResponse(MemberResponse memberResponse) {
        return new Member(memberResponse.id, memberResponse.tenantId, memberResponse.displayName, memberResponse.firstName, memberResponse
                .lastName,
                memberResponse.pictureUrl, memberResponse.phoneNumber, memberResponse.email, memberResponse.getMemberState(),
                memberResponse.eTag, memberResponse.index, false, memberResponse.teamId, memberResponse.userId);
    }


    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * When full names are shown, both names go into the full_name string resource even if one is
     * empty. The fallback uses email only when both names are empty, and returns null if email is
     * null too.
     */
    @Override
    public String getName(Context context) {
        // Falls back to first name, then last name, then e-mail when full names are not shown
        return DateHelper.shouldShowFullName(context) ? context.getString(R.string.full_name, firstName, lastName)
                : !TextUtils.isEmpty(firstName) ? firstName : !TextUtils.isEmpty(lastName) ? lastName : email;
    }

    public String getFullName(Context context) {
        return DateHelper.formatFullName(firstName, lastName, context);
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getInitials() {
        return DateHelper.initials(this.firstName, this.lastName);
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public String getDescription(Context context) {
        return null;
    }

    /**
     * A null condition returns false quietly. A non-String condition is reported through
     * Logger.fail and also returns false. A display name, when set, takes precedence over the
     * first and last names.
     */
    @Override
    public boolean matches(Object condition) {
        boolean result = false;
        if (condition != null) {
            if (!(condition instanceof String)) {
                Logger.fail("Search condition for Member should be String", 1);
            } else {
                // Without a display name, match against first and last name
                if (TextUtils.isEmpty(this.displayName)) {
                    result = DateHelper.matchesAllWords((String) condition, firstName + " " + lastName);
                } else {
                    result = DateHelper.matchesAllWords((String) condition, displayName);
                }
            }
        }
        return result;
    }

    @Override
    public String getContactId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.getFirstName();
    }

    /**
     * Equal to another Member or to a String with the same id, so a list of members can be
     * searched with a bare id. Two members whose ids are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (o instanceof Member && TextUtils.equals(this.id, ((Member) o).id)) {
                result = true;
            } else if (o instanceof String && TextUtils.equals(this.id, ((String) o))) {
                result = true;
            }
        }
        return result;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Compares the raw state string exactly, so any other casing does not count as invited.
     */
    public boolean isInvitedStatus() {
        return TextUtils.equals(getMemberState(), "Invited");
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Team getTeam() {
        String __key = this.teamId;
        // The cache check compares references, not contents. A teamId set to an equal but distinct
        // String causes one more load. A null teamId is never remembered as loaded, so each call
        // queries again.
        if (cachedTeamId == null || cachedTeamId != __key) {
            if (daoSession == null) {
                // Thrown when setDaoSession was never called or was given null, as for a member
                // fresh from fromResponse, since only an attached session can reach the DAO.
                throw new DaoException("Entity is detached from DAO context");
            }
            TeamDao targetDao = daoSession.getTeamDao();
            Team teamNew = targetDao.load(__key);
            // The load runs outside the lock; only the two field writes are synchronized, so team
            // and its key change together.
            synchronized (this) {
                team = teamNew;
                cachedTeamId = __key;
            }
        }
        return team;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public User getUser() {
        String __key = this.userId;
        // Reloads whenever the cached key is not this userId, which includes a key left by
        // getResolvedUser. Example: with userId null, getResolvedUser caches the user for the
        // default id; a later getUser finds that key differs, loads with null, and replaces both
        // the cached user and the key.
        if (cachedUserKey == null || cachedUserKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
                cachedUserKey = __key;
            }
        }
        return user;
    }

    /**
     * Resolves the user by {@link #getUserIdOrDefault()}; shares its cache with {@link #getUser()}.
     */
    public User getResolvedUser() {
        // An empty or null userId resolves to User.getDefaultUserId(), so this looks up the
        // default user instead of the member's own empty id.
        String __key = getUserIdOrDefault();
        if (cachedUserKey == null || cachedUserKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
                cachedUserKey = __key;
            }
        }
        return user;
    }

    /**
     * Picture URL of the resolved user, falling back to this member's own picture URL.
     */
    public String getResolvedPictureUrl() {
        // Calls getResolvedUser, so it throws DaoException on a detached member even when
        // pictureUrl is set. Example: an empty user picture and a member picture p give p.
        String resolvedPictureUrl = pictureUrl;
        User resolvedUser = getResolvedUser();
        if (resolvedUser != null && !TextUtils.isEmpty(resolvedUser.getPictureUrl())) {
            resolvedPictureUrl = resolvedUser.getPictureUrl();
        }
        return resolvedPictureUrl;
    }

    /**
     * Falls back to the default user id when no user id is set.
     */
    public String getUserIdOrDefault() {
        return TextUtils.isEmpty(this.userId) ? User.getDefaultUserId() : this.userId;
    }

    /**
     * Checks only for the MBER_ prefix on a non-empty id; Message2.fromResponse applies it to
     * creator ids.
     */
    public static boolean isMemberId(String id) {
        return !TextUtils.isEmpty(id) && id.startsWith("MBER_"); //$NON-NLS-1$
    }
}
