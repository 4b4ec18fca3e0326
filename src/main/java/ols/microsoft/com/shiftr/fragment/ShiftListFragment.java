/*
 * Keeps a sorted shift list in the adapter, plus two day sets recording on which days the current
 * member works or is absent, and updates both from event-bus shift events. An added shift gets a
 * header in decorateShift, is inserted in order by the member-aware comparator, and is then
 * indexed into the day sets. Deletions and updates remove shifts by id and rebuild the day sets
 * from the adapter. Decorating, sorting and indexing all read currentMemberId, which is first set
 * in onDataReady. loadShiftsFrom fetches older months, with at most one request in flight at a
 * time, and subclasses redraw in refreshView after every change.
 */
package ols.microsoft.com.shiftr.fragment;

import android.content.Context;
import android.text.TextUtils;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.ratings.DateHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class ShiftListFragment extends ProgressFragment {

    protected ShiftListAdapter adapter;
    /**
     * Days on which the current member has a "Working" or an "Absence" shift; being sets, two
     * shifts on one day count once. They are filled by indexShift and emptied only by
     * rebuildDayIndex.
     */
    protected final HashSet<CalendarDay> workingDays = new HashSet<>();
    protected final HashSet<CalendarDay> absenceDays = new HashSet<>();

    /**
     * Id of the current member, used to pick out their own shifts
     */
    protected String currentMemberId;

    /**
     * Tracks loading older shifts and prevents duplicate requests
     */
    private boolean isLoading;

    /**
     * Earliest month start requested so far
     */
    private Date lastLoadedDate;

    /**
     * super runs first so the notification is cleared and a sync is started; currentMemberId must
     * be set here before later shifts are decorated, sorted or indexed against it.
     */
    @Override
    public void onDataReady() {
        super.onDataReady();

        // Fetch the current users id
        currentMemberId = dataService.getCurrentMember().getId();
    }

    protected void removeShift(String shiftId) { adapter.removeShift(shiftId);}

    /**
     * Updates the header type, then picks the "your shifts" or "team shifts" header text by
     * comparing the shift's member with currentMemberId, filled with the formatted weekday of its
     * start time.
     */
    protected void decorateShift(Shift shift) {
        Context context = getContext();
        shift.updateHeaderType(context, 1, false);

        String start = DateHelper.formatWeekdayDate(context, shift.getStartTime());
        if (TextUtils.equals(shift.getMemberId(), currentMemberId)) {
            shift.setHeader(context.getString(R.string.calendar_shift_list_your_shifts, start));
        } else {
            shift.setHeader(context.getString(R.string.calendar_shift_list_team_shifts, start));
        }
    }

    /**
     * Every shift is decorated before the sorted insert so it already has its header; only the new
     * shifts are indexed, and the existing day sets are left as they are.
     */
    protected void addShifts(List<Shift> shifts) {
        for (Shift shift : shifts) {
            decorateShift(shift);
        }

        adapter.addSortedShifts(shifts, Shift.comparatorByMemberId(currentMemberId));
        indexShifts(shifts);
    }

    /**
     * Inserts the given shift into the adapter preserving sort order
     */
    protected void addShift(Shift shift) {
        decorateShift(shift);

        int index = findInsertIndex(shift, adapter.getShifts());
        adapter.insertShift(shift, index);
        indexShift(shift);
    }

    /**
     * Finds the index that the given shift should be inserted using the adapters sort order.
     */
    protected int findInsertIndex(Shift shift, List<Shift> shifts) {
        final int size = shifts.size();
        // Linear scan that returns the first position whose shift sorts after the new one, so a
        // shift that compares equal goes after its equals. Example: if comparisons give -1, 0, 1,
        // the result is 2; an empty list gives 0.
        for (int i = 0; i < size; i++) {
            if (Shift.comparatorByMemberId(currentMemberId).compare(shifts.get(i), shift) > 0) {
                return i;
            }
        }

        return size;
    }

    /**
     * Updates the day index from the current adapter data set.
     */
    private void rebuildDayIndex() {
        // Both sets are cleared first because a day cannot simply be removed when a shift goes
        // away: another shift may share that day, so the sets are rebuilt from what the adapter
        // still holds.
        workingDays.clear();
        absenceDays.clear();

        for (Shift shift : adapter.getShifts()) {
            indexShift(shift);
        }
    }

    /**
     * Shifts of other members are skipped; a shift marks only the day of its start time, and a
     * type other than "Working" or "Absence" is reported and not indexed.
     */
    protected void indexShift(Shift shift) {
        // Only index current users shifts
        if (TextUtils.equals(shift.getMemberId(), currentMemberId)) {
            CalendarDay day = CalendarDay.from(shift.getStartTime());
            switch (shift.getShiftType())
            {
                case "Working":
                    this.workingDays.add(day);
                    break;
                case "Absence":
                    this.absenceDays.add(day);
                    break;
                default:
                    Logger.fail("Unhandled shift type:" + shift.getShiftType(), 2);
                    break;
            }
        }
    }

    protected void indexShifts(List<Shift> shifts) {
        for (Shift shift : shifts) {
            indexShift(shift);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftAdded event) {
        addShift(event.getShift());
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftDeleted event) {
        Shift shift = event.getShift();
        removeShift(shift.getId());
        rebuildDayIndex();
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsDeleted event) {
        for (Shift shift : event.getShifts()) {
            removeShift(shift.getId());
        }
        rebuildDayIndex();
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsAdded event) {
        addShifts(event.getShifts());
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftsUpdated event) {
        // Each shift is removed and added again so it moves to its new sorted position and gets a
        // fresh header; its old day may still sit in the sets, so they are rebuilt after the loop.
        for (Shift shift : event.getShifts()) {
            removeShift(shift.getId());
            addShift(shift);
        }
        rebuildDayIndex();
        refreshView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.ShiftUpdated event) {
        Shift shift = event.getShift();
        removeShift(shift.getId());
        addShift(shift);
        rebuildDayIndex();
        refreshView();
    }

    @Override
    protected boolean usesEventBus() {
        return true;
    }

    public abstract void refreshView();

    protected void loadShiftsFrom(Date referenceDate) {
        // Loads one month at a time. lastLoadedDate only moves earlier, and a call made while a
        // request is running only records its month. Example: March is loading and a call for
        // January arrives; on success, January 1 is before March 1, so loadShiftsFrom(January)
        // runs. Nothing is fetched unless the month start is before the earliest loaded date.
        final Date start = DateHelper.getMonthStart(referenceDate);

        // Remember the earliest month requested
        if (lastLoadedDate == null || lastLoadedDate.after(start)) {
            lastLoadedDate = start;
        }

        if (isLoading) {
            return;
        }

        // Fetch the rest of the calendar if necessary
        Date earliest = dataService.getEarliestLoadedDate();

        // Only request shifts when the start lies before the earliest loaded date
        if (earliest.after(start)) {
            isLoading = true;

            dataService.syncShifts(false, start, earliest, new Callbacks.ActionCallback() {
                @Override
                public void onSuccess() {
                    isLoading = false;

                    // Request other shifts again if more still exist
                    if (lastLoadedDate.before(start)) {
                        loadShiftsFrom(lastLoadedDate);
                    }
                }

                @Override
                public boolean onFailure() {
                    // The flag is cleared so that a later call can try again.
                    isLoading = false;
                    return false;
                }
            });
        }
    }
}
