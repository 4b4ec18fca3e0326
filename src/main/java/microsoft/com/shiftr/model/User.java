package microsoft.com.shiftr.model;

import android.content.Context;
import android.text.TextUtils;

import com.microsoft.ols.o365auth.olsauth_android.enums.AccountType;
import com.microsoft.ols.o365auth.olsauth_android.interfaces.AuthAccount;
import com.microsoft.ols.shared.contactpicker.model.ContactItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;

import org.greenrobot.greendao.DaoException;

/**
 * A user account, stored through UserDao for every user the app meets. The signed-in users are
 * also the sign-in library's accounts: they carry mUpn, mAccountType and the region serving them.
 * It also serves as a contact picker item, identified by its id.
 */
public class User implements AuthAccount, ContactItem {

    /**
     * The user id the server gives its own system messages.
     */
    private static final String SYSTEM_USER_ID = "00000000-0000-0000-0000-000000000000";

    public String id;
    public String mUpn;
    public AccountType mAccountType;
    public String upnKey;
    public String locale;
    public String authMechanism;

    private String tenantId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String primaryEmail;
    private String pictureUrl;
    private String serviceUrl;
    private String regionId;
    /**
     * Only set for users found by a search, who may belong to no team of the current user.
     */
    private List<String> teamNames;

    private transient DaoSession daoSession;
    private transient UserDao userDao;

    public User() {
    }

    public User(String id, String tenantId, String displayName, String firstName, String lastName, String primaryEmail, String pictureUrl,
                String locale, String authMechanism) {
        this.id = id;
        this.tenantId = tenantId;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.primaryEmail = primaryEmail;
        this.pictureUrl = pictureUrl;
        this.locale = locale;
        this.authMechanism = authMechanism;
    }

    public void setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        this.userDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    public String getUserId() {
        return id;
    }

    public void setUserId(String id) {
        this.id = id;
    }

    @Override
    public String getUpn() {
        return mUpn;
    }

    /**
     * The account's teams are kept in the session under this id.
     */
    public String getAccountId() {
        return mUpn;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    public String getEmail() {
        return primaryEmail;
    }

    public void setEmail(String primaryEmail) {
        this.primaryEmail = primaryEmail;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public List<String> getTeamNames() {
        return teamNames;
    }

    /**
     * The member of this user in the current team, or null when the user is not on that team or
     * was never stored.
     */
    public Member getMember() {
        Member member = null;
        if (daoSession != null) {
            String teamId = SessionManager.getInstance().getTeamId();
            for (Member candidate : daoSession.getMemberDao().queryByUserId(id)) {
                if (TextUtils.equals(candidate.getTeamId(), teamId)) {
                    member = candidate;
                }
            }
        }
        return member;
    }

    /**
     * Writes the user to its table. Entity must be attached to a DAO context.
     */
    public void save() {
        if (userDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        userDao.save(this);
    }

    /**
     * Reloads the user from its table. Entity must be attached to a DAO context.
     */
    public void refresh() {
        if (userDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        userDao.refresh(this);
    }

    /**
     * Takes the names of the user's member. Returns true when one of them changed.
     */
    public boolean updateFromMember(Member member) {
        boolean changed = !TextUtils.equals(displayName, member.getDisplayName())
                || !TextUtils.equals(firstName, member.getFirstName())
                || !TextUtils.equals(lastName, member.getLastName());
        displayName = member.getDisplayName();
        firstName = member.getFirstName();
        lastName = member.getLastName();
        return changed;
    }

    public String getFullName(Context context) {
        return DateHelper.formatFullName(firstName, lastName, context);
    }

    /**
     * The display name, or the full name for a user without one.
     */
    @Override
    public String getName(Context context) {
        return !TextUtils.isEmpty(displayName) ? displayName : getFullName(context);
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
     * A null condition never matches. A non-String condition also never matches, and it logs a
     * failure.
     */
    @Override
    public boolean matches(Object condition) {
        boolean result = false;
        if (condition != null) {
            if (!(condition instanceof String)) {
                Logger.fail("Search condition for User should be String", 1);
            } else if (TextUtils.isEmpty(this.displayName)) {
                result = DateHelper.matchesAllWords((String) condition, firstName + " " + lastName);
            } else {
                result = DateHelper.matchesAllWords((String) condition, displayName);
            }
        }
        return result;
    }

    @Override
    public String getContactId() {
        return this.id;
    }

    /**
     * The display name, which lists of users are joined from.
     */
    @Override
    public String toString() {
        return this.getDisplayName();
    }

    /**
     * Equal to another User with the same id.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof User && TextUtils.equals(this.id, ((User) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public static List<User> fromResponses(List<UserResponse> responses) {
        List<User> users = new ArrayList<>();
        if (responses != null) {
            for (UserResponse response : responses) {
                users.add(fromResponse(response));
            }
        }
        return users;
    }

    public static User fromResponse(UserResponse response) {
        User user = new User();
        updateFromResponse(user, response, null, null);
        return user;
    }

    /**
     * Takes the server's copy of the user into the given user, which keeps the given account upn
     * and key.
     */
    public static void updateFromResponse(User user, UserResponse response, String upn, String upnKey) {
        user.id = response.userId;
        user.tenantId = response.tenantId;
        user.displayName = response.displayName;
        user.firstName = response.firstName;
        user.lastName = response.lastName;
        user.primaryEmail = response.primaryEmail;
        user.pictureUrl = response.pictureUrl;
        user.locale = response.locale;
        user.authMechanism = response.authMechanism;
        user.teamNames = response.teamNames;
        user.mUpn = upn;
        user.upnKey = upnKey;
    }

    /**
     * One row per user that has a member, linking the user to that member's team.
     */
    public static List<UserToTeam> createUserToTeams(List<User> users) {
        List<UserToTeam> userToTeams = new ArrayList<>();
        for (User user : users) {
            Member member = user.getMember();
            if (member != null) {
                userToTeams.add(new UserToTeam(UserToTeam.joinIds(member.getTeamId(), user.getUserId()), member.getTeamId(), user.getUserId(), null));
            }
        }
        return userToTeams;
    }

    /**
     * The members of the users on the current team; users without one are left out.
     */
    public static List<Member> toMembers(List<User> users) {
        List<Member> members = new ArrayList<>();
        for (User user : users) {
            Member member = user.getMember();
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    public static List<String> getUserIds(List<User> users) {
        List<String> userIds = new ArrayList<>();
        for (User user : users) {
            userIds.add(user.getUserId());
        }
        return userIds;
    }

    /**
     * Orders users by the name shown for them, ignoring case.
     */
    public static Comparator<User> getComparator(final Context context) {
        return new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(lhs.getName(context)), String.valueOf(rhs.getName(context)));
            }
        };
    }

    /**
     * The signed-in user's account.
     */
    public static User getCurrent(Context context) {
        return SessionManager.getInstance().getCurrentUser();
    }

    /**
     * A copy of the signed-in user to store with the other users.
     */
    public static User createCurrentUser(Context context) {
        User current = getCurrent(context);
        User user = new User(current.id, current.tenantId, current.displayName, current.firstName, current.lastName, current.primaryEmail,
                current.pictureUrl, current.locale, current.authMechanism);
        user.mUpn = current.mUpn;
        user.mAccountType = current.mAccountType;
        return user;
    }

    public static String getCurrentUserId() {
        return SessionManager.getInstance().getCurrentUserId();
    }

    /**
     * The user id of a member that has no user yet: none.
     */
    public static String getDefaultUserId() {
        return "";
    }

    public static String getSystemUserId() {
        return SYSTEM_USER_ID;
    }

    public static AccountType getDefaultAccountType() {
        return AccountType.OrgID;
    }
}
