/*
 * Lists the "Working" shifts that share a day with the shift handed in by the parent screen,
 * showing the coworkers on duty. The parent calls insertShift, which decides whether the times
 * changed and, if so, clears the loaded flag and calls initViews. initViews fetches coworker
 * shifts through dataService, computes each item's header, fills the adapter, restores any saved
 * scroll position and adds a divider. setupAdapter builds the adapter once, with a tap that opens
 * a member profile and a long press that opens a shift options dialog.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tonicartos.superslim.LayoutManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftDetailPeopleHeaderAdapter;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.UiHelper;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;

/**
 * Fragment listing the working shifts on the same day as a given shift
 */
public class ShiftDetailPeopleFragment extends ShiftListFragment2 {
    /**
     * Set to true once a fetch returns; blocks initViews from fetching again until insertShift
     * clears it.
     */
    private boolean loaded = false;
    /**
     * Shift whose day and owner define the list; null until insertShift receives one.
     */
    protected Shift shift;
    private RecyclerView.ItemDecoration divider;

    public static ProgressFragment newInstance() {
        return attachArguments(new ShiftDetailPeopleFragment());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.shift_list_swipe_refresh);

        // Views are looked up only when no recycler view is set yet; an existing one is kept.
        if (recyclerView == null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.shift_list_recycler_view);
            layoutManager = new LayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            emptyView = view.findViewById(R.id.shift_list_empty_view);

            recyclerView.setHasFixedSize(true);
        }

        // A new divider is made each time the view is created; the remove-then-add in initViews
        // acts on the current instance.
        divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
    }

    @Override
    protected void initViews() {
        // If the shift or dataService is not yet available, nothing is fetched and the flag stays
        // false.
        final boolean shouldLoad = !loaded && shift != null && dataService != null;
        if (shouldLoad) {
            // Passes the owner's member id along with the shift, so the fetch knows whose shift
            // the list is built around.
            dataService.getCoworkerShifts(shift, shift.getMember().getId(), new Callbacks.PayloadListCallback() {
                @Override
                public void onShiftsLoaded(final List<Shift> items) {
                    loaded = true;
                    setEmptyVisible(items.isEmpty());
                    for (Shift shift : items) {
                        // Headers are computed with this fragment's view type before the adapter
                        // sees the items.
                        shift.updateHeaderType(getContext(), getViewType(), false);
                    }
                    adapter.setShifts(items);
                    adapter.notifyDataSetChanged();

                    if (listState != null) { // restore the saved list position
                        layoutManager.onRestoreInstanceState(listState);
                        // Cleared so the saved position is applied once, not on every reload.
                        listState = null;
                    }

                    // add the divider for working shifts
                    if ("Working".equals(shift.getShiftType()) && !items.isEmpty()) {
                        recyclerView.removeItemDecoration(divider);
                        recyclerView.addItemDecoration(divider);
                    }

                }
            });
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_shift_detail_people;
    }

    /**
     * Reloads only on first use, with no adapter yet, or when start or end time differs; a shift
     * with the same times just replaces the field without refetching.
     */
    public void insertShift(Shift shift) {
        if (shift != null) {
            // Load the screen again if we have a new shift with different times or this is first load
            boolean shouldLoad = adapter == null || this.shift == null ||
                    !(shift.getStartTime().equals(this.shift.getStartTime()) && shift.getEndTime().equals(this.shift.getEndTime()));
            // Assigned before initViews because initViews reads the field.
            this.shift = shift;
            if (shouldLoad) {
                // Cleared so the guard in initViews lets the new fetch through.
                loaded = false;
                initViews();
            }
        } else {
            Logger.reportError("Shift should not be null", 1);
        }
    }

    @Override
    protected void setupAdapter() {
        // Built only once, so later calls keep the same adapter and its listeners.
        if (adapter == null) {
            adapter = new ShiftDetailPeopleHeaderAdapter(getActivity(), new ArrayList<Shift>(), dataService.getCurrentMember(), dataService.getCurrentTeamTimeZone(), true, false, false);
            adapter.setHasStableIds(false);
            adapter.setClickListener(new ShiftListAdapter.ShiftItemViewHolder.ShiftClickListener() {
                @Override
                public View.OnClickListener getClickListener() {
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Takes the shift stored as the tapped view's tag and opens its
                            // owner's profile.
                            final Shift shift = (Shift) v.getTag();
                            final Member member = shift.getMember();
                            EventBus.getDefault().post(new UIEvent.LaunchMemberProfile(member));
                            Analytics.getInstance().trackEventWithProperty("ShiftDetailsTodaysCoworkers", "EntryPoint", "ProfilePhoto");
                        }
                    };
                }

                @Override
                public View.OnLongClickListener getLongClickListener(final String shiftId, final boolean showOpenShiftPlaceholder, final boolean offerSwap) {
                    return new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // offerSwap only selects which analytics event name is logged; the
                            // dialog is shown either way.
                            final String actionText = (offerSwap) ?
                                    "OfferSwapShiftFromL1" :
                                    "AttemptedTimeOffOfferSwapFromL1";

                            Analytics.getInstance().logEvent(actionText);

                            if (DateHelper.isContextAlive(getContext())) {
                                UiHelper.createShiftOptionsDialog(getContext(), shiftId,
                                        showOpenShiftPlaceholder, offerSwap).show();
                            }

                            // Returning true consumes the long press so no ordinary click follows.
                            return true;
                        }
                    };
                }
            });
            recyclerView.setAdapter(adapter);
            recyclerView.setHasFixedSize(true);
        }
    }

    @Override
    public int getViewType() {
        return 4;
    }

    @Override
    protected boolean matchesFilter(Shift shift) {
        final boolean containsCorrectShiftType = "Working".equals(shift.getShiftType());
        // Needs the field to be set, since the same-day check compares against its start time.
        return containsCorrectShiftType && DateHelper.isSameDay(shift.getStartTime(), this.shift.getStartTime());
    }

    @Override
    protected Comparator<Shift> getComparator() {
        return Shift.comparatorByFlag(true);
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        // No screen name is given, and tracksScreenView below also returns false.
        return null;
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
