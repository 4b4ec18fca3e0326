/*
 * Shows the current team's members in a RecyclerView, each alongside their tags. Once data is
 * ready, onDataReady asks the data service for members, looks up tags by member id and has
 * showMembers build a new adapter. Any saved scroll position is applied once after that. Member
 * and tag change events rerun onDataReady, so every change rebuilds the list from scratch. The
 * layout manager state is carried through the instance-state bundle and the listState field.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.TeamListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Tag;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeamListFragment extends ProgressFragment
{
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TeamListAdapter adapter;
    /**
     * Holds saved layout state until the next member load applies it and clears it.
     */
    private Parcelable listState;

    /**
     * creates a new instance of this fragment.
     * @return A ProgressFragment that will display this fragment when the data is ready.
     */
    public static ProgressFragment newInstance()
    {
        return ProgressFragment.attachArguments(new TeamListFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_team_list, container, false);

        // Lookup and configuration run only while recyclerView is still null; later calls keep the
        // field already set.
        if(recyclerView == null)
        {
            recyclerView = (RecyclerView)v.findViewById(R.id.team_list_recycler_view);
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);

            DividerItemDecoration decor = new DividerItemDecoration(getContext(), R.drawable.list_divider);
            recyclerView.addItemDecoration(decor);
        }

        return v;
    }

    @Override
    public void onDataReady()
    {
        super.onDataReady();
        // Without a current team no members are requested, and the list is left as it is.
        if (dataService.getCurrentTeam() == null)
            return;

        dataService.getMembers(false, new Callbacks.FormListCallback()
        {
            @Override
            public void handleMembers(List<Member> members)
            {
                // Tags are looked up for the same member list and passed in keyed by member id.
                showMembers(members, dataService.getTagsByMemberId(members));

                // Restored after showMembers has set the adapter. listState is cleared once
                // applied, so later reloads don't return to the same saved position.
                if(listState != null)
                {
                    // This must run after showMembers has installed the adapter, or there would be
                    // no items for the state to apply to.
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }
            }
        });
    }

    private void showMembers(List<Member> members, HashMap<String, List<Tag>> positionsByMemberId)
    {
        // A null member list is shown as an empty one, so the adapter always receives a list.
        if (members == null)
        {
            members = new ArrayList<>();
        }

        adapter = new TeamListAdapter(getContext(), members, positionsByMemberId);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The state is also kept in the field, so a later load in this same instance returns to
        // it.
        listState = layoutManager.onSaveInstanceState();
        outState.putParcelable("listStateKey", listState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null)
        {
            listState = savedInstanceState.getParcelable("listStateKey");
        }
    }

    @Override
    protected boolean usesEventBus()
    {
        return true;
    }

    /**
     * Each member or tag change reruns onDataReady. That requests the members again and installs a
     * new adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.MemberUpdated event)
    {
        onDataReady();
    }

    /**
     * This subscription sets no ThreadMode, so EventBus's default POSTING mode calls it on the
     * posting thread, not necessarily the main one.
     */
    @Subscribe
    public void onEvent(GlobalEvent.MembersUpdated event)
    {
        onDataReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.MemberAdded event)
    {
        onDataReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.MemberDeleted event)
    {
        onDataReady();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ITagsModified event)
    {
        onDataReady();
    }

    @Override
    protected boolean requiresTeamData()
    {
        return true;
    }

    @Override
    public String getScreenName()
    {
        return "TeamMembers";
    }

    @Override
    public boolean tracksScreenView()
    {
        return false;
    }
}
