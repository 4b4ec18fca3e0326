/*
 * Builds the screen for requesting time off. The user picks a reason in a spinner, a start and end
 * in two time selection views that share one calendar range picker, and can add an optional
 * message. onDataReady loads the reasons, the active members shown as managers, and the shifts
 * that color the calendar. Listeners are wired only once the reasons have loaded, in
 * initReasonSpinner. On send, the range is checked and the team's UTC offset is compared with the
 * user's, with an offer to shift both times before submitRequest calls dataService.requestTimeOff.
 * Start, end and the all-day flag survive recreation through the saved-instance bundle.
 */
package ols.microsoft.com.shiftr.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.sharedhelperutils.utils.KeyboardUtils;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.adapter.ShiftListAdapter;
import ols.microsoft.com.shiftr.callback.Callbacks;
import ols.microsoft.com.shiftr.callback.ServiceCallbacks;
import ols.microsoft.com.shiftr.event.GlobalEvent;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.Analytics;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.CalendarDateRangePickerView;
import ols.microsoft.com.shiftr.view.FontEditText;
import ols.microsoft.com.shiftr.view.FontTextView;
import ols.microsoft.com.shiftr.view.LabeledIconView;
import ols.microsoft.com.shiftr.view.TimeSelectionView;

import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.Team;
import microsoft.com.shiftr.model.TimeOffReason;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CreateTimeOffRequestFragment extends ShiftListFragment {
    private FontEditText reasonEditText;
    private TimeSelectionView startTimeView;
    private TimeSelectionView endTimeView;
    private CalendarDateRangePickerView calendarPicker;
    private Spinner reasonSpinner;
    private FontTextView managersView;
    private View containerView;
    private Button sendButton;
    /**
     * Holds the list behind the spinner adapter, the selection listener and ReasonAdapter, and is
     * replaced each time the reasons are fetched again.
     */
    private List<TimeOffReason> timeOffReasons;
    /**
     * Stays null until the spinner reports a selection, and the send handler does nothing while it
     * is null.
     */
    private TimeOffReason selectedReason;
    /**
     * Starts true so the first onDataReady fetches the reasons; the TimeOffReasonsUpdated event
     * sets it again to force another fetch.
     */
    private boolean needsReasonsRefresh = true;

    public static ProgressFragment newInstance() {
        return attachArguments(new CreateTimeOffRequestFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        View view = inflater.inflate(R.layout.fragment_create_time_off_request, container, false);

        containerView = view.findViewById(R.id.create_time_off_container);
        reasonSpinner = (Spinner) view.findViewById(R.id.create_time_off_type_spinner);
        managersView = (FontTextView) view.findViewById(R.id.create_time_off_managers);
        sendButton = (Button) view.findViewById(R.id.create_time_off_send_button);
        reasonEditText = (FontEditText) view.findViewById(R.id.create_time_off_reason_message);
        startTimeView = (TimeSelectionView) view.findViewById(R.id.create_time_off_select_start_time);
        endTimeView = (TimeSelectionView) view.findViewById(R.id.create_time_off_select_end_time);
        calendarPicker = (CalendarDateRangePickerView) view.findViewById(R.id.create_time_off_calendar_picker);
        // The end view stays disabled until the start view has a date, and the start listener in
        // initReasonSpinner turns it back on.
        endTimeView.setSelectionEnabled(false);

        // Sets this on the hosting activity's window, so the form resizes instead of being covered
        // when the keyboard for the message field opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping send before the reasons have loaded and a selection has fired is
                // ignored.
                if (selectedReason == null) {
                    return;
                }
                Date startDate = startTimeView.getSelectedDateTime();
                Date endDate = endTimeView.getSelectedDateTime();

                // An all-day start is moved back to the start of its day, whatever time the view
                // holds.
                if (startTimeView.getAllDaySelected()) {
                    startDate = DateHelper.getDayStart(startDate);
                }

                // With all-day and no end date, the request ends at the end of the start day, so a
                // single all-day request needs only a start, as updateSendButtonState allows.
                if (endTimeView.getAllDaySelected()) {
                    endDate = (endDate == null)
                            ? DateHelper.getDayEnd(startDate)
                            : DateHelper.getDayEnd(endDate);
                }

                // The check uses after, which is strict, so an end equal to the start is rejected
                // as well as an end before it.
                if (!endDate.after(startDate)) {
                    EventBus.getDefault().post(new UIEvent.ShowSnackbar(getString(R.string.error_start_time_after_end_time)));
                    return;
                }

                // Without a team or team time zone there is nothing to compare, so the times go
                // out as picked.
                Team team = dataService.getCurrentTeam();
                if (team == null || TextUtils.isEmpty(team.getTimeZone())) {
                    submitRequest(startDate, endDate);
                    return;
                }

                long timeMillis = startDate.getTime();
                TimeZone teamTimeZone = TimeZone.getTimeZone(team.getTimeZone());
                // getOffset gives milliseconds, including daylight saving at the start instant,
                // and dividing by 3600000 gives hours. For example, -18000000 becomes -5.0 and
                // 19800000 becomes 5.5.
                float teamHours = teamTimeZone.getOffset(timeMillis) / 3600000f;
                float userHours = SessionManager.getInstance().getCurrentOffsetHours();
                if (teamHours == userHours) {
                    submitRequest(startDate, endDate);
                    return;
                }

                // The dialog names the team zone, shows the picked range, and names the device
                // zone, so the user can choose between the two readings.
                String userRangeString = DateHelper.formatEventRangeDetailed(context, null, startDate, endDate);
                TimeZone deviceTimeZone = TimeZone.getDefault();
                String message = getString(R.string.time_zone_changed_send_time_off,
                        teamTimeZone.getDisplayName(), userRangeString, deviceTimeZone.getDisplayName());

                // offset in hours to shift the selected times by
                final float differenceOffset = userHours - teamHours;
                final Date finalStartDate = startDate;
                final Date finalEndDate = endDate;

                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(finalStartDate);
                                        // Both ends move by the same number of milliseconds. With
                                        // the user at +1 and the team at -5 the difference is 6,
                                        // so 21600000 ms is added and 09:00 at +1 (08:00 UTC)
                                        // becomes 14:00 UTC, which reads 09:00 at -5.
                                        cal.add(Calendar.MILLISECOND, (int) (3600_000f * differenceOffset));
                                        Calendar end = Calendar.getInstance();
                                        end.setTime(finalEndDate);
                                        end.add(Calendar.MILLISECOND, (int) (3600_000f * differenceOffset));
                                        submitRequest(cal.getTime(), end.getTime());
                                    }
                                })
                        .setNegativeButton(R.string.no_thanks,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing "no thanks" submits the instants exactly as
                                        // picked, with no shift.
                                        submitRequest(finalStartDate, finalEndDate);
                                    }
                                })
                        .create()
                        .show();
            }
        });
        return view;
    }

    /**
     * Runs from the reasons callback each time the list is fetched, and rebuilds the adapter and
     * every listener around the new list.
     */
    private void initReasonSpinner() {
        ReasonAdapter adapter = new ReasonAdapter(getContext(), R.layout.generic_shiftr_spinner, timeOffReasons);
        reasonSpinner.setAdapter(adapter);
        // Preselects the first reason whose type is "Vacation"; if none matches, the spinner keeps
        // its default position.
        for (int i = 0; i < timeOffReasons.size(); i++) {
            if (TextUtils.equals(timeOffReasons.get(i).getTimeOffReasonType(), "Vacation")) {
                reasonSpinner.setSelection(i);
                break;
            }
        }
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes timeOffReasons directly, which is the same list the adapter
                // was built from.
                selectedReason = timeOffReasons.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //no-op
            }
        });

        // Sets the button's initial state from whatever dates the views already hold, such as
        // dates restored in onActivityCreated.
        updateSendButtonState();

        startTimeView.setOnSelectionUpdatedListener(new TimeSelectionView.OnSelectionUpdatedListener() {
            @Override
            public void onSelectionUpdated(Date selectedDateTime, boolean allDaySelected) {
                // The end view is enabled only while the start has a date, and the start's all-day
                // choice is copied to the end so both halves agree.
                endTimeView.setSelectionEnabled(selectedDateTime != null);
                if (allDaySelected != endTimeView.getAllDaySelected()) {
                    endTimeView.setAllDaySelection(allDaySelected);
                }
                updateSendButtonState();
            }
        });
        endTimeView.setOnSelectionUpdatedListener(new TimeSelectionView.OnSelectionUpdatedListener() {
            @Override
            public void onSelectionUpdated(Date selectedDateTime, boolean allDaySelected) {
                updateSendButtonState();
            }
        });

        // Focuses the start view and hides the keyboard before showing the calendar at the start
        // date. The rest of the form is hidden from accessibility services while the picker is
        // open, and the true flags mark that the start end is being edited.
        startTimeView.setOnSelectDateClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTimeView.requestFocus();
                KeyboardUtils.hideKeyboard(getContext());
                calendarPicker.showForDate(startTimeView.getOrSelectDateTime(), true);
                updateCalendar(true);
                calendarPicker.setSwitchBetweenStartAndEndDate(true);
                ViewCompat.setImportantForAccessibility(containerView, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                Analytics.getInstance().startFunnel("OpenTimeOffCalendarPicker");
            }
        });

        // Done copies the picker's range back into both views.
        calendarPicker.setOnDoneClickListener(new CalendarDateRangePickerView.OnDoneClickListener() {
            @Override
            public void onDoneClick() {
                applyCalendarSelection();
            }
        });

        // Same steps as for the start, with the false flags marking that the end of the range is
        // being edited.
        endTimeView.setOnSelectDateClicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endTimeView.requestFocus();
                KeyboardUtils.hideKeyboard(getContext());
                calendarPicker.showForDate(endTimeView.getOrSelectDateTime(), false);
                updateCalendar(true);
                calendarPicker.setSwitchBetweenStartAndEndDate(false);
                ViewCompat.setImportantForAccessibility(containerView, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                Analytics.getInstance().startFunnel("OpenTimeOffCalendarPicker");
            }
        });
    }

    /**
     * Writes both picker dates into the views, hides the calendar and makes the form visible to
     * accessibility again. Done and the back handling in shouldRetainProgress both use it.
     */
    private void applyCalendarSelection() {
        startTimeView.setDate(calendarPicker.getSelectedStartDate());
        endTimeView.setDate(calendarPicker.getSelectedEndDate());
        calendarPicker.hideCalendar();
        ViewCompat.setImportantForAccessibility(containerView, View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public void refreshView() {
        updateCalendar(false);
    }

    @Override
    public void onDataReady() {
        // A fresh adapter with an empty shift list is built on every call, and the shifts query
        // below fills it.
        super.onDataReady();
        final Context context = getContext();
        adapter = new ShiftListAdapter(context, new ArrayList<Shift>(),
                dataService.getCurrentMember(), dataService.getCurrentTeamTimeZone(), false);

        // Reasons are fetched when they are missing, empty or flagged stale, and the flag is
        // cleared before the asynchronous request starts.
        if (timeOffReasons == null || timeOffReasons.isEmpty() || needsReasonsRefresh) {
            needsReasonsRefresh = false;
            dataService.getTimeOffReasons(new Callbacks.ItemListCallback() {
                @Override
                public void onLoaded(List<TimeOffReason> items) {
                    timeOffReasons = items;
                    initReasonSpinner();
                }
            });
        }

        dataService.getActiveMembers(new Callbacks.FormListCallback() {
            @Override
            public void handleMembers(List<Member> members) {
                // The managers line is the active members joined into one string by
                // DateHelper.joinList.
                managersView.setText(DateHelper.joinList(members, true, context));
            }
        });

        // Shifts go to the adapter and through indexShifts before updateCalendar hands the
        // inherited workingDays and absenceDays to the picker.
        dataService.queryShifts(false, true,
                new Callbacks.PayloadListCallback() {
                    @Override
                    public void onShiftsLoaded(List<Shift> payload) {
                        adapter.setShifts(payload);
                        indexShifts(payload);
                        updateCalendar(false);
                    }
                });

        // Paging the calendar to another month loads shifts from the date of that month.
        calendarPicker.setOnMonthChangeListener(new com.prolificinteractive.materialcalendarview.OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                loadShiftsFrom(date.getDate());
            }
        });

    }

    /**
     * Only called after the send handler has checked selectedReason. The switch passes known
     * reason types through unchanged for analytics; any other type leaves an empty string and is
     * logged at level 2.
     */
    private void submitRequest(Date startDate, Date endDate) {
        String selectedReasonType = "";
        switch (selectedReason.getTimeOffReasonType()) {
            case "JuryDuty":
                selectedReasonType = "JuryDuty";
                break;
            case "Other":
                selectedReasonType = "Other";
                break;
            case "ParentalLeave":
                selectedReasonType = "ParentalLeave";
                break;
            case "SickDay":
                selectedReasonType = "SickDay";
                break;
            case "Unpaid":
                selectedReasonType = "Unpaid";
                break;
            case "Off":
                selectedReasonType = "Off";
                break;
            case "Vacation":
                selectedReasonType = "Vacation";
                break;
            case "Custom":
                selectedReasonType = "Custom";
                break;
            default:
                Logger.log("Invalid time off reason type for instrumentation", 2);
        }
        HashMap<String, String> metricsMap = new HashMap<>();
        metricsMap.put("TypeOfRequest", "TimeOff");
        metricsMap.put("TimeOffRequestType", selectedReasonType);
        // DateRange is the span in whole days, rounded down. For example, 36 hours gives 1, and a
        // single all-day request from 00:00 to 23:59:59.999 gives 0.
        metricsMap.put("DateRange", Long.toString((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24)));
        // The all-day flag is read from the start view only, since the end mirrors it.
        metricsMap.put("AllDaySelected",
                startTimeView.getAllDaySelected() ? "TRUE" : "FALSE");
        Analytics.getInstance().trackEventWithProperties("SendRequest", metricsMap);

        // The blocking progress view shown here is hidden on both success and failure; on success
        // the new request's guid is posted in a UIEvent with code 160.
        EventBus.getDefault().post(new UIEvent.ShowBlockingProgressView());
        dataService.requestTimeOff(reasonEditText.getText().toString(), startDate, endDate, selectedReason.getServerId(), new ServiceCallbacks.StringPairCallback() {
            @Override
            public void onSuccess(String requestGuid, String shiftId) {
                EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
                EventBus.getDefault().post(new UIEvent(160, requestGuid));
            }

            @Override
            public void onFailure() {
                EventBus.getDefault().post(new UIEvent.HideBlockingProgressView());
            }
        });
    }

    /**
     * Sending needs a start plus either an end or all-day, because the send handler fills in a
     * missing all-day end.
     */
    private void updateSendButtonState() {
        Date startDate = startTimeView.getSelectedDateTime();
        Date endDate = endTimeView.getSelectedDateTime();
        boolean isAllDay = startTimeView.getAllDaySelected();
        sendButton.setEnabled(startDate != null && (endDate != null || isAllDay));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onActivityCreated, and a single all-day flag is stored for
        // both views.
        outState.putSerializable("startDateKey", startTimeView.getSelectedDateTime());
        outState.putSerializable("endDateKey", endTimeView.getSelectedDateTime());
        outState.putBoolean("allDayKey", startTimeView.getAllDaySelected());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            boolean allDay = savedInstanceState.getBoolean("allDayKey");
            // Runs after onCreateView, so the views exist. Both views get the same all-day flag,
            // and a missing date is restored as null.
            startTimeView.setDateAndAllDay((Date) savedInstanceState.getSerializable("startDateKey"), allDay);
            endTimeView.setDateAndAllDay((Date) savedInstanceState.getSerializable("endDateKey"), allDay);
        }
    }

    /**
     * forceRefresh is true only when a date view opens the picker; data loads and refreshView pass
     * false.
     */
    public void updateCalendar(boolean forceRefresh) {
        calendarPicker.updateRange(startTimeView.getSelectedDateTime(),
                endTimeView.getSelectedDateTime(), workingDays, absenceDays, forceRefresh);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GlobalEvent.TimeOffReasonsUpdated payload) {
        needsReasonsRefresh = true;
        onDataReady();
    }

    @Override
    public boolean shouldRetainProgress() {
        boolean isEventConsumed = false;
        if (calendarPicker.getVisibility() == View.VISIBLE) {
            applyCalendarSelection();
            isEventConsumed = true;
        } else {
            isEventConsumed= super.shouldRetainProgress();
        }
        return isEventConsumed;
    }

    @Override
    public String getScreenName() {
        return "CreateTimeOffRequest";
    }

    @Override
    public boolean tracksScreenView() {
        return true;
    }

    @Override
    protected boolean requiresTeamData() {
        return true;
    }

    /**
     * Inflates a new view on every call, for both the closed spinner and its dropdown, and reads
     * the reason from timeOffReasons rather than from the adapter's own copy.
     */
    private class ReasonAdapter extends ArrayAdapter<TimeOffReason> {
        public ReasonAdapter(Context context, int id, List<TimeOffReason> reasons) {
            super(context, id, reasons);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            return createReasonView(position, container);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup container) {
            return createReasonView(position, container);
        }

        private View createReasonView(int position, ViewGroup container) {
            Activity activity = getActivity();
            LayoutInflater inflater = activity.getLayoutInflater();
            LabeledIconView reasonView = (LabeledIconView) inflater.inflate(R.layout.select_time_off_reason_item, container, false);
            // Every row gets the bordered background, in the dropdown as well as in the closed
            // spinner.
            reasonView.setBackground(ContextCompat.getDrawable(activity, R.drawable.bordered_interactive_color_rectangle));
            TimeOffReason reason = timeOffReasons.get(position);
            reasonView.setIcon(reason.getIconText(activity));
            reasonView.setText(TimeOffReason.getDisplayName(reason, activity));
            return reasonView;
        }
    }
}
