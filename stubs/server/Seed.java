/*
 * Builds each seed entry into a JsonObject record and puts it into the matching Store map, keyed
 * by id (invites by code, messages by conversation id). load() handles the parts in a fixed order
 * because later parts look up earlier ones. Roles, members, tags, time-off reasons, shifts, notes,
 * files and invites go through team(), which throws IllegalArgumentException for an unknown team,
 * and shifts also need an existing member. An entry without an "id" gets one from store.newId with
 * a type prefix. at() builds every time from the base day plus the entry's "day" offset, in the
 * team's zone or UTC.
 */
package server;

/*
 * Stands in for the app's server's database at start: reads a seed file (JSON) into the Store of
 * the server replacement. Times in the seed are given relative to a base day ("day" offsets and
 * "HH:mm" times in the team's time zone), so a seed stays current whenever it is loaded. The
 * sample seed.json beside this file shows every part.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Loads a seed into a Store. Seed parts: baseDay ("today", "monday" for this week's Monday, or a
 * date), flightSettings, minimumApiVersion (optional), tenants, teams, users, roles, members, tags,
 * timeOffReasons, shifts, notes, files, invites and conversations.
 */
final class Seed {

    private final Store store;
    private final LocalDate baseDay;

    private Seed(Store store, LocalDate baseDay) {
        this.store = store;
        this.baseDay = baseDay;
    }

    static void load(Store store, String json) {
        JsonObject seed = new JsonParser().parse(json).getAsJsonObject();
        new Seed(store, baseDay(Store.string(seed, "baseDay"))).load(seed);
    }

    private static LocalDate baseDay(String text) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (text == null || text.equalsIgnoreCase("today")) {
            return today;
        }
        if (text.equalsIgnoreCase("monday")) {
            return today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        }
        return LocalDate.parse(text);
    }

    private static JsonArray list(JsonObject seed, String key) {
        return Store.array(seed, key);
    }

    private static String string(JsonObject object, String key) {
        return Store.string(object, key);
    }

    private static String orElse(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private String id(JsonObject item, String prefix) {
        String id = string(item, "id");
        return id == null ? store.newId(prefix) : id;
    }

    private JsonObject team(String teamId) {
        JsonObject team = store.teams.get(teamId);
        if (team == null) {
            throw new IllegalArgumentException("Seed names an unknown team: " + teamId);
        }
        return team;
    }

    private ZoneId zone(String teamId) {
        String zone = teamId == null ? null : string(team(teamId), "_timeZone");
        return zone == null ? ZoneOffset.UTC : ZoneId.of(zone);
    }

    /** A time from "day" (offset from the base day) and "HH:mm", in the team's zone. */
    private String at(String teamId, int day, String time) {
        LocalTime localTime = time == null ? LocalTime.MIDNIGHT : LocalTime.parse(time);
        Instant instant = baseDay.plusDays(day).atTime(localTime).atZone(zone(teamId)).toInstant();
        return Store.iso(instant);
    }

    private static int day(JsonObject item) {
        JsonElement day = item.get("day");
        return day == null ? 0 : day.getAsInt();
    }

    private void load(JsonObject seed) {
        if (seed.has("flightSettings")) {
            store.flightSettings = seed.getAsJsonObject("flightSettings");
        }
        if (seed.has("minimumApiVersion")) {
            store.minimumApiVersion = seed.get("minimumApiVersion").getAsInt();
        }
        for (JsonElement element : list(seed, "tenants")) {
            tenant(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "teams")) {
            team(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "users")) {
            user(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "roles")) {
            role(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "members")) {
            member(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "tags")) {
            tag(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "timeOffReasons")) {
            timeOffReason(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "shifts")) {
            shifts(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "notes")) {
            note(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "files")) {
            file(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "invites")) {
            invite(element.getAsJsonObject());
        }
        for (JsonElement element : list(seed, "conversations")) {
            conversation(element.getAsJsonObject());
        }
    }

    private void tenant(JsonObject item) {
        JsonObject tenant = new JsonObject();
        tenant.addProperty("id", id(item, "TNT_"));
        tenant.addProperty("name", string(item, "name"));
        tenant.addProperty("domain", string(item, "domain"));
        tenant.add("_extensibilityLinks", list(item, "extensibilityLinks"));
        store.tenants.put(string(tenant, "id"), tenant);
    }

    private void team(JsonObject item) {
        JsonObject team = new JsonObject();
        String id = id(item, "TEAM_");
        team.addProperty("id", id);
        team.addProperty("tenantId", string(item, "tenantId"));
        team.addProperty("name", string(item, "name"));
        team.addProperty("fileStorageUrl", store.baseUrl + "api/tenants/" + string(item, "tenantId") + "/teams/" + id + "/files");
        team.addProperty("fileStorageId", "files-" + id);
        team.addProperty("_timeZone", orElse(string(item, "timeZone"), "UTC"));
        team.addProperty("_startDayOfWeek", orElse(string(item, "startDayOfWeek"), "Sunday"));
        store.teams.put(id, team);
    }

    private void user(JsonObject item) {
        JsonObject user = new JsonObject();
        String id = id(item, "USER_");
        String firstName = orElse(string(item, "firstName"), "");
        String lastName = orElse(string(item, "lastName"), "");
        user.addProperty("id", id);
        user.addProperty("userId", id);
        user.addProperty("tenantId", string(item, "tenantId"));
        user.addProperty("upn", string(item, "email"));
        user.addProperty("primaryEmail", string(item, "email"));
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", lastName);
        user.addProperty("displayName", orElse(string(item, "displayName"), (firstName + " " + lastName).trim()));
        user.addProperty("phoneNumber", string(item, "phoneNumber"));
        user.addProperty("verifiedPhoneNumber", Store.bool(item, "phoneVerified") ? string(item, "phoneNumber") : null);
        user.addProperty("locale", orElse(string(item, "locale"), "en-US"));
        user.add("pictureUrl", JsonNull.INSTANCE);
        if (item.has("picture")) {
            JsonObject picture = item.getAsJsonObject("picture");
            user.addProperty("pictureUrl", store.contentUrl(store.addBlob(string(picture, "contentType"),
                    Base64.getDecoder().decode(string(picture, "base64")))));
        }
        store.users.put(id, user);
    }

    private void role(JsonObject item) {
        JsonObject role = new JsonObject();
        String teamId = string(item, "teamId");
        role.addProperty("id", id(item, "ROLE_"));
        role.addProperty("tenantId", string(team(teamId), "tenantId"));
        role.addProperty("teamId", teamId);
        role.addProperty("name", string(item, "name"));
        role.addProperty("isAdmin", Store.bool(item, "isAdmin"));
        role.addProperty("state", "Active");
        role.addProperty("eTag", store.newTag());
        store.roles.put(string(role, "id"), role);
    }

    /** A member of a team; one without a user is an invited person, named in the seed. */
    private void member(JsonObject item) {
        JsonObject member = new JsonObject();
        String teamId = string(item, "teamId");
        String userId = string(item, "userId");
        member.addProperty("id", id(item, "MBER_"));
        member.addProperty("tenantId", string(team(teamId), "tenantId"));
        member.addProperty("teamId", teamId);
        member.addProperty("userId", userId);
        JsonObject user = userId == null ? null : store.users.get(userId);
        if (user != null) {
            Store.copyUserToMember(user, member);
        } else {
            String firstName = orElse(string(item, "firstName"), "");
            String lastName = orElse(string(item, "lastName"), "");
            member.addProperty("firstName", firstName);
            member.addProperty("lastName", lastName);
            member.addProperty("displayName", (firstName + " " + lastName).trim());
            member.add("pictureUrl", JsonNull.INSTANCE);
            member.addProperty("phoneNumber", string(item, "phoneNumber"));
            member.addProperty("email", string(item, "email"));
        }
        member.addProperty("state", orElse(string(item, "state"), user == null ? "Invited" : "Active"));
        member.addProperty("eTag", store.newTag());
        int index = 0;
        for (JsonObject other : store.members.values()) {
            index += teamId.equals(string(other, "teamId")) ? 1 : 0;
        }
        member.addProperty("index", index);
        member.add("roleIds", list(item, "roleIds"));
        store.members.put(string(member, "id"), member);
    }

    private void tag(JsonObject item) {
        JsonObject tag = new JsonObject();
        String teamId = string(item, "teamId");
        tag.addProperty("id", id(item, "TAG_"));
        tag.addProperty("tenantId", string(team(teamId), "tenantId"));
        tag.addProperty("teamId", teamId);
        tag.addProperty("name", string(item, "name"));
        tag.addProperty("state", "Active");
        tag.addProperty("eTag", store.newTag());
        tag.add("memberIds", list(item, "memberIds"));
        store.tags.put(string(tag, "id"), tag);
    }

    private void timeOffReason(JsonObject item) {
        JsonObject reason = new JsonObject();
        String teamId = string(item, "teamId");
        int index = 0;
        for (JsonObject other : store.timeOffReasons.values()) {
            index += teamId.equals(string(other, "teamId")) ? 1 : 0;
        }
        reason.addProperty("id", id(item, "TOR_"));
        reason.addProperty("tenantId", string(team(teamId), "tenantId"));
        reason.addProperty("teamId", teamId);
        reason.addProperty("name", string(item, "name"));
        reason.addProperty("timeOffReasonType", orElse(string(item, "timeOffReasonType"), "Custom"));
        reason.addProperty("isPaid", Store.bool(item, "isPaid"));
        reason.addProperty("index", index);
        reason.addProperty("eTag", store.newTag());
        reason.addProperty("isHidden", false);
        reason.addProperty("state", "Active");
        reason.addProperty("iconType", string(item, "iconType"));
        store.timeOffReasons.put(string(reason, "id"), reason);
    }

    /** One shift, or one per day when the item lists "days". */
    private void shifts(JsonObject item) {
        if (item.has("days")) {
            for (JsonElement day : list(item, "days")) {
                JsonObject copy = item.deepCopy();
                copy.remove("days");
                copy.remove("id");
                copy.addProperty("day", day.getAsInt());
                shift(copy);
            }
        } else {
            shift(item);
        }
    }

    private void shift(JsonObject item) {
        String teamId = string(item, "teamId");
        String memberId = string(item, "memberId");
        if (!store.members.containsKey(memberId)) {
            throw new IllegalArgumentException("Seed shift names an unknown member: " + memberId);
        }
        int day = day(item);
        String start = at(teamId, day, string(item, "start"));
        String endTime = string(item, "end");
        // An end at or before the start is on the next day (00:00 to 00:00 is a whole day).
        int endDay = endTime != null && !LocalTime.parse(endTime).isAfter(LocalTime.parse(orElse(string(item, "start"), "00:00")))
                ? day + 1 : day;
        JsonObject shift = new JsonObject();
        shift.addProperty("id", id(item, "SHFT_"));
        shift.addProperty("tenantId", string(team(teamId), "tenantId"));
        shift.addProperty("teamId", teamId);
        shift.addProperty("memberId", memberId);
        shift.addProperty("shiftType", orElse(string(item, "shiftType"), "Working"));
        shift.addProperty("title", string(item, "title"));
        shift.addProperty("startTime", start);
        shift.addProperty("endTime", at(teamId, endDay, endTime));
        shift.addProperty("notes", string(item, "notes"));
        shift.addProperty("theme", string(item, "theme"));
        shift.addProperty("state", "Active");
        shift.addProperty("eTag", store.newTag());
        shift.addProperty("timeOffReasonId", string(item, "timeOffReasonId"));
        shift.add("tagIds", list(item, "tagIds"));
        JsonArray breaks = new JsonArray();
        for (JsonElement element : list(item, "breaks")) {
            JsonObject sent = element.getAsJsonObject();
            JsonObject shiftBreak = new JsonObject();
            shiftBreak.addProperty("id", store.newId("BRK_"));
            shiftBreak.addProperty("duration", sent.get("minutes").getAsInt());
            shiftBreak.addProperty("breakType", orElse(string(sent, "breakType"), "Unpaid"));
            shiftBreak.addProperty("startTime", at(teamId, day, string(sent, "start")));
            breaks.add(shiftBreak);
        }
        shift.add("breaks", breaks);
        shift.addProperty("_published", !item.has("published") || Store.bool(item, "published"));
        store.shifts.put(string(shift, "id"), shift);
    }

    /** A day note: from the day's midnight to the next, in the team's zone. */
    private void note(JsonObject item) {
        String teamId = string(item, "teamId");
        int day = day(item);
        JsonObject note = new JsonObject();
        note.addProperty("id", id(item, "NOTE_"));
        note.addProperty("tenantId", string(team(teamId), "tenantId"));
        note.addProperty("teamId", teamId);
        note.addProperty("noteType", "Day");
        note.addProperty("startTime", at(teamId, day, null));
        note.addProperty("endTime", at(teamId, day + 1, null));
        note.addProperty("text", string(item, "text"));
        note.addProperty("state", "Active");
        note.addProperty("eTag", store.newTag());
        store.notes.put(string(note, "id"), note);
    }

    private void file(JsonObject item) {
        String teamId = string(item, "teamId");
        JsonObject team = team(teamId);
        byte[] bytes = Base64.getDecoder().decode(string(item, "base64"));
        String blobId = store.addBlob(string(item, "contentType"), bytes);
        String id = id(item, "FILE_");
        String time = at(teamId, day(item), orElse(string(item, "time"), "09:00"));
        JsonObject creator = store.users.get(string(item, "createdByUserId"));
        JsonObject identity = new JsonObject();
        identity.addProperty("id", string(creator, "id"));
        identity.addProperty("displayName", string(creator, "displayName"));
        JsonObject createdBy = new JsonObject();
        createdBy.add("user", identity);
        JsonObject file = new JsonObject();
        file.addProperty("id", id);
        file.addProperty("teamId", teamId);
        file.addProperty("name", string(item, "name"));
        file.addProperty("isFolder", false);
        file.addProperty("cTag", store.newTag());
        file.addProperty("eTag", store.newTag());
        file.addProperty("fileType", string(item, "fileType"));
        file.addProperty("createdDateTime", time);
        file.addProperty("lastModifiedDateTime", time);
        file.addProperty("childrenCount", 0);
        file.addProperty("size", bytes.length);
        file.addProperty("webUrl", store.contentUrl(blobId));
        file.addProperty("downloadUrl", store.baseUrl + "api/tenants/" + string(team, "tenantId") + "/teams/" + teamId
                + "/files/" + id + "/download");
        file.add("createdBy", createdBy);
        file.addProperty("_blobId", blobId);
        store.files.put(id, file);
    }

    private void invite(JsonObject item) {
        String teamId = string(item, "teamId");
        JsonObject team = team(teamId);
        JsonObject tenant = store.tenants.get(string(team, "tenantId"));
        JsonObject sender = store.users.get(string(item, "senderUserId"));
        JsonObject invite = new JsonObject();
        invite.addProperty("inviteCode", string(item, "code"));
        invite.addProperty("email", string(item, "email"));
        invite.addProperty("tenantId", string(team, "tenantId"));
        invite.addProperty("tenantDomain", tenant == null ? null : string(tenant, "domain"));
        invite.addProperty("teamId", teamId);
        invite.addProperty("teamName", string(team, "name"));
        invite.addProperty("senderFirstName", sender == null ? null : string(sender, "firstName"));
        invite.addProperty("senderLastName", sender == null ? null : string(sender, "lastName"));
        invite.addProperty("receiverFirstName", string(item, "firstName"));
        invite.addProperty("receiverLastName", string(item, "lastName"));
        invite.addProperty("identityProviderType", "OrgID");
        invite.addProperty("_state", "Pending");
        invite.addProperty("_phoneNumber", string(item, "phoneNumber"));
        invite.addProperty("_memberId", string(item, "memberId"));
        store.invites.put(string(item, "code"), invite);
    }

    /** A conversation with its messages; "teamId" absent makes it a user-based one. */
    private void conversation(JsonObject item) {
        String teamId = string(item, "teamId");
        String id = id(item, "CONV_");
        JsonArray messages = list(item, "messages");
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", id);
        conversation.addProperty("tenantId", string(store.users.get(string(item, "creatorUserId")), "tenantId"));
        conversation.addProperty("teamId", teamId);
        conversation.addProperty("conversationType", orElse(string(item, "conversationType"), "Group"));
        conversation.addProperty("title", orElse(string(item, "title"), ""));
        conversation.add("nextMessageCursor", JsonNull.INSTANCE);
        conversation.addProperty("creatorId", string(item, "creatorUserId"));
        String first = null;
        String last = null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : messages) {
            JsonObject sent = element.getAsJsonObject();
            String time = at(teamId, day(sent), string(sent, "time"));
            first = first == null ? time : first;
            last = time;
            JsonObject message = new JsonObject();
            message.addProperty("id", store.newId("MSG_"));
            message.addProperty("tenantId", string(conversation, "tenantId"));
            message.addProperty("teamId", teamId);
            message.addProperty("conversationId", id);
            message.addProperty("text", string(sent, "text"));
            message.addProperty("creationTime", time);
            message.addProperty("creatorId", string(sent, "userId"));
            message.addProperty("messageType", "UserComment");
            message.add("messageAttachments", new JsonArray());
            list.add(message);
        }
        String now = Store.now();
        conversation.addProperty("creationTime", orElse(first, now));
        conversation.addProperty("lastModifiedTime", orElse(last, now));
        JsonArray participants = new JsonArray();
        for (JsonElement userId : list(item, "userIds")) {
            JsonObject participant = new JsonObject();
            participant.addProperty("userId", userId.getAsString());
            participant.addProperty("isMutedPermanently", false);
            participant.add("muteUntilTime", JsonNull.INSTANCE);
            // A participant has read up to the last message they wrote, or everything with readByAll.
            String read = null;
            for (JsonObject message : list) {
                if (userId.getAsString().equals(string(message, "creatorId"))) {
                    read = string(message, "creationTime");
                }
            }
            if (Store.bool(item, "readByAll")) {
                read = orElse(last, now);
            }
            participant.addProperty("userLastReadTime", read);
            participant.addProperty("isArchived", false);
            participants.add(participant);
        }
        conversation.add("_users", participants);
        store.conversations.put(id, conversation);
        store.messages.put(id, list);
    }
}
