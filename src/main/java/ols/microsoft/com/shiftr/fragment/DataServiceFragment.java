package ols.microsoft.com.shiftr.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.service.DataService;
import ols.microsoft.com.shiftr.service.ShiftrDataService;

/**
 * A fragment that needs to use the data service. This provides an abstraction for
 * managing the service binding.
 */
public abstract class DataServiceFragment extends Fragment implements ServiceConnection {
    protected boolean isBound = false;
    protected DataService dataService;

    /**
     * Whether this fragment registers with the event bus.
     */
    protected abstract boolean usesEventBus();

    /**
     * Whether this fragment needs the team data to be ready before it is told that data is ready.
     */
    protected abstract boolean requiresTeamData();

    /**
     * The screen name for tracking analytics. Use null if this fragment shouldn't be tracked.
     */
    public abstract String getScreenName();

    /**
     * Whether the screen view starts a funnel instead of being tracked as a plain screen view.
     */
    public abstract boolean tracksScreenView();

    /**
     * Called when the service data is ready for this fragment.
     */
    public abstract void onDataReady();

    /**
     * Called when the service data is disconnected for this fragment.
     */
    public void onDataDisconnected() {
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the bound service returns a ShiftrDataService.LocalBinder.
        ShiftrDataService.LocalBinder binder = (ShiftrDataService.LocalBinder) service;
        dataService = binder.getService();
        // The service is kept even when it isn't ready. In that case onDataReady is not called
        // here.
        if (dataService == null || !dataService.isReady()) {
            Logger.log("Data service not initialized yet", 1);
            return;
        }
        // Fragments that need team data get onDataReady only when all data is ready. Otherwise a
        // TeamDataCleared event is posted instead.
        if (!requiresTeamData() || dataService.isAllDataReady()) {
            onDataReady();
        } else {
            EventBus.getDefault().postSticky(new GlobalEvent.TeamDataCleared());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        dataService = null;
        onDataDisconnected();
    }

    void bindDataService() {
        Intent intent = new Intent(getContext(), ShiftrDataService.class);
        getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
        // isBound is set whatever bindService returns. unbindDataService relies on this flag
        // alone.
        isBound = true;
    }

    void unbindDataService() {
        // Guarded by the flag, so a second unbind does nothing.
        if (isBound) {
            getContext().unbindService(this);
            isBound = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked first so a repeated call doesn't register this fragment twice.
        if (usesEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        bindDataService();
        String screen = getScreenName();
        // A null or empty screen name skips tracking. Otherwise tracksScreenView decides between
        // starting a funnel and a plain screen view.
        if (!TextUtils.isEmpty(screen)) {
            if (tracksScreenView()) {
                Analytics.getInstance().startFunnel(screen);
            } else {
                Analytics.getInstance().trackScreen(screen);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindDataService();
        if (usesEventBus()) {
            EventBus.getDefault().unregister(this);
        }
    }
}
