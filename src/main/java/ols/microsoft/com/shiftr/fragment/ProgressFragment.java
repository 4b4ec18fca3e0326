package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.view.View;

import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.network.ShiftrGcmListenerService;
import ols.microsoft.com.shiftr.ratings.Logger;
import ols.microsoft.com.shiftr.session.SessionManager;

import org.greenrobot.eventbus.EventBus;

/**
 * A fragment that keeps track of the blocking progress view state and posts it on the event bus.
 */
public abstract class ProgressFragment extends DataServiceFragment {
    /**
     * true if progress is currently being displayed
     */
    protected boolean showingProgress = false;

    /**
     * Sets an empty arguments {@link Bundle} on the fragment.
     *
     * @param fragment The fragment instance to add the arguments to.
     */
    public static ProgressFragment attachArguments(final ProgressFragment fragment) {
        // Subclass factories call this on a fresh instance, and the same object is returned so the
        // call can be chained.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Notification id to be cleared on data ready.
     */
    public int getNotificationId() {
        // Zero is the value for fragments that do not override it. Subclasses that do override it
        // usually override isNotificationClearable as well.
        return 0;
    }

    /**
     * Passed along when the notification is cleared on data ready.
     */
    public boolean isNotificationClearable() {
        return false;
    }

    /**
     * Subclasses that override this call super.onDataReady().
     */
    @Override
    public void onDataReady() {
        // This runs on every data-ready call, whether or not the user is signed in.
        ShiftrGcmListenerService.clearNotificationId(getContext(), getNotificationId(), isNotificationClearable());

        // Sync with the server when signed in
        if (SessionManager.getInstance().isLoggedIn()) {
            // Passing a null callback means the result of this sync is not observed here.
            dataService.sync(
                    false,
                    (Callbacks.FinishCallback) null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ShiftrGcmListenerService.resetSendingNotifications(getContext());

        Logger.logDebug("Navigation", "onPause: " + getClass().toString());
    }

    public boolean shouldRetainProgress() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // This is the same key written in onSaveInstanceState. If the key is missing,
            // getBoolean returns false, so progress starts hidden.
            showingProgress = savedInstanceState.getBoolean("showBlockingProgressViewKey");
        }

        // Re-apply the current progress state
        setProgressVisible(showingProgress);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("showBlockingProgressViewKey", showingProgress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // The same restore and re-apply also happen in onViewCreated. Repeating them sends the
            // same state again.
            showingProgress = savedInstanceState.getBoolean("showBlockingProgressViewKey");
        }

        // Re-apply the current progress state
        setProgressVisible(showingProgress);

    }

    /**
     * Updates the UI progress visibility state to match the passed value.
     */
    protected void setProgressVisible(boolean visible) {
        // The flag is stored first, so onSaveInstanceState and onResume always re-apply the most
        // recently requested state.
        showingProgress = visible;
        if (visible)
            EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
        else
            EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
    }

    @Override
    public void onResume() {
        // The progress state is re-applied on every resume, because the blocking view is driven
        // only by these events.
        super.onResume();

        // Post the current progress state again
        setProgressVisible(showingProgress);

        Logger.logDebug("Navigation", "onResume: " + getClass().toString());
    }
}
