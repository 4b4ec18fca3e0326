package ols.microsoft.com.shiftr.network.commands;

import com.google.gson.JsonArray;

/**
 * The notifications queued for this device since a sync key, each a JSON string of a NotificationWrapper, and the next sync key.
 */
public class Sync {

    public static class JsonResponse {
        public JsonArray notifications;
        public String nextSyncKey;
    }
}
