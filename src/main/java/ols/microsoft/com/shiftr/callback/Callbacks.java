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
 * Success-only listeners for local tasks and loaders. Apart from the few with onFailure, they have
 * no error path. Several names here also exist in ServiceCallbacks with different payloads, so
 * imports must be qualified.
 */
public class Callbacks {
    public static interface RequestCallback {
        void onSuccess(ShiftRequest result);
    }

    /**
     * ShiftRequestBucketTask delivers its labelled, ordered list through this.
     */
    public static interface RequestListCallback {
        void onSuccess(List<ShiftRequest> result);
    }

    public static interface ShiftListCallback {
        void onSuccess(List<Shift> result);
    }

    public static interface ItemListCallback {
        void onSuccess(List<TimeOffReason> result);
    }

    public static interface ShiftCallback {
        void onSuccess(Shift result);
    }

    public static interface FormCallback {
        void onSuccess(Member result);
    }

    public static interface FormListCallback {
        void onSuccess(List<Member> result);
    }

    public static interface FormMapCallback {
        void onSuccess(HashMap<String, Member> items);
    }

    /**
     * Keys are member ids and values are summed worked minutes, as built by ShiftCountTask.
     */
    public static interface CountsCallback {
        void onSuccess(HashMap<String, Integer> result);
    }

    public static interface GroupCallback {
        void onSuccess(Message2 result);
    }

    public static interface GroupChangeCallback {
        void onSuccess(Message2 result);
        void onFailure();
    }

    public static interface GroupListCallback {
        void onSuccess(List<Message2> result);
    }

    public static interface SingleCallback {
        void onSuccess(Conversation result);
    }

    public static interface ShiftListLoadCallback {
        void onSuccess(List<User> result);
    }

    public static interface GroupsCallback {
        void onSuccess(List<Message2> result);
    }

    public static interface BucketCallback {
        void onSuccess(ConversationToUser result);
    }

    public static interface BucketListCallback {
        void onSuccess(List<ConversationToUser> result);
    }

    /**
     * isActive lets the caller ask whether the listener still wants onComplete.
     */
    public static interface ActionCallback {
        void onComplete();
        boolean isActive();
    }

    public static interface WorkPreferencesCallback {
        void onSuccess(List<WorkPreference> result);
        void onFailure();
    }

    public static interface KeyListCallback {
        void onSuccess(List<Note> results);
    }

    public interface EntriesCallback {
        void onSuccess(List<ExternalLink> results);
    }

    public interface ItemsCallback {
        void onSuccess(List<SharedFile> pItems);
        void onFailure();
    }

    public interface DownloadCallback {
        void onProgress(double value);
        /**
         * The task's progress type is Double, matching onProgress, so the caller can keep the
         * task, for example to cancel it.
         */
        void onTaskCreated(AsyncTask<Void, Double, Integer> downloadTask);
        void onDownloaded(SharedFile pFile, File pNewFile);
        void onFailure();
        void onNetworkError(NetworkError pError);
        boolean isActive();
    }

    public static interface PayloadListCallback {
        void onSuccess(List<Conversation> result);
    }

    public static interface PayloadCallback {
        void onSuccess(User result);
    }

    public interface FinishCallback {
        void onComplete();
    }
}
