/*
 * Lists shift requests in a RecyclerView with pull-to-refresh, paging and an empty state.
 * onDataReady fetches requests if the data service has none loaded yet. loadRequests then reads
 * them and showRequests rebuilds the adapter on the UI thread. A scroll listener fetches another
 * page when the end of the list is reached, and each request change event on the bus triggers a
 * full reload. The loading flag is changed only by setRefreshing on the UI thread; it follows the
 * spinner and stops a second page fetch from starting while one is under way. A saved list
 * position goes through the instance state and is applied once after the next rebuild.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.superslim.LayoutManager;

import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftRequestAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.listener.OnShownListener;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.ShiftRequest;
import ols.microsoft.com.shiftr.network.model.response.FlightSettingsResponse;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;
import ols.microsoft.com.shiftr.view.EmptyStateView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShiftRequestListFragment extends ProgressFragment implements OnShownListener
{
    /**
     * A new instance replaces this one on every showRequests call.
     */
    private ShiftRequestAdapter adapter;
    /**
     * Holds layout manager state that has not yet been applied. It is set from a restored bundle
     * or by onSaveInstanceState, and showRequests clears it after using it.
     */
    private Parcelable listState;
    private LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Matches the spinner state last set by setRefreshing. The scroll listener reads it so that
     * page fetches don't overlap.
     */
    private boolean loading;
    /**
     * Records an onShown call that may have arrived before the views existed, so onCreateView can
     * pass it on.
     */
    private boolean emptyShown;
    private EmptyStateView emptyView;
    private RecyclerView recyclerView;

    public static ProgressFragment newInstance()
    {
        return ProgressFragment.attachArguments(new ShiftRequestListFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_shift_request_list, container, false);

        recyclerView = (RecyclerView)v.findViewById(R.id.request_list_recycler_view);
        emptyView = (EmptyStateView) v.findViewById(R.id.shift_request_list_empty_view);

        layoutManager = new LayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // onShown may have run before this view was created; in that case the empty view is told
        // now.
        if(emptyShown)
        {
            emptyView.onShown();
        }

        recyclerView.setHasFixedSize(true);
        DividerItemDecoration decor = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        recyclerView.addItemDecoration(decor);

        swipeRefresh = (SwipeRefreshLayout)v.findViewById(R.id.shift_request_list_swipe_refresh);

        return v;
    }

    @Override
    public void onDataReady()
    {
        super.onDataReady();

        // On the first load the requests are fetched and then read, and the spinner stays on until
        // the fetch reports onFinished. Otherwise the loaded requests are shown at once.
        if(!dataService.hasLoadedRequests())
        {
            setRefreshing(true);
            dataService.fetchRequests(new ServiceCallbacks.RequestsListCallback()
            {
                @Override
                public void onLoaded(List<ShiftRequest> requests)
                {
                    loadRequests(null);
                }

                @Override
                public void onFinished()
                {
                    setRefreshing(false);
                }
            });
        }
        else
        {
            loadRequests(null);
        }

        // Load more requests once the list is scrolled to its end.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                if (!DateHelper.isContextAlive(getContext()))
                    return;

                // Paging stops once the data service reports that all requests are loaded.
                if(!dataService.hasLoadedAllRequests())
                {
                    // first holds the item count here, and the pre-decrement below turns it into
                    // the last index.
                    int first = layoutManager.getItemCount();
                    int last = layoutManager.m();

                    // A fetch starts when the list is empty, or when last equals itemCount - 1,
                    // and no load is running. For example, with 20 items the pre-decrement makes
                    // first 19, so last must be 19. The decremented first is not read again.
                    if ((first == 0 || last == --first) &&
                        !loading)
                    {
                        // setRefreshing(true) sets loading on the UI thread, and the check above
                        // reads loading to skip further fetches while this one runs.
                        setRefreshing(true);
                        dataService.fetchRequests(new ServiceCallbacks.RequestsListCallback()
                        {
                            @Override
                            public void onLoaded(List<ShiftRequest> requests)
                            {
                                // After the new page is read and shown, the callback scrolls to
                                // the position captured as last when the fetch began. showRequests
                                // installs a fresh adapter on each load.
                                loadRequests(new Callbacks.RequestListCallback()
                                {
                                    @Override
                                    public void onLoaded(List<ShiftRequest> requests)
                                    {
                                        if (!DateHelper.isContextAlive(getContext()))
                                            return;

                                        // The class name is needed because the onScrolled
                                        // parameter, also named recyclerView, shadows the field
                                        // here.
                                        ShiftRequestListFragment.this.recyclerView.scrollToPosition(last);
                                    }
                                });
                            }

                            @Override
                            public void onFinished()
                            {
                                setRefreshing(false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Builds a new adapter for each list on the UI thread, and does nothing unless
     * DateHelper.isContextAlive(getContext()) is true. A null or empty list shows the empty state
     * with its detail text.
     */
    private void showRequests(List<ShiftRequest> requests)
    {
        DateHelper.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!DateHelper.isContextAlive(getContext()))
                    return;

                // The adapter gets the current member's id and invited value, plus the minimum
                // read date and the unread-count setting from the session settings.
                FlightSettingsResponse settingsResponse = SessionManager.getInstance().getSettings();
                Member loggedInMember = dataService.getCurrentMember();

                adapter = new ShiftRequestAdapter(getActivity(),
                        requests,
                        loggedInMember.getId(),
                        settingsResponse.minimumShiftRequestReadDate,
                        settingsResponse.allowShiftRequestUnreadCount,
                        loggedInMember.getInvited(),
                        true);

                adapter.setClickProvider(new ShiftRequestAdapter.ShiftRequestViewHolder.ClickListenerProvider()
                {
                    @Override
                    public View.OnClickListener getClickListener()
                    {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // Each row click posts a UIEvent carrying the tapped view's tag;
                                // whichever subscriber handles that event does the navigation.
                                EventBus.getDefault().post(new UIEvent(10, v.getTag()));
                            }
                        };
                    }
                });

                recyclerView.setAdapter(adapter);

                if(requests != null && !requests.isEmpty())
                {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setEmptyStateDetailText(getString(R.string.shift_request_list_empty_detail));
                }

                // The refresh listener is set again on each rebuild. A pull runs
                // dataService.sync(false, ...) and stops the spinner directly on swipeRefresh, so
                // loading is left unchanged.
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        dataService.sync(false, new Callbacks.FinishCallback() {
                            @Override
                            public void onFinished() {
                                swipeRefresh.setRefreshing(false);
                            }
                        });
                    }
                });

                // Applied after setAdapter so it targets the new items. listState is cleared
                // once applied, so later reloads keep the current position.
                if(listState != null)
                {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
            }
        });
    }

    /**
     * Turns the spinner on, reads the current requests from the data service, shows them, turns
     * the spinner off, and passes the same list to the optional callback.
     */
    private void loadRequests(final Callbacks.RequestListCallback callback)
    {
        setRefreshing(true);
        dataService.getRequests(new Callbacks.RequestListCallback()
        {
            @Override
            public void onLoaded(final List<ShiftRequest> requests)
            {
                showRequests(requests);
                setRefreshing(false);

                if (callback != null)
                    callback.onLoaded(requests);
            }
        });
    }

    /**
     * Posts to the UI thread and changes the spinner only when the requested state differs from
     * loading, so repeated calls with the same value do nothing.
     */
    private void setRefreshing(final boolean refreshing)
    {
        DateHelper.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(loading != refreshing)
                {
                    swipeRefresh.setRefreshing(refreshing);
                    loading = refreshing;
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The state is also kept in the field, so the next showRequests in this instance applies
        // it even when no bundle comes back.
        listState = layoutManager.onSaveInstanceState();
        outState.putParcelable("listStateKey", listState);
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // Only a restored instance has a bundle; on a fresh start listState is left as it was.
        if(bundle != null)
        {
            listState = bundle.getParcelable("listStateKey");
        }
    }

    @Override
    protected boolean usesEventBus()
    {
        return true;
    }

    @Override
    protected boolean requiresTeamData()
    {
        return true;
    }

    @Override
    public String getScreenName()
    {
        return null;
    }

    @Override
    public boolean tracksScreenView()
    {
        return false;
    }

    @Override
    public int getNotificationId()
    {
        return 3;
    }

    /**
     * Each request change event is delivered on the main thread and reloads the whole list through
     * loadRequests, without a server fetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftRequestsAdded event)
    {
        loadRequests(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftRequestAdded event)
    {
        loadRequests(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftRequestsDeleted event)
    {
        loadRequests(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftRequestUpdated event)
    {
        loadRequests(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftRequestRead event)
    {
        loadRequests(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftRequestsUpdated event)
    {
        loadRequests(null);
    }

    @Override
    public void onShown()
    {
        // Only the first call has an effect. It sets emptyShown and, if the view already exists,
        // passes the call to the empty view; otherwise onCreateView passes it on later.
        if(!emptyShown)
        {
            emptyShown = true;

            if(emptyView != null)
            {
                emptyView.onShown();
            }
        }
    }
}
