package ols.microsoft.com.shiftr.service;

import java.util.List;

import ols.microsoft.com.shiftr.network.model.notification.NotificationWrapper;

/**
 * Result of one call to the sync feed. onSynced gets the parsed notifications with the next sync
 * key; onDataReset reports a failed call, with true when the local data must be reset.
 */
public interface SyncCallback {
    void onSynced(List<NotificationWrapper> notifications, String nextSyncKey);

    void onDataReset(boolean resetData);
}
