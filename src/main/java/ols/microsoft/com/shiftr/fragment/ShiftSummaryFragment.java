/*
 * Lists the current member's upcoming active shifts, optionally with a summary header, using the
 * adapter, layout manager, saved list state, member id and views of ShiftListFragment2. initViews
 * loads the member's shifts and, when there are any, the notes from now on; it marks overlapping
 * shifts, sets each header type, fills the adapter and restores saved scroll once. Each shift
 * event is handled by the parent first and then refreshes the next-shift summary when the adapter
 * is a ShiftSummaryAdapter. After a deletion, the summary is refreshed only while the list still
 * has items.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.adapter.ShiftSummaryAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShiftSummaryFragment extends ShiftListFragment2 {

    private static final String SHOW_SHIFT_SUMMARY_KEY = "showShiftSummaryKey";
    private boolean showShiftSummary;

    /**
     * The arguments enable the summary, set a null member id and limit the list to the user's own
     * shifts.
     */
    public static ProgressFragment newInstance() {

        ProgressFragment fragment = attachArguments(new ShiftSummaryFragment());
        fragment.getArguments().putBoolean(SHOW_SHIFT_SUMMARY_KEY, true);
        fragment.getArguments().putString("memberIdKey", null);
        fragment.getArguments().putBoolean("showOnlyMyShiftsKey", true);
        return fragment;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftAdded shiftAdded) {
        super.onEvent(shiftAdded);
        refreshSummary();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsAdded shiftsAdded) {
        super.onEvent(shiftsAdded);
        refreshSummary();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftUpdated shiftUpdated) {
        super.onEvent(shiftUpdated);
        refreshSummary();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsUpdated shiftsUpdated) {
        super.onEvent(shiftsUpdated);
        refreshSummary();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftDeleted shiftDeleted) {
        super.onEvent(shiftDeleted);
        // Skips the refresh once the parent's removal has emptied the list. Example: deleting the
        // last shift leaves a count of 0, so no refresh runs.
        if (adapter.getItemCount() != 0) {
            refreshSummary();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsDeleted shiftsDeleted) {
        super.onEvent(shiftsDeleted);
        if (adapter.getItemCount() != 0) {
            refreshSummary();
        }
    }

    @Override
    protected void initViews() {

        // The member id comes from the parent; the two false flags are passed through as given.
        dataService.getShiftsForMember(memberId, false, false, new Callbacks.PayloadListCallback() {

            @Override
            public void onShiftsLoaded(final List<Shift> shifts) {
                // No shifts shows the empty view and skips the notes request.
                if (shifts == null || shifts.isEmpty()) {
                    setEmptyVisible(true);
                } else {
                    dataService.getNotes(new Date(), null, new Callbacks.KeyListCallback() {

                        @Override
                        public void onResult(List<Note> notes) {
                            // Overlaps are marked and header types set with view type 5 before the
                            // shifts reach the adapter, so rows are built with them.
                            DateHelper.markOverlappingShifts(shifts, notes);
                            final Context context = getContext();
                            for (Shift shift : shifts) {
                                shift.updateHeaderType(context, getViewType(), false);
                            }
                            adapter.setShifts(shifts);
                            // Saved scroll state is applied once after the shifts are set, then
                            // dropped.
                            if (listState != null) {
                                layoutManager.onRestoreInstanceState(listState);
                                listState = null;
                            }

                            setEmptyVisible(false);
                            refreshSummary();
                        }
                    });

                }
            }
        });
    }

    @Override
    protected void setEmptyVisible(boolean val) {
        // The summary header is turned off whenever the list is empty; otherwise it follows the
        // flag read from the arguments.
        if (val) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            adapter.setHasSummary(false);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setHasSummary(showShiftSummary);
        }
    }

    @Override
    public int getViewType() {
        return 5;
    }

    @Override
    public int getNotificationId() {
        return 2;
    }

    @Override
    protected boolean matchesFilter(Shift shift) {
        // A shift is kept only if it belongs to the member, is active and ends after now. Example:
        // an active shift that ended an hour ago is left out.
        return TextUtils.equals(shift.getMemberId(), memberId) && shift.getEndTime().after(new Date()) && shift.isActive();
    }

    @Override
    protected Comparator<Shift> getComparator() {
        return Shift.comparatorByFlag(false);
    }

    private void refreshSummary() {
        // Only a ShiftSummaryAdapter has a next-shift summary; any other adapter is left as it is.
        if (adapter instanceof ShiftSummaryAdapter) {
            ((ShiftSummaryAdapter) adapter).refreshNextShift();
        }
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Missing arguments give false, so the summary header stays off.
        showShiftSummary = getArguments().getBoolean(SHOW_SHIFT_SUMMARY_KEY, false);

        return rootView;
    }

    @Override
    public String getScreenName() {
        // No screen name is reported, and screen views are not tracked for this fragment.
        return null;
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
