/*
 * Base activity that stays bound to ShiftrDataService for its whole life and reacts to
 * session-wide events. onCreate binds the service and onDestroy unbinds it. When the binder
 * arrives with a ready service, startDataSync runs: it either logs out or runs the service's
 * start-up calls and then the time-zone check. EventBus registration lasts from onResume to
 * onPause, so sticky team-clear and re-auth events arrive when the activity resumes, and a session
 * found logged out on resume goes straight back to login. Subclasses change this behaviour through
 * requiresLogin and onDataServiceLost.
 */
package ols.microsoft.com.shiftr.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.util.Date;
import java.util.TimeZone;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.sharedhelperutils.instrumentation.ITimedEvent;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Team;
import ols.microsoft.com.shiftr.service.DataService;
import ols.microsoft.com.shiftr.service.ShiftrDataService;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.RatingsPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class DataBoundActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    protected DataService dataService;
    /**
     * True from bindDataService until unbindDataService.
     */
    protected boolean serviceBound;
    protected SessionManager session;

    @Subscribe
    public void onEventMainThread(GlobalEvent.UserLoggedOut event) {
        // Any logout ends this screen and restarts the task at login.
        returnToLogin();
    }

    /**
     * Handles the TeamDataCleared event by consuming it and returning to the
     * SingleFragmentActivity.
     *
     * @param event The {@link GlobalEvent.TeamDataCleared} event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(GlobalEvent.TeamDataCleared event) {
        // Removing the sticky event first keeps later registrations, in this activity or another,
        // from handling it again; onCreate also calls this handler directly.
        EventBus.getDefault().removeStickyEvent(event);
        ols.microsoft.com.shiftr.ratings.Logger.logVerbose("DataBoundActivity", "Handling Team Data Cleared");

        // Clear any fragments and return to the SingleFragmentActivity
        SingleFragmentActivity.startSingleFragment(this);
    }

    /**
     * Called when the user needs to re-authenticate the service credentials.
     *
     * @param event The {@link GlobalEvent.ReAuthRequired} with the specifics.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(final GlobalEvent.ReAuthRequired event) {
        // Without a live context, the sticky event stays posted and is delivered again on the next
        // registration.
        if (DateHelper.isContextAlive(this)) {
            AlertDialog.Builder builder =
                    new android.app.AlertDialog.Builder(this)
                            .setMessage(R.string.reauth_dialog_cancel_message)
                            .setPositiveButton(R.string.reauth_dialog_relogin_button_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Either button removes the sticky event, so until a choice is
                                    // made each re-registration in onResume shows the dialog
                                    // again.
                                    EventBus.getDefault().removeStickyEvent(event);
                                    dataService.reauthenticate(event.getUser(), event.getFailureHandler());
                                }
                            })
                            .setNegativeButton(R.string.reauth_dialog_logout_button_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // unhook the reauth event
                                    EventBus.getDefault().removeStickyEvent(event);
                                    // Passes true here, while the multi-user path in startDataSync
                                    // passes false.
                                    dataService.handleLogout(true);
                                    Analytics.getInstance().logEvent("Logout");
                                }
                            });
            AlertDialog dialog = builder.create();
            // Not cancelable, so the user has to pick relogin or logout.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    protected void returnToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK, plus finish(), leaves the login screen as the only screen in
        // the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the data service and the initial data sync.
     */
    public void startDataSync() {
        // Started as well as bound, so it keeps running after this activity unbinds.
        Intent serviceIntent = new Intent(this, ShiftrDataService.class);
        startService(serviceIntent);
        // Screens that need login force a logout when more than one user is stored; otherwise the
        // service runs its start-up steps in order and the time-zone check follows.
        if (requiresLogin() && session.getAllUsers().size() > 1) {
            dataService.handleLogout(false);
        } else {
            dataService.clearDataIfPending();
            dataService.registerDeviceIfNeeded();
            dataService.refreshBlobToken();
            dataService.updateUserLocale();
            checkTimeZoneChange();
        }
    }

    /**
     * If the timezone has changed, prompt the user to verify they want to change the timezone.
     */
    protected void checkTimeZoneChange() {
        // Needs a bound dataService; nothing happens without team data, a team or a time zone id.
        if (dataService.hasTeamData()) {
            Team team = dataService.getCurrentTeam(true);
            if (team != null) {
                // calculate the current offsets.
                String timeZoneId = team.getTimeZone();
                if (!TextUtils.isEmpty(timeZoneId)) {
                    // offsets at the current time, so daylight saving time is considered
                    long currentTime = new Date().getTime();
                    TimeZone teamZone = TimeZone.getTimeZone(timeZoneId);
                    // Offsets are hours as floats: e.g. an offset of -18,000,000 ms gives -5.0,
                    // and 19,800,000 ms gives 5.5.
                    float teamOffset = teamZone.getOffset(currentTime) / (60 * 60 * 1000f);
                    // calculate the current time zone offset (considering DST changes as well)
                    TimeZone deviceZone = TimeZone.getDefault();
                    final float deviceOffset = deviceZone.getOffset(currentTime) / (60 * 60 * 1000f);
                    // Prompts only when the device and team offsets differ and the device offset
                    // is not the one stored in the session; e.g. team -5.0 and device -8.0 give a
                    // difference of -3.0, the behind word, and 3.0 in the message.
                    if (teamOffset != deviceOffset) {
                        // have we already set this value?
                        if (deviceOffset != session.getTimeZoneOffset()) {
                            float difference = deviceOffset - teamOffset;
                            String message;
                            if (difference == 0) {
                                message = getString(R.string.time_zone_back_to_team_time_zone, teamZone.getDisplayName());
                            } else {
                                String offsetWord;
                                if (difference > 0) {
                                    offsetWord = getString(R.string.lower_ahead);
                                } else {
                                    offsetWord = getString(R.string.lower_behind);
                                }
                                float differenceAbsolute = Math.abs(difference);
                                message = getString(R.string.time_zone_changed, deviceZone.getDisplayName(), teamZone.getDisplayName(), offsetWord, differenceAbsolute);
                            }
                            if (DateHelper.isContextAlive(this)) {
                                AlertDialog.Builder builder =
                                        new android.app.AlertDialog.Builder(this)
                                                .setMessage(message)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // remember the acknowledged device offset
                                                        session.setTimeZoneOffset(deviceOffset);
                                                    }
                                                });
                                AlertDialog dialog = builder.create();
                                // Until OK stores the device offset, every later sync shows this
                                // prompt again.
                                dialog.show();
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean requiresLogin() {
        // Subclasses return false to skip the login check in onResume and the multi-user logout in
        // startDataSync.
        return true;
    }

    /**
     * Called when the data service connection is lost.
     */
    public void onDataServiceLost() {
        // subclass responsibility
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // cast the IBinder and get the data service instance
        ShiftrDataService.LocalBinder binder = (ShiftrDataService.LocalBinder) service;
        dataService = binder.getService();
        // Sync starts only when the service reports ready; otherwise a failure is logged and
        // nothing here retries.
        if (dataService != null && dataService.isReady()) {
            startDataSync();
            // Ends the application's start-up trace on the first successful connection; later
            // connections find it already ended.
            ITimedEvent startupTrace = ((ShiftrApplication) getApplication()).getStartupTrace();
            if (startupTrace != null && !startupTrace.isEnded()) {
                startupTrace.end();
            }
        } else {
            Logger.fail("Data service not initialized yet", 1);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Cleared before the hook runs, so subclasses see the service as gone.
        dataService = null;
        onDataServiceLost();
    }


    /*
     *  Ensure service is bound
     */
    void bindDataService() {
        // Bind the data service
        bindService(new Intent(this, ShiftrDataService.class),
                this, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /*
     *  Unbind service on close
     */
    void unbindDataService() {
        // Guarded so that repeated calls unbind at most once.
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session must be set before anything reads it, including startDataSync on connection.
        session = SessionManager.getInstance();

        ShiftrApplication.getInstance().setCurrentActivity(this);

        // handle a TeamDataCleared event that is already pending
        GlobalEvent.TeamDataCleared cleared = EventBus.getDefault()
                .getStickyEvent(GlobalEvent.TeamDataCleared.class);
        // The bus is not registered until onResume, so a TeamDataCleared that is already posted is
        // handled here by calling the handler directly.
        if (cleared != null) {
            onEvent(cleared);
        }
        // The connection callback arrives later, on the main thread.
        bindDataService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDataService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events posted while paused are missed, except sticky ones, which arrive on the next
        // registration.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (requiresLogin()) {
            // In the case where you are logged out while suspended
            if (!SessionManager.getInstance().isLoggedIn()) {
                // Returns before registering, so a logged-out screen gets no events while it
                // finishes.
                returnToLogin();
                return;
            }else {
                // record how many users opened app
                Analytics.getInstance().logEvent("ActiveUsers");
            }
        }
        // register for events
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered check avoids the exception EventBus throws on a second
            // registration; sticky events are delivered during this call.
            EventBus.getDefault().register(this);
        }
        ShiftrApplication.onActivityResumed(this);
        // Each resume counts a screen view and may show the rating prompt.
        RatingsPreferences.getInstance().incrementScreenCount();
        RatingsPreferences.getInstance().showPromptIfDue();
    }
}
