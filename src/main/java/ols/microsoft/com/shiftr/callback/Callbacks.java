/*
 * Groups single-method and small listener interfaces that hand back model objects, lists, maps and
 * counts. Each is nested, so callers name it as Callbacks.X. The payload type comes from each
 * method signature, not the interface name: ShiftListCallback carries conversations, ShiftCallback
 * a user and KeyListCallback notes. Methods carry results only, apart from the failure hooks of
 * ActionCallback, WorkPreferencesCallback, ItemsCallback and DownloadCallback.
 */
package ols.microsoft.com.shiftr.callback;

import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ConversationToUser;
import microsoft.com.shiftr.model.ExternalLink;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.SharedFile;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.TimeOffReason;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.network.NetworkError;

/**
 * Success-only listeners for local tasks and loaders. Apart from the few with a failure path, they have
 * no error path. Several names here also exist in ServiceCallbacks with different payloads, so
 * imports must be qualified.
 */
public class Callbacks {
    public static interface RequestCallback {
        void onResult(ShiftRequest result);
    }

    /**
     * ShiftRequestBucketTask delivers to this interface on the main thread. The list has repeated
     * ids removed, with pending requests ahead of closed ones.
     */
    public static interface RequestListCallback {
        void onLoaded(List<ShiftRequest> result);
    }

    public static interface ShiftListCallback {
        void onConversationsLoaded(List<Conversation> result);
    }

    public static interface ItemListCallback {
        void onLoaded(List<TimeOffReason> result);
    }

    public static interface ShiftCallback {
        void handleUser(User result);
    }

    public static interface FormCallback {
        void onMemberLoaded(Member result);
    }

    public static interface FormListCallback {
        void handleMembers(List<Member> result);
    }

    public static interface FormMapCallback {
        void onMapLoaded(HashMap<String, Member> items);
    }

    /**
     * ShiftCountTask fills this map with member ids as keys and summed worked minutes as values,
     * and calls it from onPostExecute on the main thread.
     */
    public static interface CountsCallback {
        void onCountsReady(HashMap<String, Integer> result);
    }

    public static interface GroupCallback {
        void onMessage(Message2 result);
    }

    public static interface GroupChangeCallback {
        void onMessageSent(Message2 result);
        void onMessageSendComplete();
    }

    public static interface GroupListCallback {
        void onMessages(List<Message2> result);
    }

    public static interface SingleCallback {
        void onResult(Conversation result);
    }

    public static interface ShiftListLoadCallback {
        void handleUsers(List<User> result);
    }

    public static interface GroupsCallback {
        void onSuccess(List<Message2> result);
    }

    public static interface BucketCallback {
        void onResult(ConversationToUser result);
    }

    public static interface BucketListCallback {
        void onResult(List<ConversationToUser> result);
    }

    /**
     * onFailure returns a boolean that the invoking code can read, unlike the void onSuccess.
     */
    public static interface ActionCallback {
        void onSuccess();
        boolean onFailure();
    }

    public static interface WorkPreferencesCallback {
        void onResult(List<WorkPreference> result);
        void onFailure();
    }

    public static interface KeyListCallback {
        void onResult(List<Note> results);
    }

    public interface EntriesCallback {
        void onEntriesLoaded(List<ExternalLink> results);
    }

    public interface ItemsCallback {
        void onItemsLoaded(List<SharedFile> pItems);
        void onLoadFailed();
    }

    /**
     * The only interface here that both reports progress and is asked something back: the
     * implementer answers isCancelled. onTaskCreated passes an AsyncTask whose progress type is
     * Double, matching onProgress.
     */
    public interface DownloadCallback {
        void onProgress(double value);
        void onTaskCreated(AsyncTask<Void, Double, Integer> downloadTask);
        void onDownloaded(SharedFile pFile, File pNewFile);
        void onStart();
        void onError(NetworkError pError);
        boolean isCancelled();
    }

    public static interface PayloadListCallback {
        void onShiftsLoaded(List<Shift> result);
    }

    public static interface PayloadCallback {
        void onSuccess(Shift result);
    }

    public interface FinishCallback {
        void onFinished();
    }
}
