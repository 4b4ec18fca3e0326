/*
 * Shows a month calendar above a list of team shifts filtered to the selected day, with the
 * current member's shifts ordered first. Once team data is ready, onDataReady builds the adapter,
 * loads shifts and then notes, splits and indexes the shifts, and filters them to the calendar's
 * selected day. The calendar expands and collapses through the menu item, swipes on the calendar,
 * list or empty view, and downward list scrolling, all routed through setExpandedState. In picker
 * mode shift clicks are disabled, and the Next item returns the selected day to the calling
 * activity as an RESULT_OK result.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;
import ols.microsoft.com.shiftr.adapter.TeamShiftListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.event.UIEvent;
import microsoft.com.shiftr.model.Note;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.ratings.SwipeListener;
import ols.microsoft.com.shiftr.ratings.UiHelper;
import ols.microsoft.com.shiftr.view.DividerItemDecoration;
import ols.microsoft.com.shiftr.view.ShiftrCalendarView;

/**
 * Fragment showing the month view together with the shifts of the selected day.
 * In picker mode it is used to pick a date that is returned to the caller.
 */
public class CalendarFragment extends ShiftListFragment {

    /**
     * Found once in onViewCreated. Read by the menu, swipe listeners and data callbacks, so those
     * must not run before the view is created.
     */
    private ShiftrCalendarView calendarView;
    private RecyclerView shiftsRecyclerView;
    private LayoutManager layoutManager;
    /**
     * Holds the list's scroll position from saved state until shifts have loaded, when it is
     * applied once and cleared.
     */
    private Parcelable listState;
    /**
     * Shared by the shift list and the empty view so both react to the same swipe rules.
     */
    private SwipeListener swipeTouchListener;
    private MenuItem expandMenuItem;
    /**
     * The expand action view's root. setExpandedState looks up its text view to switch the icon
     * and content description.
     */
    private RelativeLayout expandItemLayout;
    private View emptyView;
    private boolean pickerMode; // true when a date is picked and returned to the caller

    /**
     * Returns the fragment typed as ProgressFragment. A null day falls back to CalendarDay.today().
     * The picker flag and the day go into the argument bundle. The day uses the same key as the
     * saved state and the picker result.
     */
    public static ProgressFragment newInstance(CalendarDay calendarDay, boolean forPicker) {
        if (calendarDay == null) {
            calendarDay = CalendarDay.today();
        }

        ProgressFragment calendarFragment = attachArguments(new CalendarFragment());
        calendarFragment.getArguments().putBoolean("isPickerModeKey", forPicker);
        calendarFragment.getArguments().putParcelable("calendarSelectedDateKey", calendarDay);
        return calendarFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is fixed for the fragment's life. It decides menu item visibility and whether
        // shift rows get click handlers.
        pickerMode = getArguments().getBoolean("isPickerModeKey");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.calendar_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // The expand item uses a custom action view, so taps reach the layout's click listener
        // rather than onOptionsItemSelected.
        expandMenuItem = menu.findItem(R.id.action_expand_calendar);
        View expandActionView = layoutInflater.inflate(R.layout.menu_item_expand, null);
        expandMenuItem.setActionView(expandActionView);
        expandMenuItem.setVisible(true);
        expandItemLayout = (RelativeLayout) expandActionView.findViewById(R.id.menu_item_expand);
        expandItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the calendar's current state, so repeated taps alternate between
                // expanded and collapsed.
                setExpandedState(!calendarView.getIsExpanded());
            }
        });

        // in picker mode, we show this menu item
        MenuItem nextMenuItem = menu.findItem(R.id.action_calendar_next);
        nextMenuItem.setVisible(pickerMode);
        nextMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent data = new Intent();
                CalendarDay selectedDate = calendarView.getSelectedDate();
                // The result uses the same key as the argument bundle, so the caller can pass the
                // returned day straight back into newInstance.
                data.putExtra("calendarSelectedDateKey", selectedDate);
                getActivity().setResult(Activity.RESULT_OK, data);
                // Leaves the screen right after setting the result, so the caller gets the date
                // when this fragment's activity finishes.
                getActivity().onBackPressed();
                return true;
            }
        });

        // otherwise, we show the close item instead
        MenuItem closeMenuItem = menu.findItem(R.id.action_close_calendar);
        View closeActionView = layoutInflater.inflate(R.layout.menu_item_close, null);
        closeMenuItem.setActionView(closeActionView);
        // Visibility is the inverse of the Next item, so exactly one of Next and Close is shown
        // for either mode.
        closeMenuItem.setVisible(!pickerMode);
        RelativeLayout closeItemLayout = (RelativeLayout) closeActionView.findViewById(R.id.menu_item_close);
        closeItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling setResult, unlike the Next item.
                getActivity().onBackPressed();
            }
        });
    }

    public void setExpandedState(boolean state) {
        // The label and description below are chosen by reading getIsExpanded back after
        // setExpanded, so they follow the state the calendar actually reached.
        calendarView.setExpanded(state);
        TextView expandText = (TextView) expandItemLayout.findViewById(R.id.menu_item_expand_text);
        expandText.setText(calendarView.getIsExpanded() ? R.string.icon_expand_calendar : R.string.icon_collapse_calendar);
        expandText.setContentDescription(calendarView.getIsExpanded() ?
                getString(R.string.menu_item_collapse_calendar) : getString(R.string.menu_item_expand_calendar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return true;
        }
    }

    @Override
    public void onDataReady() {
        super.onDataReady();
        // The adapter must exist before the shift callbacks below call setShifts and filterByDate
        // on it.
        setupAdapter();

        dataService.getShifts(false, true, true, new Callbacks.PayloadListCallback() {
            @Override
            public void onShiftsLoaded(final List<Shift> shifts) {

                // Notes are loaded after shifts, and both lists go to markOverlappingShifts before
                // any splitting or display.
                dataService.getNotes(null, null, new Callbacks.KeyListCallback() {
                    @Override
                    public void onResult(final List<Note> allNotes) {

                        final Context context = getContext();
                        // The callbacks can finish after the fragment has lost its context. In
                        // that case the whole update is skipped, including the list state restore.
                        if (!DateHelper.isContextAlive(context)) {
                            return;
                        }

                        DateHelper.markOverlappingShifts(shifts, allNotes);

                        final List<Shift> myShifts = new ArrayList<>();
                        final List<Shift> otherShifts = new ArrayList<>();

                        for (Shift shift : shifts) {
                            // Each shift gets its header refreshed against currentMemberId before
                            // it is sorted, whether it is the member's own or not.
                            shift.updateHeader(context, currentMemberId, false);

                            // TextUtils.equals treats two nulls as equal, so a shift with a null
                            // member id counts as mine when currentMemberId is also null.
                            if (TextUtils.equals(shift.getMemberId(), currentMemberId)) {
                                myShifts.add(shift);
                            } else {
                                otherShifts.add(shift);
                            }

                            // Every shift is indexed, including other members' shifts.
                            indexShift(shift);
                        }

                        // order the list by my shifts first, followed by everyone else's shifts
                        myShifts.addAll(otherShifts);
                        adapter.setShifts(myShifts);
                        refreshView();

                        // Re-applies the calendar's selected day, so the list shows only that
                        // day's shifts instead of the full loaded set.
                        onDateSelected(calendarView.getSelectedDate());
                        adapter.notifyDataSetChanged();

                        if (listState != null) {
                            // Restoring after the data is set lets the saved position land on real
                            // rows. Clearing it stops later reloads from jumping back.
                            layoutManager.onRestoreInstanceState(listState);
                            listState = null;
                        }
                    }
                });
            }
        });

        calendarView.setOnMonthChangedListener(new com.prolificinteractive.materialcalendarview.OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // Each month change loads shifts starting from the first day that the widget
                // reports for the new month.
                loadShiftsFrom(date.getDate());
            }
        });
    }

    @Override
    public void refreshView() {
        // Day markers come from workingDays and absenceDays. The empty view shows when the adapter
        // holds zero items.
        calendarView.setDayMarkers(workingDays, absenceDays);
        emptyView.setVisibility(adapter.getItems().size() == 0 ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is kept in the field and in the bundle, so it survives both a view rebuild
        // and process recreation.
        listState = layoutManager.onSaveInstanceState();
        outState.putParcelable("listStateKey", listState);
        outState.putParcelable("calendarSelectedDateKey", calendarView.getSelectedDate());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Applied later in onDataReady, once shifts are in the adapter.
            listState = savedInstanceState.getParcelable("listStateKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // turn off the action bar's display options
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Setup below runs only the first time for this instance. Later calls keep the views and
        // listeners found earlier.
        if (shiftsRecyclerView != null) {
            return;
        }

        shiftsRecyclerView = (RecyclerView) view.findViewById(R.id.calendar_shifts_recycler_view);
        layoutManager = new LayoutManager(getActivity());
        shiftsRecyclerView.setLayoutManager(layoutManager);

        emptyView = view.findViewById(R.id.shift_list_empty_view);
        calendarView = (ShiftrCalendarView) view.findViewById(R.id.dialog_fragment_calender_view);

        // Selects the day given to newInstance, today by default
        if (calendarView.getSelectedDate() == null) {
            // setCurrentDate moves the visible month and setSelectedDate marks the day. Both are
            // needed for the day to be shown and selected.
            CalendarDay day = getArguments().getParcelable("calendarSelectedDateKey");
            calendarView.setCurrentDate(day);
            calendarView.setSelectedDate(day);
        }

        shiftsRecyclerView.setHasFixedSize(true);

        DividerItemDecoration dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        shiftsRecyclerView.addItemDecoration(dividerDecoration);

        // Installs all the swipe and scroll handlers that expand or collapse the calendar.
        rebuildDayIndex();
    }

    private void rebuildDayIndex() {

        // --- swipe to expand or collapse the calendar ---
        calendarView.setOnTouchListener(new SwipeListener(getContext(), false) {

            @Override
            public void onSwipeDown() {
                setExpandedState(true);
            }

            @Override
            public void onSwipeUp() {
                setExpandedState(false);
            }
        });

        emptyView.setOnTouchListener(new SwipeListener(getContext(), false) {
            @Override
            public void onSwipeDown() {
                setExpandedState(false);
            }
        });

        swipeTouchListener = new SwipeListener(getContext(), false) {
            @Override
            public void onSwipeDown() {
                if (layoutManager.h() <= 0) {
                    setExpandedState(true);
                }
            }

            @Override
            public void onSwipeUp() {
                // With an empty list, any upward swipe collapses the calendar. Otherwise it
                // collapses only when the layout manager's j() equals the item count.
                if (adapter.getItems().size() == 0 || layoutManager.j() == adapter.getItems().size()) {
                    setExpandedState(false);
                }
            }
        };

        shiftsRecyclerView.setOnTouchListener(swipeTouchListener);
        shiftsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls of more than 10 per callback collapse the calendar. For
                // example, dy of 12 collapses, while dy of 8 or any upward (negative) dy does
                // nothing.
                if (dy > 10) {
                    setExpandedState(false);
                }
            }
        });

        emptyView.setOnTouchListener(swipeTouchListener);
    }

    private void setupAdapter() {
        // The null check makes the adapter, its click handling and the date listener get created
        // once per fragment, even if onDataReady runs again.
        if (adapter == null) {
            adapter = new TeamShiftListAdapter(getActivity(), new ArrayList<Shift>(), dataService.getCurrentMember(), dataService.getCurrentTeamTimeZone(), true, true, false);

            if (pickerMode) {
                // In picker mode, passing null gives shift rows no tap or long-press handlers, so
                // only date picking is active.
                adapter.setClickListener(null);
            } else {
                adapter.setClickListener(new ShiftListAdapter.ShiftItemViewHolder.ShiftClickListener() {
                    @Override
                    public View.OnClickListener getClickListener() {
                        return new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The event carries the tapped row's tag, and a
                                // ShiftDetailsCalendar analytics event is logged with it.
                                org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent(1, view.getTag()));
                                Analytics.getInstance().logEvent("ShiftDetailsCalendar");
                            }
                        };
                    }

                    @Override
                    public View.OnLongClickListener getLongClickListener(final String shiftId, final boolean showRemoveOption, final boolean showSwapOptions) {
                        return new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The analytics event name depends on whether swap options are
                                // offered. The options dialog opens only while the context is
                                // alive.
                                Analytics.getInstance().logEvent(showSwapOptions ? "OfferSwapShiftFromL1" : "AttemptedTimeOffOfferSwapFromL1");
                                if (DateHelper.isContextAlive(getContext())) {
                                    UiHelper.createShiftOptionsDialog(getContext(), shiftId, showRemoveOption, showSwapOptions).show();
                                }
                                return true;
                            }
                        };
                    }
                });
            }

            shiftsRecyclerView.setAdapter(adapter);

            calendarView.setOnDateSelectedListener(new com.prolificinteractive.materialcalendarview.OnDateSelectedListener() {
                @Override
                public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                    // Delegates to the private onDateSelected below, then logs the day distance
                    // between now and the chosen date as a string.
                    CalendarFragment.this.onDateSelected(date);
                    Analytics.getInstance().logEventWithProperty("DateChanged", "selectionDate", Long.toString(DateHelper.daysBetween(new Date(), date.getDate())));
                }
            });
        }
    }

    private void onDateSelected(CalendarDay date) {
        // Filters the adapter to the chosen day, updates the empty view from the filtered count,
        // and redraws the calendar's day decorators.
        adapter.filterByDate(date.getDate());
        emptyView.setVisibility(adapter.getItems().size() == 0 ? View.VISIBLE : View.GONE);
        calendarView.invalidateDecorators();
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "Calendar";
    }

    @Override
    public boolean tracksScreenView() {
        return false;
    }
}
