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
 * Service-level listeners. Unlike most of Callbacks, each has a failure path: onFailure,
 * onNetworkError or onException.
 */
public class ServiceCallbacks {
    public static interface RequestCallback {
        void onSuccess(ShiftRequest result);

        void onFailure();
    }

    public interface PayloadCallback {
        void onSuccess(Shift result);

        void onFailure();
    }

    public static interface RequestMessageCallback {
        void onSuccess(ShiftRequest result, String additionalStuff);

        void onFailure();
    }

    /**
     * Same shape as RequestListCallback below, but the two types are not interchangeable.
     */
    public static interface RequestsListCallback {
        void onSuccess(List<ShiftRequest> result);

        void onFailure();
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
        void onSuccess(String result, String moreStuff);

        void onFailure();
    }

    /**
     * onNetworkError returns a boolean, so implementers must decide a result for every error.
     */
    public static interface IntErrorCallback {
        void onSuccess(int result);

        boolean onNetworkError(NetworkError networkError);
    }

    public static interface StringErrorCallback {
        void onSuccess(String result);

        boolean onNetworkError(NetworkError networkError);
    }

    public interface InviteErrorCallback {
        void onSuccess(InviteResponse invite);
        boolean onNetworkError(NetworkError networkError);
    }

    public interface InvitesCallback {
        void onSuccess(List<InviteResponse> teams);

        void onFailure();
    }

    public static interface WorkPreferenceListCallback {
        void onSuccess(List<WorkPreference> result);
        void onFailure();
    }

    /**
     * Has no failure method, so a failed call cannot be reported through it.
     */
    public static interface ListOrFlagCallback {
        void onSuccess(List<User> result);
        boolean isActive();
    }

    public static interface GroupsCallback {
        void onSuccess(List<Message2> result);
        void onFailure();
    }

    public static interface ConversationCallback {
        void onSuccess(Conversation result);
        void onFailure();
    }

    public static interface ShiftsCallback {
        void onSuccess(List<Team> teams);

        void onFailure();
    }

    public static interface ShiftsListCallback {
        void onSuccess(List<Conversation> result);

        void onFailure();
    }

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

    /**
     * onUserLoaded is a separate step from onSuccess, so implementers handle the user and the team
     * and invite lists in two calls.
     */
    public static interface UserInvitesCallback {
        void onUserLoaded(UserResponse thisUser);
        void onSuccess(List<UserLocationResponse> teams, List<InviteResponse> invites);
        boolean onNetworkError(NetworkError error);
    }

    public static interface UserTeamCallback {
        void onSuccess(UserResponse response, TeamResponse teams);
        boolean onNetworkError(NetworkError error);
    }

    /**
     * VoidCallback, ResultCallback and OutcomeCallback have the same methods but are distinct
     * types.
     */
    public interface VoidCallback {
        void onSuccess();
        void onFailure();
    }

    public interface ResultCallback {
        void onSuccess();
        void onFailure();
    }

    public interface OutcomeCallback {
        void onSuccess();
        void onFailure();
    }

    public interface NetworkErrorCallback {
        void onSuccess();

        boolean onNetworkError(NetworkError error);
    }

    public static interface ExceptionCallback {
        void onException(Exception exception);

        void onSuccess();
    }

    /**
     * Inherits onSuccess() and onException, so implementers must provide both onSuccess overloads,
     * plus onNetworkError and onCancelled.
     */
    public static interface LoginCallback extends ExceptionCallback {
        void onSuccess(UserResponse user);

        boolean onNetworkError(NetworkError pE);

        void onCancelled();
    }
}
