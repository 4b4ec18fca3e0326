/*
 * Declares listener interfaces for network results, most of them pairing a success method that
 * carries the result with a failure method. Failure hooks that return a boolean, such as
 * StringErrorCallback.onError, let the implementer give an answer back. Several members are empty
 * subinterfaces of same-named top-level types in the callback package (LoginCallback of one in
 * callback.listener). They add no methods and only give those types a ServiceCallbacks.X name.
 */
package ols.microsoft.com.shiftr.callback;

import java.util.List;

import microsoft.com.shiftr.model.Conversation;
import microsoft.com.shiftr.model.ExternalLink;
import microsoft.com.shiftr.model.Message2;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.ShiftRequest;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.User;
import microsoft.com.shiftr.model.WorkPreference;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.TeamResponse;
import ols.microsoft.com.shiftr.network.model.response.UserLocationResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;

/**
 * Service-level listeners. Unlike most of Callbacks, most have a failure path: onFailure, onError
 * or onNetworkError.
 */
public class ServiceCallbacks {
    public static interface RequestCallback {
        void onSuccess(ShiftRequest result);

        void onFailure();
    }

    public interface PayloadCallback {
        void onResult(Shift result);

        void onFailure();
    }

    /**
     * On success it receives both the request and the id of the shift it updated.
     */
    public static interface RequestMessageCallback {
        void onSuccess(ShiftRequest result, String updatedShiftId);

        void onFailure();
    }

    /**
     * onFinished reports a fetch that did not complete.
     */
    public static interface RequestsListCallback {
        void onLoaded(List<ShiftRequest> result);

        void onFinished();
    }

    public static interface RequestListCallback {
        void onSuccess(List<ShiftRequest> result);

        void onFailure();
    }

    public static interface StringCallback {
        void onSuccess(String result);

        void onFailure();
    }

    public static interface StringPairCallback {
        void onSuccess(String requestId, String shiftId);

        void onFailure();
    }

    /**
     * Adds nothing to the top-level IntErrorCallback. An implementation of this nested type can be
     * passed where the top-level type is expected, but not the other way round. The same holds for
     * the other empty subinterfaces below.
     */
    public static interface IntErrorCallback extends ols.microsoft.com.shiftr.callback.IntErrorCallback {
    }

    public static interface StringErrorCallback {
        void onSuccess(String result);

        /**
         * Returns a boolean, unlike the void onSuccess, so the invoking code can read an answer
         * from the implementer.
         */
        boolean onError(NetworkError networkError);
    }

    public interface InviteErrorCallback extends ols.microsoft.com.shiftr.callback.InviteErrorCallback {
    }

    public interface InvitesCallback extends ols.microsoft.com.shiftr.callback.InvitesCallback {
    }

    public static interface WorkPreferenceListCallback {
        void onWorkPreferencesUpdated(List<WorkPreference> result);
        void onFailure();
    }

    /**
     * onError returns true when the failure was handled.
     */
    public static interface ListOrFlagCallback {
        void onListLoaded(List<User> result);
        boolean onError();
    }

    public static interface GroupsCallback {
        void onMessages(List<Message2> result);
        void onError();
    }

    public static interface ConversationCallback {
        void onSuccess(Conversation result);
        void onFailure();
    }

    public static interface ShiftsCallback {
        void onTeamsReady(List<Team> teams);

        void onFailure();
    }

    public static interface ShiftsListCallback {
        void onConversationsFetched(List<Conversation> result);

        void onFetchFailed();
    }

    /**
     * Has no failure hook: onComplete is its only signal.
     */
    public static interface SimpleCallback {
        void onComplete();
    }

    public static interface ShiftCallback {
        void onSuccess(Conversation result);
        void onFailure();
    }

    public static interface ShiftListCallback {
        void onSuccess(List<ExternalLink> result);
        void onFailure();
    }

    public static interface UserInvitesCallback extends ols.microsoft.com.shiftr.callback.UserInvitesCallback {
    }

    public static interface UserTeamCallback extends ols.microsoft.com.shiftr.callback.UserTeamCallback {
    }

    public interface VoidCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * VoidCallback, ResultCallback and OutcomeCallback have the same two methods but are distinct
     * types. An object implementing one cannot be passed where another is required.
     */
    public interface ResultCallback {
        void onSuccess();
        void onFailure();
    }

    public interface OutcomeCallback {
        void onSuccess();
        void onFailure();
    }

    public interface NetworkErrorCallback extends ols.microsoft.com.shiftr.callback.NetworkErrorCallback {
    }

    public static interface ExceptionCallback extends ols.microsoft.com.shiftr.callback.ExceptionCallback {
    }

    /**
     * The same sign-in callback that NetworkService takes, so an implementation passes straight in.
     */
    public static interface LoginCallback extends ols.microsoft.com.shiftr.callback.listener.LoginCallback {
    }
}
