package ols.microsoft.com.shiftr.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Team;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The loading screen shown after sign-in and whenever the team data is missing. It checks for
 * pending invites, fetches the teams and waits until the current team's data is stored, then tells
 * the hosting activity where to go: event 60 (its data is whether to open home), 61 (choose a
 * team, or no team yet) or 62 (the pending invites to accept).
 */
public class LoadingDataFragment extends ProgressFragment {

    /**
     * True from the start of a load until it fails; a finished load stays true, so it is not
     * started again while the activity closes.
     */
    private boolean loading = false;
    /**
     * True while the current team's data is being fetched.
     */
    private boolean waitingForTeamData = false;
    private AlertDialog errorDialog;

    /**
     * @param navigateToHomeActivity Whether home opens once the data is loaded.
     * @param checkInvites           Whether pending invites are looked for first.
     */
    public static ProgressFragment newInstance(boolean navigateToHomeActivity, boolean checkInvites) {
        ProgressFragment fragment = attachArguments(new LoadingDataFragment());
        fragment.getArguments().putBoolean("navigateToHomeActivity", navigateToHomeActivity);
        fragment.getArguments().putBoolean("checkInvites", checkInvites);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading_data, container, false);
    }

    @Override
    public void onDataReady() {
        super.onDataReady();

        // Only a signed-in user has data to load; the activity sends anyone else to sign in.
        if (!SessionManager.getInstance().isLoggedIn()) {
            return;
        }

        if (!loading) {
            startLoading();
        } else if (waitingForTeamData && dataService.isAllDataReady()) {
            // The data arrived while this screen was paused.
            finishLoading();
        }
    }

    private void startLoading() {
        loading = true;
        waitingForTeamData = false;
        if (getArguments().getBoolean("checkInvites", true)) {
            dataService.getInvites(new ServiceCallbacks.InvitesCallback() {
                @Override
                public void onInvites(List<InviteResponse> invites) {
                    if (invites != null && !invites.isEmpty()) {
                        EventBus.getDefault().post(new UIEvent(62, invites));
                    } else {
                        loadTeams();
                    }
                }

                @Override
                public void onFailure() {
                    // Invites are looked for again on the next load; the teams still load.
                    loadTeams();
                }
            });
        } else {
            loadTeams();
        }
    }

    private void loadTeams() {
        if (dataService == null) {
            loading = false;
            return;
        }

        dataService.fetchTeams(new ServiceCallbacks.ShiftsCallback() {
            @Override
            public void onTeamsReady(List<Team> teams) {
                // With no team, or several and none chosen yet, the team screen comes next.
                if (teams.isEmpty() || (teams.size() > 1 && dataService.getCurrentTeam(true) == null)) {
                    EventBus.getDefault().post(new UIEvent(61));
                } else {
                    loadTeamData();
                }
            }

            @Override
            public void onFailure() {
                // Data already stored is good enough to go on with, e.g. when offline.
                if (dataService != null && dataService.isAllDataReady()) {
                    finishLoading();
                } else {
                    loading = false;
                    showErrorDialog();
                }
            }
        });
    }

    private void loadTeamData() {
        if (dataService.isAllDataReady()) {
            finishLoading();
        } else {
            // initialize makes the only team current and fetches what is missing;
            // AllTeamInfoDataDownloaded follows once everything is stored.
            waitingForTeamData = true;
            dataService.initialize();
        }
    }

    private void finishLoading() {
        waitingForTeamData = false;
        EventBus.getDefault().post(new UIEvent(60, getArguments().getBoolean("navigateToHomeActivity", true)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.AllTeamInfoDataDownloaded event) {
        if (waitingForTeamData && dataService != null && dataService.isAllDataReady()) {
            finishLoading();
        }
    }

    /**
     * Shown instead of any error message while this screen is current; its button starts the load
     * again.
     */
    public void showErrorDialog() {
        Context context = getContext();
        if (!DateHelper.isContextAlive(context) || (errorDialog != null && errorDialog.isShowing())) {
            return;
        }

        errorDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.loading_data_error)
                .setPositiveButton(R.string.loading_data_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dataService != null && SessionManager.getInstance().isLoggedIn()) {
                            startLoading();
                        } else {
                            loading = false;
                        }
                    }
                })
                .setCancelable(false)
                .create();
        errorDialog.show();
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "LoadingDataScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
