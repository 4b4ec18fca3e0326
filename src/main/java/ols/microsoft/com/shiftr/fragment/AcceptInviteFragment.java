package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.json.GsonProvider;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.InviteAdapter;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.ErrorEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.User;
import ols.microsoft.com.shiftr.network.NetworkError;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.network.model.response.UserResponse;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.Logger;
import ols.microsoft.com.shiftr.ratings.UiHelper;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;

import org.greenrobot.eventbus.EventBus;

/**
 * Used to allow the user to accept a given invite from a push or invite processor.
 */
public class AcceptInviteFragment extends ProgressFragment {

    private static final String TAG = AcceptInviteFragment.class.getName();

    /**
     * The list of invites
     */
    private RecyclerView recyclerView;

    /**
     * The layout manager of the invite list
     */
    private LinearLayoutManager layoutManager;

    /**
     * The empty view shown when no invites exist
     */
    private TextView emptyView;

    /**
     * The button that posts the dismiss event
     */
    private Button okayButton;

    /**
     * Represents a code for an invite to be processed upon fragment loading
     */
    private String inviteCode;

    /**
     * Holds the invites shown in the list
     */
    private InviteAdapter adapter;

    /**
     * Whether the invite check has already been started
     */
    private boolean isChecking = false;

    /**
     * How many invites are still being accepted
     */
    private int pendingInviteCount;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param inviteCode code of an invite to load
     * @param invites invites to show
     * @return A new instance of fragment AcceptInviteFragment.
     */
    public static ProgressFragment newInstance(
            final String inviteCode,
            final ArrayList<String> invites) {
        // The invite code may be empty when only invites are given. onCreateView expects at least
        // one of the two.
        final ProgressFragment fragment = attachArguments(new AcceptInviteFragment());
        fragment.getArguments().putString("inviteCodeKey", inviteCode);
        fragment.getArguments().putSerializable("inviteResponsesKey", invites);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accept_invite, container, false);

        okayButton = (Button) view.findViewById(R.id.invite_okay_button);

        // Initialize the recycler-view and it's components
        recyclerView = (RecyclerView) view.findViewById(R.id.invite_list_recycler_view);
        emptyView = (TextView) view.findViewById(R.id.invite_list_empty_view);
        adapter = new InviteAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // A fixed size lets RecyclerView skip re-measuring the list itself when adapter items
        // change.
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(
                getContext(),
                R.drawable.list_divider);

        recyclerView.addItemDecoration(dividerDecoration);

        // Process saved state or create a new one.
        if (savedInstanceState != null) {
            // Reload the invites from the saved state directly
            final ArrayList<InviteResponse> invites
                    = (ArrayList<InviteResponse>) savedInstanceState.getSerializable("inviteResponsesKey");
            adapter.setInvites(invites);
            isChecking = savedInstanceState.getBoolean("checkingInviteKey", false);
            if (isChecking) {
                showInviteList(adapter.getItemCount() > 0);
            }
            // Note: event results are processed in 'onDataReady'
        }
        else {
            // Configure the invite code and invite responses.
            inviteCode = getArguments().getString("inviteCodeKey", "");
            final ArrayList<InviteResponse> invites =
                    parseInvites((ArrayList<String>)getArguments().getSerializable("inviteResponsesKey"));

            adapter.addInvites(invites);

            // There should always be at least one source of an invite.
            ols.microsoft.com.sharedhelperutils.logging.Logger.assertTrue("There should be at least one invite",
                    !TextUtils.isEmpty(inviteCode) || adapter.getItemCount() > 0, 1);
        }
        return view;
    }

    /**
     * Each entry is one JSON-encoded InviteResponse, and the list must not be null. An empty list
     * yields an empty result.
     */
    private ArrayList<InviteResponse> parseInvites(ArrayList<String> invitesSerialized) {
        final Gson gson = GsonProvider.getGson();
        final ArrayList<InviteResponse> invites = new ArrayList<>();
        for (final String serializedInvite : invitesSerialized) {
            invites.add(gson.fromJson(serializedInvite, InviteResponse.class));
        }
        return invites;
    }

    /**
     * Shows either the invite list or the empty view on the UI thread and sets the matching button action.
     */
    private void showInviteList(final boolean listVisible) {
        // The visibility and the okay button's listener are replaced together, so the button's
        // action always matches the view being shown.
        DateHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listVisible) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    okayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(
                                    new UIEvent(400,
                                            null /* params */));
                        }
                    });

                }
                else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    okayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(
                                    new UIEvent(402,
                                            null /* params */));
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        // isChecking is never cleared in this class, so the invite flow runs at most once per
        // instance even if onDataReady is called again.
        if (!isChecking) {
            // Set this fragment as checking to prevent double processing
            setProgressVisible(true);
            isChecking = true;

            if (!TextUtils.isEmpty(inviteCode)) {
                // CASE: A specific invite was sent, attempt to process the given invite.

                dataService.getInvite(inviteCode, new ServiceCallbacks.InviteErrorCallback() {
                    @Override
                    public void onInvite(InviteResponse invite) {
                        // Show the invite
                        adapter.addInvite(invite);
                        // The code is cleared once its invite has loaded, so it is not fetched a
                        // second time.
                        inviteCode = null;

                        // If an account of this identity provider type already exists, use it
                        final List<User> users = SessionManager.getInstance().getUsersByIdentityProvider(
                                invite.identityProviderType);

                        // If several accounts match the identity provider, the first one returned
                        // becomes active.
                        if (!users.isEmpty()) {
                            // Switch to the existing account and load the invites
                            SessionManager.getInstance().setCurrentUpn(users.get(0).mUpn);

                            // An account already exists, so the invites are loaded without a
                            // sign-in.
                            loadInvites();
                        }
                        else {
                            // Either post the create account event or sign in to accept the invite
                            if (invite.canCreateAccount) {
                                EventBus.getDefault().post(
                                        new UIEvent(
                                                404,
                                                invite));
                            }
                            else {
                                acceptInvite(invite);
                            }
                        }
                    }

                    @Override
                    public boolean onNetworkError(NetworkError error) {
                        // Progress is hidden first for every error, including a null one.
                        setProgressVisible(false);
                        if (error == null) {
                            ols.microsoft.com.sharedhelperutils.logging.Logger.fail("Empty network error that was not expected", 1);
                        }
                        else {
                            if (error.hasTopLevelErrorCode("InviteNotFound")) {
                                Analytics.getInstance().logEvent("InviteNotFound");
                            } else if (error.hasTopLevelErrorCode("InviteExpired")) {
                                Analytics.getInstance().logEvent("InviteExpired");
                            } else {
                                Logger.logInfo(TAG, "Unexpected error: " + error.getErrorCode());
                            }
                        }

                        // For all network errors, simply show an empty invite list
                        showInviteList(false);
                        return true;
                    }
                });
            }
            else if (SessionManager.getInstance().isLoggedIn()){
                // When signed in with no code, every invite returned by the service is accepted.
                loadInvites();
            }
            else {
                // Show the list with no data
                showInviteList(false);
            }
        }
    }

    /**
     * Accepts every invite currently in the adapter, not only the newly loaded ones.
     * pendingInviteCount counts the requests started, and onInviteProcessed counts them down,
     * finishing at zero.
     */
    private void loadInvites(){
        dataService.getInvites(new ServiceCallbacks.InvitesCallback(){
            @Override
            public void onInvites(List<InviteResponse> invites) {
                // Add all results to the adapter
                adapter.addInvites(invites);

                // Keep track of how many invites are being processed
                for (final InviteResponse invite : adapter.getInvites()) {
                    // The count is raised before each request starts, so it equals the number of
                    // requests still waiting for a callback.
                    pendingInviteCount++;

                    // Accept the invite; on failure it is removed from the list.
                    dataService.acceptTeamInvite(
                            invite.tenantId,
                            invite.teamId,
                            invite.inviteCode,
                            new ServiceCallbacks.NetworkErrorCallback() {

                                @Override
                                public void onSuccess() {
                                    // Record analytics that invite was accepted
                                    Analytics.getInstance().logEventWithProperty(
                                            "InviteAccepted", "InviteType", "Managed");

                                    onInviteProcessed();
                                }

                                @Override
                                public boolean onNetworkError(NetworkError errors) {
                                    // Remove invite from the list
                                    adapter.removeInvite(invite);

                                    onInviteProcessed();
                                    // A null error leaves the empty view's text unchanged.
                                    if (errors != null) {
                                        emptyView.setText(errors.getMessage());
                                    }
                                    return true;
                                }
                            });
                }

                // Zero here means the adapter held no invites to accept, and the
                // sign_in_msa_blocked message is shown instead.
                if (pendingInviteCount == 0) {
                    setProgressVisible(false);

                    // Show a snackbar as feedback about this being blocked
                    EventBus.getDefault().post(new UIEvent.ShowSnackbar(
                            getString(R.string.sign_in_msa_blocked)));
                }
            }

            @Override
            public void onFailure() {
                setProgressVisible(false);
            }
        });
    }

    /**
     * Each accept callback calls this once. At zero, progress is hidden, the pending-invite flag
     * is cleared, and either the list or the empty view is shown based on the remaining items. For
     * example, three invites with one failure leave two items, so the list is shown.
     */
    private void onInviteProcessed() {
        pendingInviteCount--;

        // Once pending invites are evaluated, show the resulting nodes
        if (pendingInviteCount == 0) {
            setProgressVisible(false);

            SessionManager.getInstance().setHasInvites(false);

            // Show the updated list
            showInviteList(adapter.getItemCount() > 0);
        }
    }

    /**
     * Signs in with the invite's email and loads the invites again once signed in.
     *
     * @param invite The invite to accept.
     */
    private void acceptInvite(final InviteResponse invite) {
        // After a successful sign-in, loadInvites accepts the invites.
        dataService.signIn(getActivity(), User.getDefaultAccountType(), invite.email, new ServiceCallbacks.LoginCallback() {


            @Override
            public void onLoginSuccess(UserResponse user) {
                // Is signed in
                loadInvites();
            }

            @Override
            public void onError(Exception error) {
                // Failed to sign in
                EventBus.getDefault().post(new ErrorEvent.GenericError(error.getLocalizedMessage()));
                setProgressVisible(false);
            }

            @Override
            public boolean onNetworkError(NetworkError networkError) {
                // Failed to sign in
                setProgressVisible(false);
                return false;
            }

            @Override
            public void onCancel() {
                // Is canceled sign in
                setProgressVisible(false);
            }

            @Override
            public void onAlreadyLoggedIn() {

                if (isAdded()) {
                    UiHelper.showAlreadyLoggedInDialog(getContext(), dataService);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("checkingInviteKey", isChecking);
        outState.putSerializable("inviteResponsesKey", adapter.getInvites());
    }

    @Override
    protected boolean usesEventBus() {
        return false;
    }

    @Override
    protected boolean requiresTeamData() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "AcceptInviteScreen";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
