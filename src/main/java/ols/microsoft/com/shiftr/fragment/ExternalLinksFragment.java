/*
 * Shows a list of external links and opens a tapped link in the app's file screen. onCreateView
 * builds the list views. onDataReady attaches the adapter once and shows the stored links, then
 * asks dataService for fresh ones, so the cached list appears first and is then replaced. A swipe
 * refresh runs the same fetch and also stops the spinner when it finishes. The scroll position
 * saved in listState is reapplied after each list update.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.activity.SingleFragmentActivity;
import ols.microsoft.com.shiftr.adapter.ExternalLinkListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import microsoft.com.shiftr.model.ExternalLink;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;

public class ExternalLinksFragment extends ProgressFragment {
    /**
     * Created only on the first onCreateView, together with layoutManager, so the two stay paired
     * for the fragment's life.
     */
    private RecyclerView recyclerView;
    private ExternalLinkListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Scroll position from onSaveInstanceState or the saved bundle. It is never cleared here, so
     * both the stored and the fetched list restore the same position.
     */
    private Parcelable listState;
    private DividerItemDecoration divider;

    public static ProgressFragment newInstance() {
        return attachArguments(new ExternalLinksFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_external_links_list, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.external_links_list_swipe_refresh);

        final Context context = getContext();
        if (recyclerView == null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.external_links_recycler_view);

            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
        }

        // A new divider is made on each view creation, but setupAdapter adds it to the list only
        // once.
        divider = new DividerItemDecoration(context, R.drawable.list_divider);

        return view;
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        setupAdapter();
        loadStoredLinks();
    }

    private void setupAdapter() {
        // The null check means the adapter, divider, click listener and refresh listener are set
        // up only once, so repeated onDataReady calls do not stack dividers or listeners.
        if (adapter == null) {
            adapter = new ExternalLinkListAdapter(getContext(), new ArrayList<ExternalLink>());

            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(divider);
            setupItemClick();
            setupRefresh();
        }
    }

    private void loadStoredLinks() {
        dataService.getStoredExternalLinks(new Callbacks.EntriesCallback() {
            @Override
            public void onEntriesLoaded(List<ExternalLink> items) {
                adapter.setLinks(items);

                // Restored after setLinks so the layout manager has the items it needs to scroll
                // back to.
                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                }

                // Passing false leaves the swipe spinner alone, since this first fetch never
                // turned it on.
                fetchLinks(false);
            }
        });
    }

    private void fetchLinks(final boolean refresh) {
        final Context context = getContext();
        // The fetch is skipped once the fragment is detached or its context is gone, so no
        // callback touches a view that no longer exists.
        if (!isAdded() || !DateHelper.isContextAlive(context)) {
            return;
        }

        dataService.fetchExternalLinks(new ServiceCallbacks.ShiftListCallback() {
            @Override
            public void onSuccess(List<ExternalLink> links) {
                adapter.setLinks(links);
                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                }
                // Only the swipe path turns the spinner on, so only it turns it off. On failure
                // the current list stays as it is.
                if (refresh) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure() {
                if (refresh) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void setupRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchLinks(true);
            }
        });
    }

    private void setupItemClick() {
        adapter.setClickListener(new ExternalLinkListAdapter.ExternalLinkClickListener() {
            @Override
            public void onLinkClicked(ExternalLink link) {
                // Tapping a null link or one without a URL does nothing.
                if (link == null || TextUtils.isEmpty(link.getUrl())) {
                    return;
                }

                Bundle args = new Bundle();
                args.putString("fileUrlKey", link.getUrl());
                args.putString("fileNameKey", link.getTitle());
                args.putBoolean("isPowerAppKey", link.isPowerApps());

                Intent intent = SingleFragmentActivity.createFileIntent(getActivity(), 27, args);
                startActivity(intent);
            }
        });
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in the field, so a list update that arrives later in the same instance
        // restores this position.
        listState = layoutManager.onSaveInstanceState();

        outState.putParcelable("listStateKey", listState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("listStateKey");
        }
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "ExternalLinksScreen";
    }
}
