package ols.microsoft.com.shiftr.network.model.notification;

import com.google.gson.JsonObject;

/**
 * One entry of the sync feed. method names the change, teamId the team it belongs to (empty for
 * changes outside a team), and params holds the payload that the method's notification class
 * parses. The unread counts, when present, are the badge counts after the change.
 */
public class NotificationWrapper {
    public String method;
    public String teamId;
    public JsonObject params;
    public Integer unreadUserConversations;
    public Integer unreadTeamConversations;
    public Integer unreadConversations;
    public Integer unreadShiftRequests;
}
