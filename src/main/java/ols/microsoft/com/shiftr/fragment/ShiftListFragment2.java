/*
 * Provides the base for lists of shifts shown in a RecyclerView with the superslim LayoutManager
 * and a ShiftListAdapter. onCreateView builds the list views; onDataReady then works out whose
 * shifts to show, creates the adapter and links pull-to-refresh to a data sync. After that the
 * list follows shift events from the EventBus: added shifts are filtered with matchesFilter and
 * placed by getComparator, updated shifts have their notes fetched again and are re-inserted, and
 * deleted shifts are removed by id, with the empty view toggled along the way. Subclasses supply
 * the filter, the sort order, the view type and initViews, and may replace the layout, empty view,
 * adapter and date-header choice.
 */
package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;
import ols.microsoft.com.shiftr.adapter.ShiftSummaryAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.UiHelper;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base class for any shift-list-related fragment.
 */
public abstract class ShiftListFragment2 extends ProgressFragment {
    /**
     * Starts from the arguments but is turned on in onDataReady when memberId names the current
     * member.
     */
    protected boolean showOnlyMyShifts;
    /**
     * Holds the LayoutManager state saved in onSaveInstanceState and read back from the bundle in
     * onActivityCreated; this class only stores it.
     */
    protected Parcelable listState;
    protected RecyclerView recyclerView;
    protected ShiftListAdapter adapter;
    protected SwipeRefreshLayout swipeRefresh;
    protected Member currentMember;
    protected String memberId;
    protected LayoutManager layoutManager;
    protected View emptyView;

    @Override
    public void onDataReady() {
        super.onDataReady();
        memberId = getArguments().getString("memberIdKey");
        showOnlyMyShifts = getArguments().getBoolean("showOnlyMyShiftsKey", false);
        currentMember = dataService.getCurrentMember();
        // Reconciles the two arguments. If showOnlyMyShifts is set, memberId becomes the current
        // member's id; if memberId equals that id (for example "m1" and "m1" with the flag false),
        // the flag becomes true. With no current member, both stay as the arguments gave them.
        if (currentMember != null) {
            if (showOnlyMyShifts) {
                memberId = currentMember.getId();
            } else if (TextUtils.equals(memberId, currentMember.getId())) {
                showOnlyMyShifts = true;
            }
        } else {
            Logger.log("mCurrentMember is null here", 1);
        }
        // Needs onCreateView to have run, because setupAdapter sets the adapter on recyclerView
        // and the listener below uses swipeRefresh; the adapter exists before initViews is called.
        this.setupAdapter();
        initViews();
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The sync callback only stops the refresh indicator and does not touch the
                // adapter.
                dataService.sync(false, new Callbacks.FinishCallback() {
                    @Override
                    public void onFinished() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    protected abstract boolean matchesFilter(Shift shift);

    protected abstract Comparator<Shift> getComparator();

    protected boolean shouldShowDateHeader() {
        return false;
    }

    private void insertShift(Shift shift) {
        if (shift == null) {
            Logger.log("Shift should never be null here", 1);
            return;
        }
        if (!matchesFilter(shift)) {
            return;
        }

        // The header type is set on the shift before it is compared or stored.
        shift.updateHeaderType(getContext(),
                getViewType(), shouldShowDateHeader());

        if (adapter != null) {
            List<Shift> shifts = adapter.getShifts();
            // if the shift already exists, we update it. Otherwise, we find the insert index
            if (shifts.contains(shift)) {
                // contains depends on Shift.equals; refreshShift removes the entry, fetches notes,
                // and calls insertShift again, which then finds the shift absent and inserts it.
                refreshShift(shift);
            } else {
                int index = findInsertIndex(shift, shifts);
                adapter.insertShift(shift, index);

                // Any successful insert hides the empty view.
                setEmptyVisible(false);
            }
        }
    }

    private void insertShifts(List<Shift> shifts) {
        if (shifts == null || shifts.isEmpty()) {
            return;
        }
        for (Shift s : shifts) {
            // Each shift is filtered and placed on its own, so the list stays sorted after every
            // step.
            insertShift(s);
        }
    }


    /**
     * Linear search for the first position whose shift sorts after the given one,
     * or the end of the list if there is none.
     */
    private int findInsertIndex(final Shift shift, final List<Shift> shifts) {
        int insertIndex = shifts.size();
        for (int i = 0; i < shifts.size(); i++) {
            final Shift existing = shifts.get(i);
            // Only a strict "greater than" ends the search, so a new shift goes after existing
            // shifts that compare equal. Example with start times [8, 10, 12] and a new shift at
            // 11: index 2 is the first that sorts after it, so the new shift is inserted at 2.
            if (getComparator().compare(existing, shift) > 0) {
                insertIndex = i;
                break;
            }
        }
        return insertIndex;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(GlobalEvent.ShiftAdded event) {
        // All handlers run on the main thread, so the adapter is changed only there.
        insertShift(event.getShift());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(GlobalEvent.ShiftsAdded event) {
        insertShifts(event.getShifts());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(GlobalEvent.ShiftUpdated event) {
        // A shift that no longer matches the filter is removed by refreshShift and then dropped by
        // insertShift, so it leaves the list.
        refreshShift(event.getShift());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsUpdated event) {
        // Each shift makes its own getNotes request and is re-inserted when that request answers.
        for (Shift s : event.getShifts()) {
            refreshShift(s);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftDeleted event) {
        if (adapter != null) {
            adapter.removeShift(event.getShift().getId());
            // The empty view is shown once the adapter's list is null or empty.
            if (adapter.getShifts() == null || adapter.getShifts().isEmpty()) {
                setEmptyVisible(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsDeleted event) {
        if (adapter != null) {
            for (Shift s : event.getShifts()) {
                adapter.removeShift(s.getId());
                if (adapter.getShifts() == null || adapter.getShifts().isEmpty()) {
                    setEmptyVisible(true);
                }
            }
        }
        // The empty view is also shown when the adapter reports no items at all.
        if (adapter != null && adapter.getItemCount() == 0) {
            setEmptyVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResId(), container, false);
        emptyView = findEmptyView(view);
        // The list views are looked up and configured only while recyclerView is still null;
        // emptyView is read from every newly inflated view.
        if (recyclerView == null) {
            swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.shift_list_swipe_refresh);
            recyclerView = (RecyclerView) view.findViewById(R.id.shift_list_recycler_view);
            layoutManager = new LayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider));
        }
        return view;
    }

    /**
     * Subclasses with a different layout can override this to point at their own empty view.
     */
    protected View findEmptyView(View parent) {
        return parent.findViewById(R.id.shift_list_empty_view);
    }

    /**
     * Needs emptyView, so it works only after onCreateView.
     */
    protected void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    protected int getLayoutResId() {
        return R.layout.fragment_shift_list;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the state from the LayoutManager created in onCreateView.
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
    
    protected abstract void initViews();
    public abstract int getViewType();

    /**
     * Default adapter: a ShiftSummaryAdapter that starts with an empty list, the current member
     * (possibly null), the team time zone and true. Subclasses override this to use another
     * adapter.
     */
    protected void createAdapter() {
        adapter = new ShiftSummaryAdapter(getActivity(),
                new ArrayList<Shift>(),
                currentMember,
                dataService.getCurrentTeamTimeZone(),
                true);
    }

    protected void setupAdapter() {
        // The adapter and its click listener are created only once per fragment instance; later
        // calls to onDataReady keep them.
        if (adapter == null) {
            createAdapter();
            adapter.setClickListener(new ShiftListAdapter.ShiftItemViewHolder.ShiftClickListener() {
                @Override
                public View.OnClickListener getClickListener() {
                    return new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap posts a UIEvent with code 20 and the tapped view's tag, and
                            // starts an analytics funnel.
                            EventBus.getDefault().post(new UIEvent(20, v.getTag()));
                            Analytics.getInstance().startFunnel("ShiftDetailsMyShifts");
                        }
                    };
                }

                @Override
                public View.OnLongClickListener getLongClickListener(final String shiftId,
                                                                     final boolean isPendingTimeOff,
                                                                     final boolean isPendingSwapOffer) {
                    return new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The analytics event name depends on isPendingSwapOffer, and the
                            // dialog receives the shift id and both flags; returning true consumes
                            // the long press.
                            Analytics.getInstance().logEvent(
                                    isPendingSwapOffer ? "OfferSwapShiftFromL1" : "AttemptedTimeOffOfferSwapFromL1");
                            UiHelper.createShiftOptionsDialog(getContext(),
                                    shiftId,
                                    isPendingTimeOff,
                                    isPendingSwapOffer).show();
                            return true;
                        }
                    };
                }
            });
            recyclerView.setAdapter(adapter);
        }

    }

    /**
     * Does nothing when no adapter exists. Otherwise it fetches notes for the range from the
     * shift's start time to its end time; when they arrive, the old entry is removed by id and the
     * shift is re-inserted through insertShift, so it passes the filter again and lands in its
     * sorted position.
     */
    public void refreshShift(final Shift shift) {
        if (adapter != null) {
            dataService.getNotes(shift.getStartTime(), shift.getEndTime(), new Callbacks.KeyListCallback() {
                @Override
                public void onResult(List<Note> noteKeys) {
                    adapter.removeShift(shift.getId());
                    // The shift is marked scheduled only when at least one note comes back: two
                    // notes give true, while null or an empty list gives false.
                    shift.setScheduled((noteKeys != null && noteKeys.size() > 0));
                    insertShift(shift);
                }
            });
        }
    }
}
