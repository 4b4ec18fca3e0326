package server;

/*
 * Stands in for the app's server (which can't be had): its data, kept in memory, and the rules
 * that change it. Every answer is built from what is stored here and what the app sent, and every
 * change is also queued as a sync notification for the other users it concerns.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

/**
 * The data and rules of the server replacement. All entities are kept as JSON objects in the shape
 * the app reads; keys starting with "_" are the server's own and are never sent.
 */
final class Store {

    /** An answer other than success: an HTTP status and the error the app parses. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final String detailCode;
        final String target;

        ApiError(int status, String code, String message, String detailCode, String target) {
            super(message);
            this.status = status;
            this.code = code;
            this.detailCode = detailCode;
            this.target = target;
        }
    }

    /** Bytes served as they are: team files, profile pictures and message pictures. */
    static final class Blob {
        final String contentType;
        final byte[] bytes;

        Blob(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** The most notifications one sync call hands out. */
    private static final int SYNC_BATCH = 50;

    final String baseUrl;
    final Map<String, JsonObject> tenants = new LinkedHashMap<>();
    final Map<String, JsonObject> teams = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> members = new LinkedHashMap<>();
    final Map<String, JsonObject> roles = new LinkedHashMap<>();
    final Map<String, JsonObject> tags = new LinkedHashMap<>();
    final Map<String, JsonObject> timeOffReasons = new LinkedHashMap<>();
    final Map<String, JsonObject> shifts = new LinkedHashMap<>();
    final Map<String, JsonObject> notes = new LinkedHashMap<>();
    final Map<String, JsonObject> requests = new LinkedHashMap<>();
    final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    /** Conversation id to its messages, oldest first. */
    final Map<String, List<JsonObject>> messages = new HashMap<>();
    final Map<String, JsonObject> files = new LinkedHashMap<>();
    final Map<String, JsonObject> invites = new LinkedHashMap<>();
    /** Member id to that member's work preferences. */
    final Map<String, JsonObject> workPreferences = new HashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();
    JsonObject flightSettings = new JsonObject();
    /** The oldest X-MS-SHFT-API-VERSION served; an older client is answered ClientStale (0: all). */
    int minimumApiVersion;

    /** User id to the notifications queued for that user, as JSON strings. */
    private final Map<String, List<String>> syncQueues = new HashMap<>();
    /** PIN to the phone number it was sent to. */
    private final Map<String, String> pins = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private int nextTag = 1;

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // ---------------------------------------------------------------- helpers

    static String iso(Instant instant) {
        return instant == null ? null : ISO.format(instant);
    }

    /** Reads a date the app or the seed wrote; null or empty reads as null. */
    static Instant instant(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return java.time.OffsetDateTime.parse(text).toInstant();
        } catch (java.time.format.DateTimeParseException e) {
            throw badRequest("InvalidDate", "Not a date: " + text, null);
        }
    }

    private static Instant instant(JsonObject object, String key) {
        return instant(string(object, key));
    }

    static String now() {
        return iso(Instant.now().truncatedTo(ChronoUnit.MILLIS));
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    static boolean bool(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /** The boolean the object holds under the key, or null when it holds none. */
    static Boolean flag(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : null;
    }

    /** The array the object holds under the key (the stored one, so changes stay), or an empty one. */
    static JsonArray array(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static List<String> strings(JsonArray array) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonPrimitive()) {
                result.add(element.getAsString());
            }
        }
        return result;
    }

    private static JsonArray jsonStrings(Collection<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    String newId(String prefix) {
        String id;
        do {
            id = prefix + String.format(Locale.ROOT, "%06d", nextId++);
        } while (exists(id));
        return id;
    }

    private boolean exists(String id) {
        return teams.containsKey(id) || users.containsKey(id) || members.containsKey(id)
                || roles.containsKey(id) || tags.containsKey(id) || timeOffReasons.containsKey(id)
                || shifts.containsKey(id) || notes.containsKey(id) || requests.containsKey(id)
                || conversations.containsKey(id) || files.containsKey(id) || blobs.containsKey(id)
                || tenants.containsKey(id);
    }

    String newTag() {
        return "W/\"" + (nextTag++) + "\"";
    }

    /** A copy of a stored entity without the server's own keys, as it is sent. */
    static JsonObject out(JsonObject entity) {
        if (entity == null) {
            return null;
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : entity.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                copy.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return copy;
    }

    static JsonArray outAll(Collection<JsonObject> entities) {
        JsonArray array = new JsonArray();
        for (JsonObject entity : entities) {
            array.add(out(entity));
        }
        return array;
    }

    private static ApiError notFound(String detailCode, String what) {
        return new ApiError(404, "NotFound", what + " was not found.", detailCode, null);
    }

    private static ApiError badRequest(String detailCode, String message, String target) {
        return new ApiError(400, "BadRequest", message, detailCode, target);
    }

    private static ApiError forbidden(String message) {
        return new ApiError(403, "Forbidden", message, "Forbidden", null);
    }

    /** Blob ids are served at this address without a ticket. */
    String contentUrl(String blobId) {
        return baseUrl + "content/" + blobId;
    }

    /** The picture's content type, read from its first bytes. */
    static String pictureType(byte[] bytes) {
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        return "image/jpeg";
    }

    String addBlob(String contentType, byte[] bytes) {
        String id = newId("BLOB_");
        blobs.put(id, new Blob(contentType, bytes));
        return id;
    }

    // ---------------------------------------------------------------- lookups

    /** The account that a ticket ("Ticket <upn>") names. */
    synchronized JsonObject account(String authorization) {
        if (authorization == null || !authorization.startsWith("Ticket ")
                || authorization.substring(7).trim().isEmpty()) {
            throw new ApiError(401, "Unauthorized", "A ticket is required.", null, null);
        }
        String upn = authorization.substring(7).trim();
        for (JsonObject user : users.values()) {
            if (upn.equalsIgnoreCase(string(user, "upn")) || upn.equalsIgnoreCase(string(user, "primaryEmail"))) {
                return user;
            }
        }
        throw new ApiError(403, "UserNotLicensed", "No account was found for " + upn + ".", "UserNotLicensed", null);
    }

    private JsonObject team(String teamId) {
        JsonObject team = teams.get(teamId);
        if (team == null) {
            throw notFound("TeamNotFound", "The team");
        }
        return team;
    }

    /** The user's active member in the team, or null. */
    private JsonObject findMember(String userId, String teamId) {
        for (JsonObject member : members.values()) {
            if (teamId.equals(string(member, "teamId")) && userId.equals(string(member, "userId"))
                    && "Active".equals(string(member, "state"))) {
                return member;
            }
        }
        return null;
    }

    /** The user's member in the team; a team the user is not in reads as not found. */
    private JsonObject member(JsonObject user, String teamId) {
        team(teamId);
        JsonObject member = findMember(string(user, "id"), teamId);
        if (member == null) {
            throw notFound("TeamNotFound", "The team");
        }
        return member;
    }

    private boolean isManager(JsonObject member) {
        for (String roleId : strings(array(member, "roleIds"))) {
            JsonObject role = roles.get(roleId);
            if (role != null && bool(role, "isAdmin")) {
                return true;
            }
        }
        return false;
    }

    private JsonObject manager(JsonObject user, String teamId) {
        JsonObject member = member(user, teamId);
        if (!isManager(member)) {
            throw forbidden("Only a manager of the team can do this.");
        }
        return member;
    }

    private List<JsonObject> teamMembers(String teamId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject member : members.values()) {
            if (teamId.equals(string(member, "teamId"))) {
                result.add(member);
            }
        }
        return result;
    }

    /** The user ids of the team's active members. */
    private List<String> teamUserIds(String teamId) {
        List<String> result = new ArrayList<>();
        for (JsonObject member : teamMembers(teamId)) {
            if ("Active".equals(string(member, "state")) && string(member, "userId") != null) {
                result.add(string(member, "userId"));
            }
        }
        return result;
    }

    private List<String> managerUserIds(String teamId) {
        List<String> result = new ArrayList<>();
        for (JsonObject member : teamMembers(teamId)) {
            if ("Active".equals(string(member, "state")) && isManager(member) && string(member, "userId") != null) {
                result.add(string(member, "userId"));
            }
        }
        return result;
    }

    private String userIdOf(String memberId) {
        JsonObject member = members.get(memberId);
        return member == null ? null : string(member, "userId");
    }

    private JsonObject inTeam(Map<String, JsonObject> map, String id, String teamId, String detailCode, String what) {
        JsonObject entity = map.get(id);
        if (entity == null || !teamId.equals(string(entity, "teamId"))) {
            throw notFound(detailCode, what);
        }
        return entity;
    }

    /** Finds a team member by member id, user id or email. */
    private JsonObject memberByAnyId(String teamId, String id) {
        if (id == null) {
            return null;
        }
        for (JsonObject member : teamMembers(teamId)) {
            if (id.equals(string(member, "id")) || id.equals(string(member, "userId"))
                    || id.equalsIgnoreCase(string(member, "email"))) {
                return member;
            }
        }
        return null;
    }

    /** Finds a user of the tenant by user id, member id or email. */
    private JsonObject userByAnyId(String tenantId, String id, String email) {
        for (JsonObject user : users.values()) {
            if (tenantId != null && !tenantId.equals(string(user, "tenantId"))) {
                continue;
            }
            if (id != null && (id.equals(string(user, "id")) || string(user, "id").equals(memberUserId(id)))) {
                return user;
            }
            if (email != null && email.equalsIgnoreCase(string(user, "primaryEmail"))) {
                return user;
            }
        }
        return null;
    }

    private String memberUserId(String memberId) {
        return members.containsKey(memberId) ? userIdOf(memberId) : null;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        return !x.isEmpty() && !y.isEmpty() && (x.endsWith(y) || y.endsWith(x)) && Math.min(x.length(), y.length()) >= 7;
    }

    // ---------------------------------------------------------------- sync

    /** Queues one notification for each given user other than the one who made the change. */
    private void notify(Collection<String> userIds, String actorId, String method, String teamId, JsonObject params) {
        notifyEach(userIds, actorId, method, teamId, userId -> params);
    }

    /** As notify, with a payload made for each user. */
    private void notifyEach(Collection<String> userIds, String actorId, String method, String teamId,
            Function<String, JsonObject> params) {
        for (String userId : new LinkedHashSet<>(userIds)) {
            if (userId == null || userId.equals(actorId) || !users.containsKey(userId)) {
                continue;
            }
            JsonObject wrapper = new JsonObject();
            wrapper.addProperty("method", method);
            wrapper.addProperty("teamId", teamId == null ? "" : teamId);
            wrapper.add("params", params.apply(userId));
            addUnreadConversations(wrapper, userId, teamId);
            if (teamId != null && !teamId.isEmpty()) {
                JsonObject member = findMember(userId, teamId);
                if (member != null) {
                    wrapper.addProperty("unreadShiftRequests", unreadShiftRequests(member));
                }
            }
            syncQueues.computeIfAbsent(userId, key -> new ArrayList<>()).add(wrapper.toString());
        }
    }

    /** api/sync/all: the notifications after the key, and the key to continue from. */
    synchronized JsonObject sync(JsonObject user, String key, boolean resetSyncQueue) {
        List<String> queue = syncQueues.computeIfAbsent(string(user, "id"), id -> new ArrayList<>());
        int from = -1;
        if (!resetSyncQueue && key != null) {
            try {
                from = Integer.parseInt(key);
            } catch (NumberFormatException e) {
                from = -1;
            }
        }
        if (from < 0 || from > queue.size()) {
            from = queue.size();
        }
        int to = Math.min(queue.size(), from + SYNC_BATCH);
        JsonObject response = new JsonObject();
        response.add("notifications", jsonStrings(queue.subList(from, to)));
        response.addProperty("nextSyncKey", Integer.toString(to));
        return response;
    }

    // ---------------------------------------------------------------- unread counts

    private List<JsonObject> visibleRequests(JsonObject member) {
        String teamId = string(member, "teamId");
        String memberId = string(member, "id");
        boolean manager = isManager(member);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject request : requests.values()) {
            if (teamId.equals(string(request, "teamId"))
                    && (manager || memberId.equals(string(request, "senderMemberId"))
                    || memberId.equals(string(request, "receiverMemberId")))) {
                result.add(request);
            }
        }
        result.sort(Comparator.comparing((JsonObject r) -> string(r, "lastModifiedTime")).reversed());
        return result;
    }

    private int unreadShiftRequests(JsonObject member) {
        int count = 0;
        for (JsonObject request : visibleRequests(member)) {
            Instant read = null;
            for (JsonElement element : array(request, "memberReads")) {
                JsonObject memberRead = element.getAsJsonObject();
                if (string(member, "id").equals(string(memberRead, "memberId"))) {
                    read = instant(memberRead, "userLastReadTime");
                }
            }
            Instant modified = instant(request, "lastModifiedTime");
            if (read == null || (modified != null && modified.isAfter(read))) {
                count++;
            }
        }
        return count;
    }

    private JsonObject conversationUser(JsonObject conversation, String userId) {
        for (JsonElement element : array(conversation, "_users")) {
            if (userId.equals(string(element.getAsJsonObject(), "userId"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Adds unreadUserConversations, unreadTeamConversations and unreadConversations. */
    private void addUnreadConversations(JsonObject response, String userId, String teamId) {
        int userCount = 0;
        int teamCount = 0;
        for (JsonObject conversation : conversations.values()) {
            JsonObject participant = conversationUser(conversation, userId);
            if (participant == null || bool(participant, "isArchived")) {
                continue;
            }
            Instant read = instant(participant, "userLastReadTime");
            Instant modified = instant(conversation, "lastModifiedTime");
            if (read != null && (modified == null || !modified.isAfter(read))) {
                continue;
            }
            String conversationTeam = string(conversation, "teamId");
            if (conversationTeam == null) {
                userCount++;
            } else if (conversationTeam.equals(teamId)) {
                teamCount++;
            }
        }
        response.addProperty("unreadUserConversations", userCount);
        response.addProperty("unreadTeamConversations", teamCount);
        response.addProperty("unreadConversations", userCount + teamCount);
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject region() {
        JsonObject region = new JsonObject();
        region.addProperty("id", "local");
        region.addProperty("name", "Local");
        region.addProperty("serviceUrl", baseUrl);
        return region;
    }

    private JsonObject blobToken(JsonObject user) {
        JsonObject token = new JsonObject();
        // The app appends the token to picture addresses as it is, so it is a query suffix.
        token.addProperty("token", "?token=blob-" + string(user, "id") + "-" + (nextTag++));
        token.addProperty("renewTime", iso(Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MILLIS)));
        return token;
    }

    synchronized JsonObject login(JsonObject user) {
        JsonObject response = new JsonObject();
        response.add("loggedInUser", out(user));
        response.add("blobToken", blobToken(user));
        return response;
    }

    synchronized JsonObject blobToken(JsonObject user, String ignoredTenantId) {
        return blobToken(user);
    }

    /** A user's location: who the user is and which region serves the user. */
    private JsonObject location(JsonObject user) {
        JsonObject location = new JsonObject();
        location.addProperty("userId", string(user, "id"));
        location.addProperty("tenantId", string(user, "tenantId"));
        location.addProperty("upn", string(user, "upn"));
        location.addProperty("email", string(user, "primaryEmail"));
        location.add("region", region());
        return location;
    }

    synchronized JsonObject locate(JsonObject user) {
        JsonObject response = location(user);
        response.add("user", out(user));
        return response;
    }

    synchronized JsonObject updateUserLocale(JsonObject user, JsonObject body) {
        String locale = string(body, "locale");
        if (locale == null || locale.isEmpty()) {
            throw new ApiError(400, "BadRequest", "The locale is missing.", "InvalidLocale", "locale");
        }
        user.addProperty("locale", locale);
        JsonObject params = new JsonObject();
        params.addProperty("locale", locale);
        notify(Collections.singletonList(string(user, "id")), null, "update_user_locale", "", params);
        return new JsonObject();
    }

    synchronized JsonObject pushNotificationPing(JsonObject user) {
        notify(Collections.singletonList(string(user, "id")), null, "push_notification_ping", "", new JsonObject());
        return new JsonObject();
    }

    synchronized JsonObject registerNotificationClient(JsonObject body) {
        JsonObject response = new JsonObject();
        String registrationId = string(body, "registrationId");
        String failoverId = string(body, "failoverRegistrationId");
        response.addProperty("registrationId", registrationId == null || registrationId.isEmpty() ? newId("REG_") : registrationId);
        response.addProperty("failoverRegistrationId", failoverId == null || failoverId.isEmpty() ? newId("REG_") : failoverId);
        return response;
    }

    /** CreatePhonePinCode: makes a PIN and "sends" it by printing it. */
    synchronized JsonObject createPhonePin(JsonObject body) {
        String phone = string(body, "phoneNumber");
        if (digits(phone).length() < 7) {
            throw badRequest("InvalidPhoneNumber", "The phone number is not valid.", "phoneNumber");
        }
        String pin;
        do {
            pin = Integer.toString(100000 + random.nextInt(900000));
        } while (pins.containsKey(pin));
        pins.values().remove(phone);
        pins.put(pin, phone);
        System.out.println("PIN for " + phone + ": " + pin);
        System.out.flush();
        JsonObject response = new JsonObject();
        response.addProperty("remainingAttempts", 3);
        return response;
    }

    private String takePin(JsonObject body) {
        String pin = string(body, "pin");
        String phone = pin == null ? null : pins.remove(pin.trim());
        if (phone == null) {
            throw badRequest("InvalidPin", "The code is not valid.", "pin");
        }
        return phone;
    }

    /** VerifyPhonePinCode without an account: the accounts and invites that have the phone. */
    synchronized JsonObject verifyPhonePin(JsonObject body) {
        String phone = takePin(body);
        JsonArray userLocations = new JsonArray();
        for (JsonObject user : users.values()) {
            if (samePhone(phone, string(user, "phoneNumber")) || samePhone(phone, string(user, "verifiedPhoneNumber"))) {
                userLocations.add(location(user));
            }
        }
        JsonArray inviteLocations = new JsonArray();
        for (JsonObject invite : invites.values()) {
            if ("Pending".equals(string(invite, "_state")) && samePhone(phone, string(invite, "_phoneNumber"))) {
                JsonObject location = new JsonObject();
                location.addProperty("inviteCode", string(invite, "inviteCode"));
                location.add("region", region());
                inviteLocations.add(location);
            }
        }
        JsonObject response = new JsonObject();
        response.add("userLocations", userLocations);
        response.add("inviteLocations", inviteLocations);
        return response;
    }

    /** VerifyUserPhonePinCode: the signed-in user's phone number is now verified. */
    synchronized JsonObject verifyUserPhonePin(JsonObject user, JsonObject body) {
        String phone = takePin(body);
        user.addProperty("phoneNumber", phone);
        user.addProperty("verifiedPhoneNumber", phone);
        updateMembersOf(user);
        JsonObject response = new JsonObject();
        response.add("user", out(user));
        return response;
    }

    /** Copies the user's details onto the user's members and tells their teams. */
    private void updateMembersOf(JsonObject user) {
        for (JsonObject member : members.values()) {
            if (string(user, "id").equals(string(member, "userId"))) {
                copyUserToMember(user, member);
                member.addProperty("eTag", newTag());
                JsonObject params = new JsonObject();
                params.add("member", out(member));
                notify(teamUserIds(string(member, "teamId")), string(user, "id"), "member_updated", string(member, "teamId"), params);
            }
        }
    }

    static void copyUserToMember(JsonObject user, JsonObject member) {
        for (String key : new String[] {"firstName", "lastName", "displayName", "pictureUrl", "phoneNumber"}) {
            member.add(key, user.has(key) ? user.get(key).deepCopy() : JsonNull.INSTANCE);
        }
        member.add("email", user.has("primaryEmail") ? user.get("primaryEmail").deepCopy() : JsonNull.INSTANCE);
    }

    /** CreateAccount: a new user from an invite, who joins the invite's team. */
    synchronized JsonObject createAccount(JsonObject body) {
        JsonObject invite = pendingInvite(string(body, "inviteCode"));
        String email = string(body, "email");
        String firstName = string(body, "firstName");
        String lastName = string(body, "lastName");
        if (email == null || !email.contains("@")) {
            throw badRequest("InvalidEmail", "An email address is required.", "email");
        }
        if (firstName == null || firstName.trim().isEmpty()) {
            throw badRequest("InvalidName", "A first name is required.", "firstName");
        }
        for (JsonObject user : users.values()) {
            if (email.equalsIgnoreCase(string(user, "primaryEmail"))) {
                throw badRequest("AccountExists", "An account with this email address already exists.", "email");
            }
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", newId("USER_"));
        user.addProperty("userId", string(user, "id"));
        user.addProperty("tenantId", string(invite, "tenantId"));
        user.addProperty("upn", email);
        user.addProperty("primaryEmail", email);
        user.addProperty("firstName", firstName.trim());
        user.addProperty("lastName", lastName == null ? "" : lastName.trim());
        user.addProperty("displayName", (firstName.trim() + " " + (lastName == null ? "" : lastName.trim())).trim());
        user.addProperty("phoneNumber", string(invite, "_phoneNumber"));
        user.add("verifiedPhoneNumber", JsonNull.INSTANCE);
        user.add("pictureUrl", JsonNull.INSTANCE);
        user.addProperty("locale", "en-US");
        users.put(string(user, "id"), user);
        JsonObject team = join(user, invite);
        JsonObject response = new JsonObject();
        response.add("user", out(user));
        response.add("team", teamOut(team));
        return response;
    }

    // ---------------------------------------------------------------- invites and teams

    private JsonObject pendingInvite(String code) {
        JsonObject invite = code == null ? null : invites.get(code.trim());
        if (invite == null || !"Pending".equals(string(invite, "_state"))) {
            throw new ApiError(404, "InviteNotFound", "This invite code is not valid.", "InviteNotFound", "inviteCode");
        }
        return invite;
    }

    /** The invite as it is sent; canCreateAccount holds while no account has its email. */
    private JsonObject inviteOut(JsonObject invite) {
        JsonObject result = out(invite);
        String email = string(invite, "email");
        boolean hasAccount = false;
        for (JsonObject user : users.values()) {
            hasAccount |= email != null && email.equalsIgnoreCase(string(user, "primaryEmail"));
        }
        result.addProperty("canCreateAccount", !hasAccount);
        return result;
    }

    synchronized JsonObject checkInvite(String code) {
        JsonObject response = new JsonObject();
        response.add("invite", inviteOut(pendingInvite(code)));
        return response;
    }

    /** The pending invites sent to the user's email or phone. */
    synchronized JsonObject invites(JsonObject user) {
        JsonArray result = new JsonArray();
        for (JsonObject invite : invites.values()) {
            if ("Pending".equals(string(invite, "_state"))
                    && ((string(invite, "email") != null && string(invite, "email").equalsIgnoreCase(string(user, "primaryEmail")))
                    || samePhone(string(invite, "_phoneNumber"), string(user, "phoneNumber")))) {
                result.add(inviteOut(invite));
            }
        }
        JsonObject response = new JsonObject();
        response.add("invites", result);
        return response;
    }

    synchronized JsonObject acceptInvite(JsonObject user, String teamId, JsonObject body) {
        JsonObject invite = pendingInvite(string(body, "inviteCode"));
        if (!teamId.equals(string(invite, "teamId"))) {
            throw new ApiError(404, "InviteNotFound", "This invite is for another team.", "InviteNotFound", "inviteCode");
        }
        if (!string(invite, "tenantId").equals(string(user, "tenantId"))) {
            throw badRequest("InviteTenantMismatch", "This invite is for another organization.", "inviteCode");
        }
        String email = string(invite, "email");
        if (email != null && !email.equalsIgnoreCase(string(user, "primaryEmail"))
                && !samePhone(string(invite, "_phoneNumber"), string(user, "phoneNumber"))) {
            throw badRequest("InviteEmailMismatch", "This invite was sent to another account.", "inviteCode");
        }
        JsonObject team = join(user, invite);
        JsonObject response = new JsonObject();
        response.add("team", teamOut(team));
        return response;
    }

    /** Makes the user an active member of the invite's team and closes the invite. */
    private JsonObject join(JsonObject user, JsonObject invite) {
        String teamId = string(invite, "teamId");
        JsonObject team = team(teamId);
        JsonObject member = members.get(string(invite, "_memberId"));
        if (member == null) {
            member = findMember(string(user, "id"), teamId);
        }
        boolean isNew = member == null;
        if (isNew) {
            member = new JsonObject();
            member.addProperty("id", newId("MBER_"));
            member.addProperty("tenantId", string(team, "tenantId"));
            member.addProperty("teamId", teamId);
            member.addProperty("index", teamMembers(teamId).size());
            JsonArray roleIds = new JsonArray();
            for (JsonObject role : roles.values()) {
                if (teamId.equals(string(role, "teamId")) && !bool(role, "isAdmin")) {
                    roleIds.add(string(role, "id"));
                    break;
                }
            }
            member.add("roleIds", roleIds);
            members.put(string(member, "id"), member);
        }
        member.addProperty("userId", string(user, "id"));
        member.addProperty("state", "Active");
        member.addProperty("eTag", newTag());
        copyUserToMember(user, member);
        invite.addProperty("_state", "Accepted");
        JsonObject params = new JsonObject();
        params.add("member", out(member));
        notify(teamUserIds(teamId), string(user, "id"), isNew ? "new_member" : "member_updated", teamId, params);
        return team;
    }

    /** The team as it is sent, with its count of active members. */
    private JsonObject teamOut(JsonObject team) {
        JsonObject result = out(team);
        result.addProperty("memberCount", teamUserIds(string(team, "id")).size());
        return result;
    }

    synchronized JsonObject teams(JsonObject user) {
        JsonArray result = new JsonArray();
        for (JsonObject team : teams.values()) {
            if (findMember(string(user, "id"), string(team, "id")) != null) {
                result.add(teamOut(team));
            }
        }
        JsonObject response = new JsonObject();
        response.add("teams", result);
        return response;
    }

    private JsonArray teamSettings(JsonObject team) {
        JsonArray settings = new JsonArray();
        String[][] values = {
                {"StartingDayOfWeek", string(team, "_startDayOfWeek"), "Sunday"},
                {"TimeZoneOlsonCode", string(team, "_timeZone"), "UTC"}};
        for (String[] value : values) {
            JsonObject setting = new JsonObject();
            setting.addProperty("id", string(team, "id") + "_" + value[0]);
            setting.addProperty("teamId", string(team, "id"));
            setting.addProperty("settingType", value[0]);
            setting.addProperty("value", value[1]);
            setting.addProperty("defaultValue", value[2]);
            settings.add(setting);
        }
        return settings;
    }

    private JsonObject appSettings() {
        JsonObject appSettings = new JsonObject();
        appSettings.add("flightSettings", flightSettings.deepCopy());
        return appSettings;
    }

    private JsonArray teamEntities(Map<String, JsonObject> map, String teamId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject entity : map.values()) {
            if (teamId.equals(string(entity, "teamId"))) {
                result.add(entity);
            }
        }
        return outAll(result);
    }

    synchronized JsonObject teamInfo(JsonObject user, String teamId) {
        member(user, teamId);
        JsonObject team = team(teamId);
        JsonObject response = new JsonObject();
        response.add("team", teamOut(team));
        response.add("members", teamEntities(members, teamId));
        response.add("roles", teamEntities(roles, teamId));
        response.add("tags", teamEntities(tags, teamId));
        response.add("timeOffReasons", teamEntities(timeOffReasons, teamId));
        List<JsonObject> teamUsers = new ArrayList<>();
        for (String userId : teamUserIds(teamId)) {
            teamUsers.add(users.get(userId));
        }
        response.add("users", outAll(teamUsers));
        response.add("teamSettings", teamSettings(team));
        response.add("appSettings", appSettings());
        return response;
    }

    synchronized JsonObject tenantSettings(JsonObject user, String tenantId) {
        JsonObject tenant = tenants.get(tenantId);
        if (tenant == null) {
            tenant = tenants.get(string(user, "tenantId"));
        }
        JsonObject settings = new JsonObject();
        settings.add("extensibilityLinks", tenant == null ? new JsonArray() : array(tenant, "_extensibilityLinks").deepCopy());
        JsonObject response = new JsonObject();
        response.add("tenantSettings", settings);
        return response;
    }

    synchronized JsonObject getMember(JsonObject user, String teamId, String memberId) {
        member(user, teamId);
        JsonObject response = new JsonObject();
        response.add("member", out(inTeam(members, memberId, teamId, "MemberNotFound", "The member")));
        return response;
    }

    // ---------------------------------------------------------------- users

    private JsonObject tenantUser(JsonObject user, String userId) {
        JsonObject target = users.get(userId);
        if (target == null || !string(target, "tenantId").equals(string(user, "tenantId"))) {
            throw notFound("UserNotFound", "The user");
        }
        return target;
    }

    synchronized JsonObject getUser(JsonObject user, String userId) {
        JsonObject response = new JsonObject();
        response.add("user", out(tenantUser(user, userId)));
        return response;
    }

    synchronized JsonObject getUsers(JsonObject user, JsonObject body) {
        List<JsonObject> result = new ArrayList<>();
        for (String id : strings(array(body, "userIds"))) {
            JsonObject target = users.get(id);
            if (target != null && string(target, "tenantId").equals(string(user, "tenantId"))) {
                result.add(target);
            }
        }
        JsonObject response = new JsonObject();
        response.add("users", outAll(result));
        return response;
    }

    synchronized JsonObject searchUsers(JsonObject user, String searchText, int top, int skip) {
        String needle = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject candidate : users.values()) {
            if (!string(candidate, "tenantId").equals(string(user, "tenantId"))) {
                continue;
            }
            String haystack = (string(candidate, "displayName") + " " + string(candidate, "primaryEmail")).toLowerCase(Locale.ROOT);
            if (haystack.contains(needle)) {
                found.add(candidate);
            }
        }
        int from = Math.min(Math.max(skip, 0), found.size());
        int to = top <= 0 ? found.size() : Math.min(found.size(), from + top);
        JsonObject response = new JsonObject();
        response.add("usersInfo", outAll(found.subList(from, to)));
        return response;
    }

    // ---------------------------------------------------------------- schedule

    private static boolean overlaps(JsonObject item, Instant from, Instant to) {
        Instant start = instant(item, "startTime");
        Instant end = instant(item, "endTime");
        return (to == null || start == null || start.isBefore(to)) && (from == null || end == null || end.isAfter(from));
    }

    private List<JsonObject> teamShifts(String teamId, Instant from, Instant to, boolean includeDeleted) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject shift : shifts.values()) {
            if (teamId.equals(string(shift, "teamId")) && bool(shift, "_published") && overlaps(shift, from, to)
                    && (includeDeleted || "Active".equals(string(shift, "state")))) {
                result.add(shift);
            }
        }
        result.sort(Comparator.comparing((JsonObject s) -> string(s, "startTime")));
        return result;
    }

    synchronized JsonObject dataInRange(JsonObject user, String teamId, String startTime, String endTime,
            boolean includeDeleted, boolean includeShifts, boolean includeNotes) {
        member(user, teamId);
        Instant from = instant(startTime);
        Instant to = instant(endTime);
        JsonObject response = new JsonObject();
        response.add("publishedShifts", includeShifts ? outAll(teamShifts(teamId, from, to, includeDeleted)) : new JsonArray());
        List<JsonObject> teamNotes = new ArrayList<>();
        if (includeNotes) {
            for (JsonObject note : notes.values()) {
                if (teamId.equals(string(note, "teamId")) && overlaps(note, from, to)
                        && (includeDeleted || "Active".equals(string(note, "state")))) {
                    teamNotes.add(note);
                }
            }
        }
        response.add("publishedNotes", outAll(teamNotes));
        return response;
    }

    synchronized JsonObject shifts(JsonObject user, String teamId, String startTime, String endTime, boolean includeDeleted) {
        member(user, teamId);
        JsonObject response = new JsonObject();
        response.add("publishedShifts", outAll(teamShifts(teamId, instant(startTime), instant(endTime), includeDeleted)));
        return response;
    }

    synchronized JsonObject shift(JsonObject user, String teamId, String shiftId) {
        member(user, teamId);
        JsonObject shift = inTeam(shifts, shiftId, teamId, "ShiftNotFound", "The shift");
        JsonObject response = new JsonObject();
        response.add("shift", out(shift));
        response.addProperty("isShiftPublished", bool(shift, "_published"));
        return response;
    }

    private JsonObject preferences(JsonObject member) {
        return workPreferences.computeIfAbsent(string(member, "id"), id -> {
            JsonObject preferences = new JsonObject();
            preferences.addProperty("memberId", id);
            preferences.addProperty("eTag", newTag());
            JsonArray days = new JsonArray();
            for (String day : new String[] {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}) {
                JsonObject entry = new JsonObject();
                entry.addProperty("day", day);
                entry.addProperty("preferenceType", "None");
                days.add(entry);
            }
            preferences.add("workPreferencesDays", days);
            return preferences;
        });
    }

    synchronized JsonObject getWorkPreferences(JsonObject user, String teamId) {
        JsonObject response = new JsonObject();
        response.add("workPreferences", out(preferences(member(user, teamId))));
        return response;
    }

    /** Takes the days the body lists over the stored ones. */
    synchronized JsonObject updateWorkPreferences(JsonObject user, String teamId, JsonObject body) {
        JsonObject member = member(user, teamId);
        JsonObject preferences = preferences(member);
        JsonArray days = array(preferences, "workPreferencesDays");
        for (JsonElement sent : array(body, "workPreferencesDays")) {
            for (JsonElement element : days) {
                JsonObject day = element.getAsJsonObject();
                if (string(day, "day").equalsIgnoreCase(string(sent.getAsJsonObject(), "day"))) {
                    day.addProperty("preferenceType", string(sent.getAsJsonObject(), "preferenceType"));
                }
            }
        }
        preferences.addProperty("eTag", newTag());
        JsonObject params = new JsonObject();
        params.add("workPreferences", out(preferences));
        notify(Collections.singletonList(string(user, "id")), null, "work_preferences_updated", teamId, params);
        JsonObject response = new JsonObject();
        response.add("workPreferences", out(preferences));
        return response;
    }

    // ---------------------------------------------------------------- shift requests

    private JsonObject request(String teamId, String requestId) {
        return inTeam(requests, requestId, teamId, "ShiftRequestNotFound", "The request");
    }

    /** Marks the request changed and read by the member who changed it. */
    private void touch(JsonObject request, JsonObject member) {
        String now = now();
        request.addProperty("lastModifiedTime", now);
        request.addProperty("eTag", newTag());
        markRead(request, member, now);
    }

    private static void markRead(JsonObject request, JsonObject member, String time) {
        JsonArray reads = array(request, "memberReads");
        for (JsonElement element : reads) {
            JsonObject read = element.getAsJsonObject();
            if (string(member, "id").equals(string(read, "memberId"))) {
                read.addProperty("userLastReadTime", time);
                return;
            }
        }
        JsonObject read = new JsonObject();
        read.addProperty("memberId", string(member, "id"));
        read.addProperty("userLastReadTime", time);
        reads.add(read);
        request.add("memberReads", reads);
    }

    private void expectState(JsonObject request, String state) {
        if (!state.equals(string(request, "state"))) {
            throw new ApiError(409, "ShiftRequestUpdateConflict", "The request is no longer " + state + ".",
                    "ShiftRequestUpdateConflict", null);
        }
    }

    /** The users concerned by a request: sender, receiver and the team's managers. */
    private List<String> requestUsers(JsonObject request) {
        List<String> result = new ArrayList<>();
        result.add(userIdOf(string(request, "senderMemberId")));
        result.add(userIdOf(string(request, "receiverMemberId")));
        result.addAll(managerUserIds(string(request, "teamId")));
        return result;
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    synchronized JsonObject shiftRequests(JsonObject user, String teamId, int count, String cursor) {
        JsonObject member = member(user, teamId);
        List<JsonObject> visible = visibleRequests(member);
        int from = 0;
        try {
            from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException e) {
            throw badRequest("InvalidCursor", "The cursor is not valid.", "cursor");
        }
        from = Math.min(Math.max(from, 0), visible.size());
        int to = count <= 0 ? visible.size() : Math.min(visible.size(), from + count);
        JsonObject response = new JsonObject();
        response.add("shiftRequests", outAll(visible.subList(from, to)));
        response.addProperty("nextCursor", to < visible.size() ? Integer.toString(to) : "");
        response.addProperty("unreadShiftRequests", unreadShiftRequests(member));
        return response;
    }

    synchronized JsonObject shiftRequest(JsonObject user, String teamId, String requestId) {
        JsonObject member = member(user, teamId);
        JsonObject request = request(teamId, requestId);
        if (!visibleRequests(member).contains(request)) {
            throw notFound("ShiftRequestNotFound", "The request");
        }
        return with("shiftRequest", out(request));
    }

    /** createSwapHandoffShift: an offer (no recipient shift) or a swap, waiting on its recipient. */
    synchronized JsonObject createSwapHandoff(JsonObject user, String teamId, JsonObject body) {
        JsonObject sender = member(user, teamId);
        JsonObject senderShift = inTeam(shifts, string(body, "senderShiftId"), teamId,
                "ShiftNotFound", "The shift");
        if (!string(sender, "id").equals(string(senderShift, "memberId")) || !"Active".equals(string(senderShift, "state"))) {
            throw badRequest("ShiftNotOwned", "Only your own active shifts can be offered or swapped.", "senderShiftId");
        }
        JsonObject receiver = memberByAnyId(teamId, string(body, "receiverMemberId"));
        if (receiver == null || !"Active".equals(string(receiver, "state")) || receiver == sender) {
            throw badRequest("MemberNotFound", "The recipient is not an active member of the team.", "receiverMemberId");
        }
        String recipientShiftId = string(body, "receiverShiftId");
        JsonObject receiverShift = null;
        if (recipientShiftId != null && !recipientShiftId.isEmpty()) {
            receiverShift = inTeam(shifts, recipientShiftId, teamId, "ShiftNotFound", "The shift");
            if (!string(receiver, "id").equals(string(receiverShift, "memberId"))) {
                throw badRequest("ShiftNotOwned", "The recipient's shift belongs to someone else.", "receiverShiftId");
            }
        }
        String now = now();
        JsonObject request = new JsonObject();
        request.addProperty("id", newId("SREQ_"));
        request.addProperty("tenantId", string(senderShift, "tenantId"));
        request.addProperty("teamId", teamId);
        request.addProperty("shiftRequestType", receiverShift == null ? "HandOff" : "Swap");
        request.addProperty("state", "WaitingOnReceiver");
        request.addProperty("startTime", string(senderShift, "startTime"));
        request.addProperty("endTime", string(senderShift, "endTime"));
        request.addProperty("shiftId", string(senderShift, "id"));
        if (receiverShift != null) {
            JsonObject other = new JsonObject();
            other.addProperty("shiftId", string(receiverShift, "id"));
            other.addProperty("startTime", string(receiverShift, "startTime"));
            other.addProperty("endTime", string(receiverShift, "endTime"));
            request.add("otherShiftInfo", other);
        }
        request.addProperty("senderMessage", string(body, "message"));
        request.addProperty("senderMemberId", string(sender, "id"));
        request.addProperty("receiverMemberId", string(receiver, "id"));
        request.addProperty("creationTime", now);
        request.add("memberReads", new JsonArray());
        touch(request, sender);
        requests.put(string(request, "id"), request);
        notify(Collections.singletonList(string(receiver, "userId")), string(user, "id"), "create_swap_handoff", teamId,
                with("shiftRequest", out(request)));
        return with("shiftRequest", out(request));
    }

    /** createTimeOffRequest: a request waiting on a manager, with its time-off shift still pending. */
    synchronized JsonObject createTimeOffRequest(JsonObject user, String teamId, JsonObject body) {
        JsonObject sender = member(user, teamId);
        Instant start = instant(string(body, "startTime"));
        Instant end = instant(string(body, "endTime"));
        if (start == null || end == null || !end.isAfter(start)) {
            throw badRequest("InvalidTimeRange", "The time off must end after it starts.", "endTime");
        }
        String reasonId = string(body, "timeOffReasonId");
        JsonObject reason = inTeam(timeOffReasons, String.valueOf(reasonId), teamId, "TimeOffReasonNotFound", "The reason");
        String notesText = string(body, "notes");
        JsonObject shift = new JsonObject();
        shift.addProperty("id", newId("SHFT_"));
        shift.addProperty("tenantId", string(sender, "tenantId"));
        shift.addProperty("teamId", teamId);
        shift.addProperty("memberId", string(sender, "id"));
        shift.addProperty("shiftType", "Absence");
        shift.addProperty("title", string(reason, "name"));
        shift.addProperty("startTime", iso(start));
        shift.addProperty("endTime", iso(end));
        shift.addProperty("notes", notesText);
        shift.addProperty("theme", "themeGray");
        shift.addProperty("state", "Pending");
        shift.addProperty("eTag", newTag());
        shift.addProperty("timeOffReasonId", reasonId);
        shift.add("tagIds", new JsonArray());
        shift.add("breaks", new JsonArray());
        shift.addProperty("_published", false);
        shifts.put(string(shift, "id"), shift);
        String now = now();
        JsonObject request = new JsonObject();
        request.addProperty("id", newId("SREQ_"));
        request.addProperty("tenantId", string(sender, "tenantId"));
        request.addProperty("teamId", teamId);
        request.addProperty("shiftRequestType", "TimeOff");
        request.addProperty("state", "WaitingOnManager");
        request.addProperty("startTime", iso(start));
        request.addProperty("endTime", iso(end));
        request.addProperty("shiftId", string(shift, "id"));
        request.addProperty("senderMessage", notesText);
        request.addProperty("senderMemberId", string(sender, "id"));
        request.addProperty("timeOffReasonId", reasonId);
        request.addProperty("creationTime", now);
        request.add("memberReads", new JsonArray());
        touch(request, sender);
        requests.put(string(request, "id"), request);
        notify(managerUserIds(teamId), string(user, "id"), "new_shift_request", teamId,
                with("updatedShiftRequest", out(request)));
        JsonObject response = new JsonObject();
        response.add("shiftRequest", out(request));
        response.add("shift", out(shift));
        return response;
    }

    /** deleteRequest: the sender withdraws a request that is still open. */
    synchronized JsonObject deleteRequest(JsonObject user, String teamId, String requestId) {
        JsonObject sender = member(user, teamId);
        JsonObject request = request(teamId, requestId);
        if (!string(sender, "id").equals(string(request, "senderMemberId"))) {
            throw forbidden("Only the sender can withdraw a request.");
        }
        String state = string(request, "state");
        if (!"WaitingOnReceiver".equals(state) && !"WaitingOnManager".equals(state)) {
            throw new ApiError(409, "ShiftRequestUpdateConflict", "The request is already closed.", "ShiftRequestUpdateConflict", null);
        }
        request.addProperty("state", "SenderDeclined");
        touch(request, sender);
        if ("TimeOff".equals(string(request, "shiftRequestType"))) {
            JsonObject shift = shifts.get(string(request, "shiftId"));
            if (shift != null && "Pending".equals(string(shift, "state"))) {
                shift.addProperty("state", "Deleted");
                shift.addProperty("eTag", newTag());
            }
        }
        notify(requestUsers(request), string(user, "id"), "shift_request_deleted", teamId,
                with("updatedShiftRequest", out(request)));
        return with("deletedShiftRequest", out(request));
    }

    private JsonObject receiver(JsonObject user, String teamId, JsonObject request) {
        JsonObject member = member(user, teamId);
        if (!string(member, "id").equals(string(request, "receiverMemberId"))) {
            throw forbidden("Only the recipient can answer this request.");
        }
        expectState(request, "WaitingOnReceiver");
        return member;
    }

    /** The recipient agrees: the request now waits on a manager. */
    synchronized JsonObject receiverAccept(JsonObject user, String teamId, String requestId, JsonObject body) {
        JsonObject request = request(teamId, requestId);
        JsonObject member = receiver(user, teamId, request);
        request.addProperty("state", "WaitingOnManager");
        request.addProperty("receiverMessage", string(body, "message"));
        request.addProperty("receiverResponseTime", now());
        touch(request, member);
        notify(Collections.singletonList(userIdOf(string(request, "senderMemberId"))), string(user, "id"),
                "swap_handoff_receiver_accepted", teamId, with("shiftRequest", out(request)));
        notify(managerUserIds(teamId), string(user, "id"), "shift_request_updated", teamId,
                with("updatedShiftRequest", out(request)));
        JsonObject response = new JsonObject();
        response.addProperty("unreadShiftRequests", unreadShiftRequests(member));
        response.add("deletedShifts", new JsonArray());
        response.add("replacementShifts", new JsonArray());
        JsonArray updated = new JsonArray();
        updated.add(out(request));
        response.add("updatedShiftRequests", updated);
        return response;
    }

    synchronized JsonObject receiverDecline(JsonObject user, String teamId, String requestId, JsonObject body) {
        JsonObject request = request(teamId, requestId);
        JsonObject member = receiver(user, teamId, request);
        request.addProperty("state", "ReceiverDeclined");
        request.addProperty("receiverMessage", string(body, "message"));
        request.addProperty("receiverResponseTime", now());
        touch(request, member);
        notify(Collections.singletonList(userIdOf(string(request, "senderMemberId"))), string(user, "id"),
                "swap_handoff_receiver_declined", teamId, with("shiftRequest", out(request)));
        JsonObject response = new JsonObject();
        response.addProperty("unreadShiftRequests", unreadShiftRequests(member));
        response.add("shiftRequest", out(request));
        return response;
    }

    /** A copy of the shift for another member; the original is marked deleted. */
    private JsonObject handOver(JsonObject shift, String memberId) {
        JsonObject replacement = shift.deepCopy();
        replacement.addProperty("id", newId("SHFT_"));
        replacement.addProperty("memberId", memberId);
        replacement.addProperty("eTag", newTag());
        JsonArray breaks = new JsonArray();
        for (JsonElement element : array(shift, "breaks")) {
            JsonObject copy = element.getAsJsonObject().deepCopy();
            copy.addProperty("id", newId("BRK_"));
            breaks.add(copy);
        }
        replacement.add("breaks", breaks);
        shifts.put(string(replacement, "id"), replacement);
        shift.addProperty("state", "Deleted");
        shift.addProperty("eTag", newTag());
        return replacement;
    }

    /**
     * The manager approves a swap or an offer: the shifts change hands (an offer gives the shift to
     * the recipient, a swap exchanges the two shifts' members), and other open requests for those
     * shifts close.
     */
    synchronized JsonObject managerAccept(JsonObject user, String teamId, String requestId, JsonObject body) {
        JsonObject manager = manager(user, teamId);
        JsonObject request = request(teamId, requestId);
        if ("TimeOff".equals(string(request, "shiftRequestType"))) {
            throw badRequest("InvalidRequestType", "Time off is answered with timeOffManagerRequestComplete.", null);
        }
        expectState(request, "WaitingOnManager");
        JsonObject senderShift = shifts.get(string(request, "shiftId"));
        JsonObject otherInfo = request.has("otherShiftInfo") && request.get("otherShiftInfo").isJsonObject()
                ? request.getAsJsonObject("otherShiftInfo") : null;
        JsonObject receiverShift = otherInfo == null ? null : shifts.get(string(otherInfo, "shiftId"));
        if (senderShift == null || !"Active".equals(string(senderShift, "state"))
                || (otherInfo != null && (receiverShift == null || !"Active".equals(string(receiverShift, "state"))))) {
            throw new ApiError(409, "ShiftUpdateConflict", "A shift of this request has changed.", "ShiftUpdateConflict", null);
        }
        List<JsonObject> deleted = new ArrayList<>();
        List<JsonObject> replacements = new ArrayList<>();
        deleted.add(senderShift);
        replacements.add(handOver(senderShift, string(request, "receiverMemberId")));
        if (receiverShift != null) {
            deleted.add(receiverShift);
            replacements.add(handOver(receiverShift, string(request, "senderMemberId")));
        }
        request.addProperty("state", "ManagerApproved");
        request.addProperty("managerMemberId", string(manager, "id"));
        request.addProperty("managerMessage", string(body, "message"));
        touch(request, manager);
        List<JsonObject> updated = new ArrayList<>();
        updated.add(request);
        for (JsonObject other : requests.values()) {
            String state = string(other, "state");
            if (other != request && ("WaitingOnReceiver".equals(state) || "WaitingOnManager".equals(state))
                    && involves(other, deleted)) {
                other.addProperty("state", "AnotherApproved");
                touch(other, manager);
                updated.add(other);
            }
        }
        for (JsonObject other : updated) {
            notify(requestUsers(other), string(user, "id"), "swap_handoff_manager_accepted", teamId,
                    with("updatedShiftRequests", outAll(Collections.singletonList(other))));
        }
        notifyShiftsChanged(teamId, string(user, "id"), deleted, replacements);
        JsonObject response = new JsonObject();
        response.addProperty("unreadShiftRequests", unreadShiftRequests(manager));
        response.add("deletedShifts", outAll(deleted));
        response.add("replacementShifts", outAll(replacements));
        response.add("updatedShiftRequests", outAll(updated));
        return response;
    }

    private boolean involves(JsonObject request, List<JsonObject> shiftList) {
        for (JsonObject shift : shiftList) {
            String id = string(shift, "id");
            JsonObject other = request.has("otherShiftInfo") && request.get("otherShiftInfo").isJsonObject()
                    ? request.getAsJsonObject("otherShiftInfo") : null;
            if (id.equals(string(request, "shiftId")) || (other != null && id.equals(string(other, "shiftId")))) {
                return true;
            }
        }
        return false;
    }

    /** Tells the team of deleted shifts and new ones, split into each user's own and others'. */
    private void notifyShiftsChanged(String teamId, String actorId, List<JsonObject> deleted, List<JsonObject> added) {
        if (!deleted.isEmpty()) {
            notify(teamUserIds(teamId), actorId, "shifts_deleted", teamId, with("shifts", outAll(deleted)));
        }
        if (!added.isEmpty()) {
            notifyEach(teamUserIds(teamId), actorId, "new_shifts", teamId, userId -> {
                JsonObject member = findMember(userId, teamId);
                List<JsonObject> own = new ArrayList<>();
                List<JsonObject> others = new ArrayList<>();
                for (JsonObject shift : added) {
                    (member != null && string(member, "id").equals(string(shift, "memberId")) ? own : others).add(shift);
                }
                JsonObject params = new JsonObject();
                params.add("publishedAssignedShifts", outAll(own));
                params.add("publishedOtherShifts", outAll(others));
                return params;
            });
        }
    }

    synchronized JsonObject managerDecline(JsonObject user, String teamId, String requestId, JsonObject body) {
        JsonObject manager = manager(user, teamId);
        JsonObject request = request(teamId, requestId);
        expectState(request, "WaitingOnManager");
        request.addProperty("state", "ManagerDeclined");
        request.addProperty("managerMemberId", string(manager, "id"));
        request.addProperty("managerMessage", string(body, "message"));
        touch(request, manager);
        notify(requestUsers(request), string(user, "id"), "swap_handoff_manager_declined", teamId,
                with("shiftRequest", out(request)));
        JsonObject response = new JsonObject();
        response.addProperty("unreadShiftRequests", unreadShiftRequests(manager));
        response.add("shiftRequest", out(request));
        return response;
    }

    /** A manager approves time off (its shift comes into force) or declines it (the shift goes). */
    synchronized JsonObject timeOffComplete(JsonObject user, String teamId, String requestId, JsonObject body) {
        JsonObject manager = manager(user, teamId);
        JsonObject request = request(teamId, requestId);
        if (!"TimeOff".equals(string(request, "shiftRequestType"))) {
            throw badRequest("InvalidRequestType", "Only time off is completed this way.", null);
        }
        expectState(request, "WaitingOnManager");
        boolean approved = bool(body, "isApproved");
        JsonObject shift = shifts.get(string(request, "shiftId"));
        request.addProperty("state", approved ? "ManagerApproved" : "ManagerDeclined");
        request.addProperty("managerMemberId", string(manager, "id"));
        request.addProperty("managerMessage", string(body, "message"));
        touch(request, manager);
        if (shift != null) {
            shift.addProperty("state", approved ? "Active" : "Deleted");
            shift.addProperty("_published", approved);
            shift.addProperty("eTag", newTag());
        }
        notify(requestUsers(request), string(user, "id"), "shift_request_updated", teamId,
                with("updatedShiftRequest", out(request)));
        if (approved && shift != null) {
            notifyShiftsChanged(teamId, string(user, "id"), Collections.emptyList(), Collections.singletonList(shift));
        }
        JsonObject response = new JsonObject();
        response.addProperty("unreadShiftRequests", unreadShiftRequests(manager));
        response.add("updatedShiftRequest", out(request));
        response.add("updatedShift", out(shift));
        response.addProperty("isShiftPublished", shift != null && bool(shift, "_published"));
        return response;
    }

    synchronized JsonObject setShiftRequestRead(JsonObject user, String teamId, String requestId, JsonObject body) {
        JsonObject member = member(user, teamId);
        JsonObject request = request(teamId, requestId);
        if (!visibleRequests(member).contains(request)) {
            throw notFound("ShiftRequestNotFound", "The request");
        }
        Instant time = instant(string(body, "lastReadTime"));
        markRead(request, member, iso(time == null ? Instant.now().truncatedTo(ChronoUnit.MILLIS) : time));
        notify(requestUsers(request), string(user, "id"), "shift_request_read", teamId, with("shiftRequest", out(request)));
        JsonObject response = new JsonObject();
        response.addProperty("unreadShiftRequests", unreadShiftRequests(member));
        response.add("shiftRequest", out(request));
        return response;
    }

    // ---------------------------------------------------------------- conversations

    /** A conversation the user takes part in; teamId, when given, must be the conversation's. */
    private JsonObject conversation(JsonObject user, String teamId, String conversationId) {
        JsonObject conversation = conversations.get(conversationId);
        if (conversation == null || conversationUser(conversation, string(user, "id")) == null
                || (teamId != null && !teamId.equals(string(conversation, "teamId")))) {
            throw new ApiError(404, "NotFound", "The conversation was not found.", "ConversationNotFound", null);
        }
        return conversation;
    }

    private List<String> participants(JsonObject conversation) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array(conversation, "_users")) {
            result.add(string(element.getAsJsonObject(), "userId"));
        }
        return result;
    }

    /** The member of the user in the conversation's team (for member-based answers), or null. */
    private String memberIdIn(JsonObject conversation, String userId) {
        String teamId = string(conversation, "teamId");
        if (teamId == null || userId == null) {
            return null;
        }
        for (JsonObject member : teamMembers(teamId)) {
            if (userId.equals(string(member, "userId"))) {
                return string(member, "id");
            }
        }
        return null;
    }

    private JsonObject messageOut(JsonObject conversation, JsonObject message, boolean memberIds) {
        JsonObject result = out(message);
        if (memberIds) {
            String memberId = memberIdIn(conversation, string(message, "creatorId"));
            if (memberId != null) {
                result.addProperty("creatorId", memberId);
            }
        }
        return result;
    }

    private JsonObject latestMessage(JsonObject conversation) {
        List<JsonObject> list = messages.get(string(conversation, "id"));
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The conversation as it is sent; team (member-based) answers also carry member ids. */
    private JsonObject conversationOut(JsonObject conversation, boolean memberBased) {
        JsonObject result = out(conversation);
        JsonArray conversationUsers = new JsonArray();
        JsonArray conversationMembers = new JsonArray();
        for (JsonElement element : array(conversation, "_users")) {
            JsonObject participant = element.getAsJsonObject();
            conversationUsers.add(participant.deepCopy());
            String memberId = memberIdIn(conversation, string(participant, "userId"));
            if (memberId != null) {
                JsonObject conversationMember = participant.deepCopy();
                conversationMember.remove("userId");
                conversationMember.addProperty("memberId", memberId);
                conversationMembers.add(conversationMember);
            }
        }
        result.add("conversationUsers", conversationUsers);
        if (memberBased) {
            result.add("conversationMembers", conversationMembers);
            String creatorMemberId = memberIdIn(conversation, string(conversation, "creatorId"));
            if (creatorMemberId != null) {
                result.addProperty("creatorId", creatorMemberId);
            }
        }
        JsonObject latest = latestMessage(conversation);
        result.add("latestMessage", latest == null ? JsonNull.INSTANCE : messageOut(conversation, latest, false));
        return result;
    }

    private JsonObject withUnread(JsonObject response, JsonObject user, String teamId) {
        addUnreadConversations(response, string(user, "id"), teamId);
        return response;
    }

    private static int offset(String cursor) {
        try {
            return cursor == null || cursor.isEmpty() ? 0 : Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException e) {
            throw badRequest("InvalidCursor", "The cursor is not valid.", "cursor");
        }
    }

    /** A page of the user's conversations, newest first; teamId narrows them to one team. */
    synchronized JsonObject conversations(JsonObject user, String teamId, boolean memberBased, boolean onlyTeam,
            int count, String cursor) {
        if (memberBased) {
            member(user, teamId);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject conversation : conversations.values()) {
            JsonObject participant = conversationUser(conversation, string(user, "id"));
            if (participant == null || bool(participant, "isArchived")) {
                continue;
            }
            String conversationTeam = string(conversation, "teamId");
            if ((memberBased || onlyTeam) && !String.valueOf(teamId).equals(conversationTeam)) {
                continue;
            }
            list.add(conversation);
        }
        list.sort(Comparator.comparing((JsonObject c) -> string(c, "lastModifiedTime")).reversed());
        int from = Math.min(offset(cursor), list.size());
        int to = count <= 0 ? list.size() : Math.min(list.size(), from + count);
        JsonArray page = new JsonArray();
        for (JsonObject conversation : list.subList(from, to)) {
            page.add(conversationOut(conversation, memberBased));
        }
        JsonObject response = new JsonObject();
        response.add("conversations", page);
        response.addProperty("nextCursor", to < list.size() ? Integer.toString(to) : "");
        return withUnread(response, user, teamId);
    }

    synchronized JsonObject getConversation(JsonObject user, String teamId, String conversationId) {
        return with("conversation", conversationOut(conversation(user, teamId, conversationId), teamId != null));
    }

    /** Resolves invitees ({cid, email}) to users of the tenant. */
    private List<JsonObject> invitees(JsonObject user, JsonArray list) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement element : list) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject invitee = element.getAsJsonObject();
            JsonObject target = userByAnyId(string(user, "tenantId"), string(invitee, "cid"), string(invitee, "email"));
            if (target == null) {
                throw badRequest("UserNotFound", "Someone invited has no account.", "invitees");
            }
            if (!result.contains(target)) {
                result.add(target);
            }
        }
        return result;
    }

    private JsonObject participant(String userId, String readTime) {
        JsonObject participant = new JsonObject();
        participant.addProperty("userId", userId);
        participant.addProperty("isMutedPermanently", false);
        participant.add("muteUntilTime", JsonNull.INSTANCE);
        participant.addProperty("userLastReadTime", readTime);
        participant.addProperty("isArchived", false);
        return participant;
    }

    /** Builds a message from what the app sent (text and picture attachments). */
    private JsonObject newMessage(JsonObject conversation, JsonObject user, JsonObject body, String time) {
        String text = string(body, "text");
        JsonArray sentAttachments = array(body, "attachments");
        if ((text == null || text.trim().isEmpty()) && sentAttachments.size() == 0) {
            throw badRequest("EmptyMessage", "A message needs text or a picture.", "text");
        }
        String id = string(body, "id");
        if (id == null || id.isEmpty() || findMessage(id) != null) {
            id = newId("MSG_");
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("tenantId", string(conversation, "tenantId"));
        message.addProperty("teamId", string(conversation, "teamId"));
        message.addProperty("conversationId", string(conversation, "id"));
        message.addProperty("text", text == null ? "" : text);
        message.addProperty("creationTime", time);
        message.addProperty("creatorId", string(user, "id"));
        message.addProperty("messageType", "UserComment");
        JsonArray attachments = new JsonArray();
        int index = 0;
        for (JsonElement element : sentAttachments) {
            JsonObject sent = element.getAsJsonObject();
            JsonObject attachment = new JsonObject();
            String uri = string(sent, "uri");
            String data = string(sent, "content");
            if (data != null) {
                byte[] bytes = Base64.getDecoder().decode(data.replaceAll("\\s", ""));
                uri = contentUrl(addBlob(pictureType(bytes), bytes));
            }
            attachment.addProperty("id", string(sent, "id") == null ? newId("ATT_") : string(sent, "id"));
            attachment.addProperty("index", index++);
            attachment.addProperty("messageAttachmentType", string(sent, "messageAttachmentType") == null
                    ? "Picture" : string(sent, "messageAttachmentType"));
            attachment.addProperty("foreignObjectId", string(sent, "foreignObjectId"));
            attachment.addProperty("pictureUrl", uri);
            attachment.addProperty("thumbnailUrl", uri);
            attachment.add("width", sent.has("width") ? sent.get("width") : JsonNull.INSTANCE);
            attachment.add("height", sent.has("height") ? sent.get("height") : JsonNull.INSTANCE);
            attachments.add(attachment);
        }
        message.add("messageAttachments", attachments);
        messages.computeIfAbsent(string(conversation, "id"), key -> new ArrayList<>()).add(message);
        conversation.addProperty("lastModifiedTime", time);
        JsonObject own = conversationUser(conversation, string(user, "id"));
        if (own != null) {
            own.addProperty("userLastReadTime", time);
            own.addProperty("isArchived", false);
        }
        return message;
    }

    private JsonObject findMessage(String id) {
        for (List<JsonObject> list : messages.values()) {
            for (JsonObject message : list) {
                if (id.equals(string(message, "id"))) {
                    return message;
                }
            }
        }
        return null;
    }

    /** Creates a conversation with its first message; teamId null makes it user-based. */
    synchronized JsonObject createConversation(JsonObject user, String teamId, JsonObject body) {
        if (teamId != null) {
            member(user, teamId);
        }
        List<JsonObject> invited = invitees(user, array(body, "invitees"));
        invited.remove(user);
        if (invited.isEmpty()) {
            throw badRequest("NoParticipants", "Choose at least one person.", "invitees");
        }
        String time = now();
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", newId("CONV_"));
        conversation.addProperty("tenantId", string(user, "tenantId"));
        conversation.addProperty("teamId", teamId);
        String type = string(body, "conversationType");
        conversation.addProperty("conversationType", type == null ? (invited.size() > 1 ? "Group" : "Private") : type);
        String title = string(body, "title");
        conversation.addProperty("title", title == null ? "" : title);
        conversation.addProperty("creationTime", time);
        conversation.addProperty("lastModifiedTime", time);
        conversation.add("nextMessageCursor", JsonNull.INSTANCE);
        conversation.addProperty("creatorId", string(user, "id"));
        JsonArray participants = new JsonArray();
        participants.add(participant(string(user, "id"), time));
        for (JsonObject other : invited) {
            participants.add(participant(string(other, "id"), null));
        }
        conversation.add("_users", participants);
        conversations.put(string(conversation, "id"), conversation);
        JsonObject messageBody = body.has("message") && body.get("message").isJsonObject() ? body.getAsJsonObject("message") : new JsonObject();
        newMessage(conversation, user, messageBody, time);
        boolean memberBased = teamId != null;
        notifyEach(participants(conversation), string(user, "id"), memberBased ? "new_conversation" : "new_user_conversation",
                teamId, userId -> with("conversation", conversationOut(conversation, memberBased)));
        return withUnread(with("conversation", conversationOut(conversation, memberBased)), user, teamId);
    }

    synchronized JsonObject messages(JsonObject user, String teamId, String conversationId, int count, String cursor) {
        JsonObject conversation = conversation(user, teamId, conversationId);
        List<JsonObject> list = new ArrayList<>(messages.getOrDefault(conversationId, Collections.emptyList()));
        Collections.reverse(list);
        int from = Math.min(offset(cursor), list.size());
        int to = count <= 0 ? list.size() : Math.min(list.size(), from + count);
        JsonArray page = new JsonArray();
        for (JsonObject message : list.subList(from, to)) {
            page.add(messageOut(conversation, message, false));
        }
        JsonObject response = new JsonObject();
        response.add("messages", page);
        response.addProperty("nextCursor", to < list.size() ? Integer.toString(to) : "");
        return response;
    }

    /** The read times of the conversation's participants, by user or by member. */
    private JsonArray reads(JsonObject conversation, boolean memberIds) {
        JsonArray result = new JsonArray();
        for (JsonElement element : array(conversation, "_users")) {
            JsonObject participant = element.getAsJsonObject();
            JsonObject read = new JsonObject();
            if (memberIds) {
                String memberId = memberIdIn(conversation, string(participant, "userId"));
                if (memberId == null) {
                    continue;
                }
                read.addProperty("memberId", memberId);
            } else {
                read.addProperty("userId", string(participant, "userId"));
            }
            read.add("userLastReadTime", participant.get("userLastReadTime"));
            result.add(read);
        }
        return result;
    }

    synchronized JsonObject createMessage(JsonObject user, String teamId, String conversationId, JsonObject body) {
        JsonObject conversation = conversation(user, teamId, conversationId);
        JsonObject sent = findMessage(String.valueOf(string(body, "id")));
        if (sent != null && conversationId.equals(string(sent, "conversationId"))) {
            // A retry of a message that already arrived answers with the stored one.
            JsonObject response = new JsonObject();
            response.add("message", messageOut(conversation, sent, false));
            response.addProperty("conversationId", conversationId);
            response.addProperty("lastModifiedTime", string(conversation, "lastModifiedTime"));
            response.add("userLastReadTime", conversationUser(conversation, string(user, "id")).get("userLastReadTime"));
            return withUnread(response, user, teamId);
        }
        String time = now();
        JsonObject message = newMessage(conversation, user, body, time);
        boolean memberBased = string(conversation, "teamId") != null && teamId != null;
        notifyEach(participants(conversation), string(user, "id"), memberBased ? "new_message" : "new_user_message",
                memberBased ? teamId : "", userId -> {
                    JsonObject params = new JsonObject();
                    params.addProperty("conversationId", conversationId);
                    params.addProperty("lastModifiedTime", time);
                    params.add("message", messageOut(conversation, message, memberBased));
                    if (!memberBased) {
                        params.addProperty("userId", string(user, "id"));
                    }
                    return params;
                });
        JsonObject response = new JsonObject();
        response.add("message", messageOut(conversation, message, false));
        response.addProperty("conversationId", conversationId);
        response.addProperty("lastModifiedTime", time);
        response.addProperty("userLastReadTime", time);
        return withUnread(response, user, teamId);
    }

    /** The common part of the participant-change notifications. */
    private JsonObject change(JsonObject conversation, JsonObject user, boolean memberBased) {
        JsonObject params = new JsonObject();
        params.addProperty("conversationId", string(conversation, "id"));
        params.addProperty("lastModifiedTime", string(conversation, "lastModifiedTime"));
        if (memberBased) {
            params.addProperty("memberId", memberIdIn(conversation, string(user, "id")));
        } else {
            params.addProperty("userId", string(user, "id"));
        }
        return params;
    }

    synchronized JsonObject addParticipants(JsonObject user, String teamId, String conversationId, JsonObject body) {
        JsonObject conversation = conversation(user, teamId, conversationId);
        List<String> before = participants(conversation);
        List<String> addedUserIds = new ArrayList<>();
        List<String> addedMemberIds = new ArrayList<>();
        JsonArray participants = array(conversation, "_users");
        for (JsonObject other : invitees(user, array(body, "invitees"))) {
            String userId = string(other, "id");
            if (!before.contains(userId) && !addedUserIds.contains(userId)) {
                participants.add(participant(userId, null));
                addedUserIds.add(userId);
                String memberId = memberIdIn(conversation, userId);
                if (memberId != null) {
                    addedMemberIds.add(memberId);
                }
            }
        }
        if (addedUserIds.isEmpty()) {
            throw badRequest("NoParticipants", "Everyone chosen is already in the conversation.", "invitees");
        }
        String time = now();
        conversation.addProperty("lastModifiedTime", time);
        conversationUser(conversation, string(user, "id")).addProperty("userLastReadTime", time);
        if (participants.size() > 2 && "Private".equals(string(conversation, "conversationType"))) {
            conversation.addProperty("conversationType", "Group");
        }
        boolean memberBased = teamId != null;
        JsonObject params = change(conversation, user, memberBased);
        if (memberBased) {
            params.add("addedMemberIds", jsonStrings(addedMemberIds));
            params.add("conversationReads", reads(conversation, true));
        } else {
            params.add("addedUserIds", jsonStrings(addedUserIds));
            params.add("userReads", reads(conversation, false));
        }
        notify(before, string(user, "id"), memberBased ? "new_participants" : "new_user_participants",
                memberBased ? teamId : "", params);
        notify(addedUserIds, string(user, "id"), memberBased ? "new_conversation" : "new_user_conversation",
                memberBased ? teamId : "", with("conversation", conversationOut(conversation, memberBased)));
        JsonObject response = new JsonObject();
        response.addProperty("conversationId", conversationId);
        response.addProperty("lastModifiedTime", time);
        response.addProperty("userLastReadTime", time);
        response.add("addedMemberIds", jsonStrings(addedMemberIds));
        response.add("addedUserIds", jsonStrings(addedUserIds));
        return withUnread(response, user, teamId);
    }

    synchronized JsonObject leaveConversation(JsonObject user, String teamId, String conversationId) {
        JsonObject conversation = conversation(user, teamId, conversationId);
        boolean memberBased = teamId != null;
        String leavingMemberId = memberIdIn(conversation, string(user, "id"));
        array(conversation, "_users").remove(conversationUser(conversation, string(user, "id")));
        conversation.addProperty("lastModifiedTime", now());
        JsonObject params = new JsonObject();
        params.addProperty("conversationId", conversationId);
        params.addProperty("lastModifiedTime", string(conversation, "lastModifiedTime"));
        if (memberBased) {
            params.addProperty("leavingMemberId", leavingMemberId);
            params.add("conversationReads", reads(conversation, true));
        } else {
            params.addProperty("userId", string(user, "id"));
            params.addProperty("leavingUserId", string(user, "id"));
            params.add("userReads", reads(conversation, false));
        }
        notify(participants(conversation), string(user, "id"), memberBased ? "participant_left" : "user_participant_left",
                memberBased ? teamId : "", params);
        JsonObject response = new JsonObject();
        response.addProperty("conversationId", conversationId);
        return withUnread(response, user, teamId);
    }

    synchronized JsonObject setConversationTitle(JsonObject user, String teamId, String conversationId, JsonObject body) {
        JsonObject conversation = conversation(user, teamId, conversationId);
        String title = string(body, "title");
        conversation.addProperty("title", title == null ? "" : title.trim());
        String time = now();
        conversation.addProperty("lastModifiedTime", time);
        conversationUser(conversation, string(user, "id")).addProperty("userLastReadTime", time);
        boolean memberBased = teamId != null;
        JsonObject params = change(conversation, user, memberBased);
        params.addProperty("title", string(conversation, "title"));
        params.add(memberBased ? "conversationReads" : "userReads", reads(conversation, memberBased));
        notify(participants(conversation), string(user, "id"),
                memberBased ? "conversation_title_updated" : "user_conversation_title_updated", memberBased ? teamId : "", params);
        JsonObject response = new JsonObject();
        response.addProperty("conversationId", conversationId);
        response.addProperty("title", string(conversation, "title"));
        response.addProperty("lastModifiedTime", time);
        return withUnread(response, user, teamId);
    }

    synchronized JsonObject setConversationRead(JsonObject user, String teamId, String conversationId, JsonObject body) {
        JsonObject conversation = conversation(user, teamId, conversationId);
        Instant time = instant(string(body, "lastReadTime"));
        Instant modified = instant(conversation, "lastModifiedTime");
        if (time == null || (modified != null && time.isAfter(modified))) {
            time = modified;
        }
        conversationUser(conversation, string(user, "id")).addProperty("userLastReadTime", iso(time));
        boolean memberBased = teamId != null;
        JsonObject params = change(conversation, user, memberBased);
        params.add(memberBased ? "memberReads" : "userReads", reads(conversation, memberBased));
        notify(participants(conversation), string(user, "id"),
                memberBased ? "conversation_read" : "user_conversation_read", memberBased ? teamId : "", params);
        JsonObject response = new JsonObject();
        response.addProperty("conversationId", conversationId);
        response.addProperty("lastModifiedTime", string(conversation, "lastModifiedTime"));
        return withUnread(response, user, teamId);
    }

    synchronized JsonObject setConversationOptions(JsonObject user, String teamId, String conversationId, JsonObject body) {
        JsonObject conversation = conversation(user, teamId, conversationId);
        JsonObject own = conversationUser(conversation, string(user, "id"));
        Boolean muted = flag(body, "isMutedPermanently");
        Boolean archived = flag(body, "isArchived");
        if (muted != null) {
            own.addProperty("isMutedPermanently", muted);
        }
        if (archived != null) {
            own.addProperty("isArchived", archived);
        }
        String muteUntil = string(body, "muteUntilTime");
        if (muteUntil != null) {
            own.addProperty("muteUntilTime", iso(instant(muteUntil)));
        }
        JsonObject response = new JsonObject();
        response.addProperty("conversationId", conversationId);
        response.addProperty("isArchived", bool(own, "isArchived"));
        response.addProperty("isMutedPermanently", bool(own, "isMutedPermanently"));
        response.add("muteUntilTime", own.get("muteUntilTime"));
        return withUnread(response, user, teamId);
    }

    // ---------------------------------------------------------------- files and pictures

    synchronized JsonObject files(JsonObject user, String teamId) {
        member(user, teamId);
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject file : files.values()) {
            if (teamId.equals(string(file, "teamId"))) {
                children.add(file);
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("id", "root-" + teamId);
        root.addProperty("name", "root");
        root.addProperty("isFolder", true);
        root.addProperty("childrenCount", children.size());
        root.add("children", outAll(children));
        return with("value", root);
    }

    synchronized Blob download(JsonObject user, String teamId, String fileId, String format) {
        member(user, teamId);
        JsonObject file = inTeam(files, fileId, teamId, "FileNotFound", "The file");
        if ("pdf".equalsIgnoreCase(format) && !"Pdf".equals(string(file, "fileType"))) {
            throw new ApiError(400, "BadRequest", "This file can't be shown as a PDF.", "FileConversionFailed", "format");
        }
        return blobs.get(string(file, "_blobId"));
    }

    synchronized Blob content(String blobId) {
        Blob blob = blobs.get(blobId);
        if (blob == null) {
            throw notFound("FileNotFound", "The file");
        }
        return blob;
    }

    /** uploadPicture: stores the picture sent and, for a profile picture, puts it on the user. */
    synchronized JsonObject uploadPicture(JsonObject user, JsonObject body) {
        // A profile picture sent empty removes the user's picture.
        boolean profile = bool(body, "isProfilePicture");
        String data = string(body, "picture");
        boolean remove = profile && (data == null || data.isEmpty());
        String url = null;
        if (!remove) {
            if (data == null || data.isEmpty()) {
                throw badRequest("MissingPicture", "No picture was sent.", "picture");
            }
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(data.replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                throw badRequest("InvalidPicture", "The picture is not valid base64.", "picture");
            }
            url = contentUrl(addBlob(pictureType(bytes), bytes));
        }
        JsonObject response = new JsonObject();
        if (profile) {
            user.addProperty("pictureUrl", url);
            updateMembersOf(user);
            response.add("user", out(user));
        }
        response.addProperty("pictureUrl", url);
        return response;
    }
}
