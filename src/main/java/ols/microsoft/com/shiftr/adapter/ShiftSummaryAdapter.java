/*
 * Extends the shift list with a summary header and adds the day of month and weekday to each shift
 * row. The header counts down to the user's next working shift, or shows the end time of the shift
 * being worked. refreshNextShift picks the shift, and updateCountdownText writes the header text
 * and starts a one-second CountDownTimer. When that timer finishes it calls refreshNextShift
 * again, so the header moves on to the following shift by itself. The header holder is kept in
 * summaryHolder while bound, and the timer is cancelled when that holder leaves the window.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.session.SessionManager;
import ols.microsoft.com.shiftr.ratings.DateHelper;

/**
 * Similar to {@link ols.microsoft.com.shiftr.adapter.ShiftListAdapter} but shows a summary at top.
 */
public class ShiftSummaryAdapter extends ShiftListAdapter {

    /**
     * Shift to be displayed in the header,
     */
    private Shift nextShift;
    /**
     * Only one countdown may run at a time. It is cancelled before being replaced and when the
     * summary holder is detached through the override below.
     */
    private CountDownTimer countdownTimer;

    public ShiftSummaryAdapter(Context context, List<Shift> items, Member currentEmployee,
                               String teamTimeZoneId, boolean addSummaryHeader) {

        super(context, items, currentEmployee, teamTimeZoneId, addSummaryHeader);
    }

    @Override
    protected RecyclerView.ViewHolder createHolderForView(View itemView, boolean isSummaryType) {
        // Summary rows get the list's header holder. Other rows get the local ShiftItemViewHolder,
        // which adds the date container and weekday views that bindShift fills.
        return isSummaryType
                ? new ShiftListAdapter.ShiftHeaderViewHolder(itemView) : new ShiftItemViewHolder(itemView);
    }

    /**
     * Finds the next shift to be displayed in the header.
     */
    public void refreshNextShift() {
        Date now = new Date();
        List<Shift> shifts = getShifts();

        nextShift = null;

        // Takes the first shift in list order that is of type Working and has not yet ended or not
        // yet started. The header is refreshed only while a summary holder is bound. When nothing
        // matches, nextShift stays null and the header text is not rewritten here.
        for (Shift shift : shifts) {
            if (shift.getShiftType().equals("Working") &&
                    (shift.getEndTime().after(now) || shift.getStartTime().after(now))) {

                nextShift = shift;

                if (summaryHolder != null) {
                    updateCountdownText(((ShiftSummaryViewHolder) summaryHolder).topTextView);
                }

                break;
            }
        }
    }

    private void updateCountdownText(final TextView textView) {
        long now = new Date().getTime();
        final String firstName = currentEmployee.getFirstName();

        final Context context = getContext();

        if (nextShift != null) {
            long timeUntil;

            // The next shift is considered to be the one we are currently working if its starting
            // time is less than one second in the future.
            boolean working = (nextShift.getStartTime().getTime() - now) <= 1000;

            // The working flag is also stored in SessionManager on each update.
            SessionManager.getInstance().setShiftWorking(working);

            // Example: a start time 500 ms away counts as working, so the countdown runs to the
            // end time instead of the start.
            if (working) {
                timeUntil = nextShift.getEndTime().getTime() - now;
            } else {
                timeUntil = nextShift.getStartTime().getTime() - now;
            }

            // While working, the text shows the shift's end time and does not change on ticks.
            // Otherwise it shows the time left until the start.
            String text = working
                    ? context.getString(
                        R.string.shift_list_summary_info_next_shift_working,
                        firstName,
                        DateUtils.formatDateTime(context, nextShift.getEndTime().getTime(), DateUtils.FORMAT_SHOW_TIME))
                    : context.getString(
                        R.string.shift_list_summary_info_next_shift,
                        firstName,
                        DateHelper.formatDuration(context, timeUntil));
            textView.setText(text);

            // The old timer is cancelled first so two timers never write to the same view.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }

            final boolean finalWorking = working;
            // Ticks every second until timeUntil runs out. Only the not-working text is rewritten,
            // using the remaining milliseconds the timer reports. onFinish picks the next shift,
            // which starts a new timer.
            countdownTimer = new CountDownTimer(timeUntil, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!finalWorking) {
                        textView.setText(getContext().getString(
                                R.string.shift_list_summary_info_next_shift,
                                firstName,
                                DateHelper.formatDuration(getContext(), millisUntilFinished))
                        );
                    }
                }

                @Override
                public void onFinish() {
                    refreshNextShift();
                }
            };
            countdownTimer.start();
        } else {
            // With no next shift, the header says so and addresses the user by first name.
            textView.setText(context.getString(
                    R.string.shift_list_summary_info_no_next_shift,
                    firstName));
        }
    }

    @Override
    protected RecyclerView.ViewHolder createSummaryViewHolder(RecyclerView.ViewHolder holder, ViewGroup parent) {
        // The header text is filled as soon as the holder is created. The cast expects the parent
        // to return a ShiftSummaryViewHolder.
        RecyclerView.ViewHolder sh = super.createSummaryViewHolder(holder, parent);
        updateCountdownText(((ShiftSummaryViewHolder) sh).topTextView);
        return sh;
    }

    @Override
    protected void bindSummary(RecyclerView.ViewHolder holder) {
        // A ShiftSummaryViewHolder becomes summaryHolder, so refreshNextShift and the timer can
        // update its text later. Any other holder is only logged.
        if (holder instanceof ShiftSummaryViewHolder) {
            setupItemView(holder.itemView, null);
            summaryHolder = holder;
            updateCountdownText(((ShiftSummaryViewHolder) summaryHolder).topTextView);
        } else {
            Logger.log("First item must be of type ShiftSummaryViewHolder", 1);
        }
    }

    @Override
    protected void bindShift(RecyclerView.ViewHolder holder, Shift shift) {
        // After the parent's binding, this adds the day of month and a short weekday. It also sets
        // a content description with the full date and weekday, which accessibility services read
        // for the date area.
        super.bindShift(holder, shift);

        if (holder instanceof ShiftItemViewHolder) {
            ShiftItemViewHolder itemVH = (ShiftItemViewHolder) holder;

            Date date = shift.getStartTime();

            itemVH.dateView.setText(DateHelper.formatDayOfMonth(date));
            itemVH.dateView.setVisibility(View.VISIBLE);

            // Set the day of week after the date
            itemVH.dayOfWeekText.setText(
                    android.text.format.DateUtils.formatDateTime(
                            getContext(),
                            date.getTime(),
                            DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY));
            itemVH.dateContainer.setContentDescription(
                    android.text.format.DateUtils.formatDateTime(
                            getContext(),
                            date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    )
            );
        } else {
            Logger.log("This viewHolder must be of type ItemViewHolder", 1);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Stops the countdown when the header is detached, so the timer no longer updates a view
        // off screen. Binding the header again starts a new timer.
        super.onViewDetachedFromWindow(holder);

        // summaryHolder is cleared only when it is the detached holder and a timer was running.
        if (holder == summaryHolder && countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            summaryHolder = null;
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_holder_my_shift_list_item;
    }

    /**
     * Holds items that represent shifts.
     */
    public static class ShiftItemViewHolder extends ShiftListAdapter.ShiftItemViewHolder {
        /**
         * Holds the date views, and bindShift sets its content description for each shift.
         */
        public View dateContainer;
        public TextView dayOfWeekText;

        public ShiftItemViewHolder(View itemView) {
            super(itemView);

            dateContainer = itemView.findViewById(R.id.shift_list_item_date_container);
            dayOfWeekText = (TextView) itemView.findViewById(R.id.shift_list_item_day_of_week);
        }
    }
}
