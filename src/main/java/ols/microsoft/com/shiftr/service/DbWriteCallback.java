package ols.microsoft.com.shiftr.service;

import org.greenrobot.greendao.async.AsyncOperation;

/**
 * Follow-up work for one queued async database operation. ShiftrDataService keeps it in
 * pendingCallbacks under the operation's sequence number and runs it when that operation completes
 * without failure.
 */
public interface DbWriteCallback {
    void onAsyncOperationCompleted(AsyncOperation operation);
}
