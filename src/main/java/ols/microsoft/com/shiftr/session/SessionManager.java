package ols.microsoft.com.shiftr.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import microsoft.com.shiftr.model.User;
import ols.microsoft.com.sharedhelperutils.json.GsonProvider;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.commands.LocateUser;
import ols.microsoft.com.shiftr.network.model.response.FlightSettingsResponse;
import ols.microsoft.com.shiftr.network.model.response.UserLocationResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * The session kept in SharedPreferences: the signed in users and which one is current, the
 * current team and member, the teams of each user, settings, tokens and device registration.
 */
public class SessionManager {

    private static final String PREFERENCES_NAME = "session";

    private static final String KEY_BASE_URL = "baseUrl";
    private static final String KEY_USERS = "users";
    private static final String KEY_CURRENT_UPN = "currentUpn";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_REGION_ID = "regionId";
    private static final String KEY_PHONE_NUMBER = "phoneNumber";
    private static final String KEY_TEAM_ID = "teamId";
    private static final String KEY_MEMBER_ID = "memberId";
    private static final String KEY_LOGIN_TEAMS = "loginTeams_";
    private static final String KEY_FLIGHT_SETTINGS = "flightSettings_";
    private static final String KEY_HAS_INVITES = "hasInvites";
    private static final String KEY_REFERRER = "referrer";
    private static final String KEY_HAS_SYNCED_FILES = "hasSyncedFiles";
    private static final String KEY_TIME_ZONE_OFFSET = "timeZoneOffset";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_TOKEN_EXPIRY = "tokenExpiry";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_REGISTRATION_ID = "registrationId";
    private static final String KEY_FAILOVER_REGISTRATION_ID = "failoverRegistrationId";
    private static final String KEY_GCM_REGISTRATION_ID = "gcmRegistrationId";
    private static final String KEY_ON_SHIFT = "onShift";
    private static final String KEY_LOGGING_ENABLED = "loggingEnabled";
    private static final String KEY_ANALYTICS_ENABLED = "analyticsEnabled";
    private static final String KEY_USER_DATA_SHARING_ALLOWED = "userDataSharingAllowed";

    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson;
    private List<User> users;

    public static void initialize(Context context) {
        instance = new SessionManager(context.getApplicationContext());
    }

    public static SessionManager getInstance() {
        return instance;
    }

    private SessionManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.gson = GsonProvider.getGson();
        refreshProfile();
    }

    /**
     * Reloads the signed in users from the stored preferences.
     */
    public void refreshProfile() {
        users = gson.fromJson(preferences.getString(KEY_USERS, "[]"), new TypeToken<List<User>>() { }.getType());
    }

    private void saveUsers() {
        preferences.edit().putString(KEY_USERS, gson.toJson(users)).apply();
    }

    // Base url

    /**
     * The saved base url, or else the default_base_url resource.
     */
    public String getBaseUrl() {
        return preferences.getString(KEY_BASE_URL, context.getString(R.string.default_base_url));
    }

    public void setBaseUrl(String baseUrl) {
        preferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    // Users

    public List<User> getAllUsers() {
        return new ArrayList<>(users);
    }

    public List<String> getUpns() {
        List<String> upns = new ArrayList<>();
        for (User user : users) {
            upns.add(user.mUpn);
        }
        return upns;
    }

    public User getUserByUpn(String upn) {
        for (User user : users) {
            if (user.mUpn != null && user.mUpn.equalsIgnoreCase(upn)) {
                return user;
            }
        }
        return null;
    }

    public List<User> getUsersByIdentityProvider(String identityProviderType) {
        List<User> matches = new ArrayList<>();
        for (User user : users) {
            if (TextUtils.equals(String.valueOf(user.mAccountType), identityProviderType)) {
                matches.add(user);
            }
        }
        return matches;
    }

    public String getCurrentUpn() {
        return preferences.getString(KEY_CURRENT_UPN, null);
    }

    public void setCurrentUpn(String upn) {
        preferences.edit().putString(KEY_CURRENT_UPN, upn).apply();
    }

    /**
     * The stored user of the current upn, whether or not its login has completed.
     */
    public User getCurrentUser() {
        return getUserByUpn(getCurrentUpn());
    }

    /**
     * The id of the current user, known once its login has completed.
     */
    public String getCurrentUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public boolean isCurrentUser(String userId) {
        return !TextUtils.isEmpty(userId) && TextUtils.equals(userId, getCurrentUserId());
    }

    /**
     * True when there is a current user whose login has completed.
     */
    public boolean isLoggedIn() {
        return getCurrentUser() != null && !TextUtils.isEmpty(getCurrentUserId());
    }

    /**
     * Makes or updates the stored user that the location names, with its tenant and region.
     * Returns null when the location names no user.
     */
    public User createUserFromLocation(LocateUser.JsonResponse location) {
        if (location == null || TextUtils.isEmpty(location.upn)) {
            return null;
        }

        User user = getUserByUpn(location.upn);
        if (user == null) {
            user = new User();
            user.mUpn = location.upn;
            user.mAccountType = User.getDefaultAccountType();
            users.add(user);
        }
        user.setTenantId(location.tenantId);
        if (location.region != null) {
            user.setRegionId(location.region.id);
            user.setServiceUrl(location.region.serviceUrl);
        }
        saveUsers();
        return user;
    }

    /**
     * Updates the current user from the service's copy and keeps its id as the current user id.
     */
    public void saveUser(UserResponse userResponse) {
        User user = getCurrentUser();
        if (user == null || userResponse == null) {
            return;
        }
        User.updateFromResponse(user, userResponse, user.mUpn, user.upnKey);
        saveUsers();
        setUserId(userResponse.userId);
    }

    /**
     * Keeps the region of a user found by phone number.
     */
    public void saveUserLocation(UserLocationResponse userLocation) {
        if (userLocation.region != null) {
            setRegionId(userLocation.region.id);
        }
    }

    public void setRegionId(String regionId) {
        preferences.edit().putString(KEY_REGION_ID, regionId).apply();
    }

    public void setPhoneNumber(String phoneNumber) {
        preferences.edit().putString(KEY_PHONE_NUMBER, phoneNumber).apply();
    }

    // Teams

    public String getTeamId() {
        return preferences.getString(KEY_TEAM_ID, null);
    }

    public void setTeamId(String teamId) {
        preferences.edit().putString(KEY_TEAM_ID, teamId).apply();
    }

    /**
     * Makes the team current and adds it to the teams of the user with the given upn.
     */
    public void setTeamId(String teamId, String upn) {
        addTeam(teamId, upn);
        setTeamId(teamId);
    }

    public void resetCurrentTeam() {
        preferences.edit().remove(KEY_TEAM_ID).remove(KEY_MEMBER_ID).apply();
    }

    public String getMemberId() {
        return preferences.getString(KEY_MEMBER_ID, null);
    }

    public void setMemberId(String memberId) {
        preferences.edit().putString(KEY_MEMBER_ID, memberId).apply();
    }

    /**
     * The ids of the current user's teams, or null when there is no current user.
     */
    public List<String> getLoginTeams() {
        String upn = getCurrentUpn();
        return TextUtils.isEmpty(upn) ? null : getTeams(upn);
    }

    private List<String> getTeams(String upn) {
        return gson.fromJson(preferences.getString(KEY_LOGIN_TEAMS + upn.toLowerCase(), "[]"), new TypeToken<List<String>>() { }.getType());
    }

    private void saveTeams(String upn, List<String> teamIds) {
        preferences.edit().putString(KEY_LOGIN_TEAMS + upn.toLowerCase(), gson.toJson(teamIds)).apply();
    }

    public void addTeam(String teamId, String upn) {
        if (TextUtils.isEmpty(teamId) || TextUtils.isEmpty(upn)) {
            return;
        }
        List<String> teamIds = getTeams(upn);
        if (!teamIds.contains(teamId)) {
            teamIds.add(teamId);
            saveTeams(upn, teamIds);
        }
    }

    /**
     * Removes the team from the current user's teams.
     */
    public void removeTeam(String teamId) {
        String upn = getCurrentUpn();
        if (!TextUtils.isEmpty(upn)) {
            List<String> teamIds = getTeams(upn);
            if (teamIds.remove(teamId)) {
                saveTeams(upn, teamIds);
            }
        }
    }

    public boolean hasInvitations() {
        return preferences.getBoolean(KEY_HAS_INVITES, false);
    }

    public void setHasInvites(boolean hasInvites) {
        preferences.edit().putBoolean(KEY_HAS_INVITES, hasInvites).apply();
    }

    /**
     * The invitation the app was installed from, "inv_" and its code, or empty once used.
     */
    public String getReferrer() {
        return preferences.getString(KEY_REFERRER, null);
    }

    public void setReferrer(String referrer) {
        preferences.edit().putString(KEY_REFERRER, referrer).apply();
    }

    public boolean hasSyncedFiles() {
        return preferences.getBoolean(KEY_HAS_SYNCED_FILES, false);
    }

    public void setHasSyncedFiles(boolean hasSyncedFiles) {
        preferences.edit().putBoolean(KEY_HAS_SYNCED_FILES, hasSyncedFiles).apply();
    }

    // Settings

    /**
     * The flight settings of the current team; all off when none were saved for it.
     */
    public FlightSettingsResponse getSettings() {
        FlightSettingsResponse settings = gson.fromJson(preferences.getString(KEY_FLIGHT_SETTINGS + getTeamId(), null), FlightSettingsResponse.class);
        return settings == null ? new FlightSettingsResponse() : settings;
    }

    public void saveFlightSettings(String teamId, FlightSettingsResponse flightSettings) {
        preferences.edit().putString(KEY_FLIGHT_SETTINGS + teamId, gson.toJson(flightSettings)).apply();
    }

    /**
     * The time zone offset in hours last stored: the team's, or the device's once the user has
     * acknowledged it. NaN when none was stored.
     */
    public float getTimeZoneOffset() {
        return preferences.getFloat(KEY_TIME_ZONE_OFFSET, Float.NaN);
    }

    public void setTimeZoneOffset(float offsetHours) {
        preferences.edit().putFloat(KEY_TIME_ZONE_OFFSET, offsetHours).apply();
    }

    /**
     * The device's time zone offset in hours at this moment.
     */
    public float getCurrentOffsetHours() {
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000f;
    }

    // Tokens

    /**
     * The blob token, which is appended to picture and file urls. With unexpiredOnly, an expired
     * token gives null.
     */
    public String getAccessToken(boolean unexpiredOnly) {
        if (unexpiredOnly) {
            Date expiry = getTokenExpiry();
            if (expiry != null && expiry.before(new Date())) {
                return null;
            }
        }
        return preferences.getString(KEY_ACCESS_TOKEN, null);
    }

    public Date getTokenExpiry() {
        long expiry = preferences.getLong(KEY_TOKEN_EXPIRY, -1);
        return expiry == -1 ? null : new Date(expiry);
    }

    public void setAccessToken(String token, Date expiry) {
        preferences.edit()
                .putString(KEY_ACCESS_TOKEN, token)
                .putLong(KEY_TOKEN_EXPIRY, expiry == null ? -1 : expiry.getTime())
                .apply();
    }

    // Device

    /**
     * This install's id, made on first use.
     */
    public String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public String getRegistrationId() {
        return preferences.getString(KEY_REGISTRATION_ID, null);
    }

    public void setRegistrationId(String registrationId) {
        preferences.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }

    public String getFailoverRegistrationId() {
        return preferences.getString(KEY_FAILOVER_REGISTRATION_ID, null);
    }

    public void setFailoverRegistrationId(String failoverRegistrationId) {
        preferences.edit().putString(KEY_FAILOVER_REGISTRATION_ID, failoverRegistrationId).apply();
    }

    public void setGcmRegistrationId(String gcmRegistrationId) {
        preferences.edit().putString(KEY_GCM_REGISTRATION_ID, gcmRegistrationId).apply();
    }

    // User choices

    public boolean isOnShift() {
        return preferences.getBoolean(KEY_ON_SHIFT, false);
    }

    public void setShiftWorking(boolean working) {
        preferences.edit().putBoolean(KEY_ON_SHIFT, working).apply();
    }

    public boolean isLoggingEnabled() {
        return preferences.getBoolean(KEY_LOGGING_ENABLED, false);
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        preferences.edit().putBoolean(KEY_LOGGING_ENABLED, loggingEnabled).apply();
    }

    public boolean isAnalyticsEnabled() {
        return preferences.getBoolean(KEY_ANALYTICS_ENABLED, true);
    }

    public boolean isUserDataSharingAllowed() {
        return preferences.getBoolean(KEY_USER_DATA_SHARING_ALLOWED, true);
    }

    // Clearing

    /**
     * Forgets the previous login's user id and token before a new login.
     */
    public void clearLoginState() {
        preferences.edit().remove(KEY_USER_ID).remove(KEY_ACCESS_TOKEN).remove(KEY_TOKEN_EXPIRY).apply();
    }

    /**
     * Forgets the team data of the current user; the user stays signed in.
     */
    public void clearLocalData() {
        SharedPreferences.Editor editor = preferences.edit()
                .remove(KEY_TEAM_ID)
                .remove(KEY_MEMBER_ID)
                .remove(KEY_HAS_INVITES)
                .remove(KEY_HAS_SYNCED_FILES);
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(KEY_FLIGHT_SETTINGS)) {
                editor.remove(key);
            }
        }
        editor.apply();
        String upn = getCurrentUpn();
        if (!TextUtils.isEmpty(upn)) {
            saveTeams(upn, new ArrayList<String>());
        }
    }

    /**
     * Forgets everything but this install's device id, so the base url is the default again.
     */
    public void clear() {
        String deviceId = getDeviceId();
        preferences.edit().clear().putString(KEY_DEVICE_ID, deviceId).apply();
        users = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "SessionManager " + preferences.getAll();
    }
}
