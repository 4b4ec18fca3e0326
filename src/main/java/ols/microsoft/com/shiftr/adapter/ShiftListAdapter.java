/*
 * Lists shifts in sections through the SectionedListAdapter base, which calls back into bindHeader
 * and bindShift. It can also put a summary row at adapter position 0. setHasSummary sets the
 * base's itemOffset to 1, getItemViewType reports type 2 for that slot, and onCreateViewHolder
 * builds the summary holder when the base returns none. bindShift fills one shared item layout
 * differently for working and absence shifts and attaches listeners taken from a
 * ShiftClickListener.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ols.microsoft.com.sharedhelperutils.adapter.SectionedListAdapter;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.interfaces.ItemMarker;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.TimeOffReason;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.FontTextView;

public class ShiftListAdapter extends SectionedListAdapter<Shift, RecyclerView.ViewHolder> {

    /**
     * Set by bindSummary to the last holder bound at position 0.
     */
    protected RecyclerView.ViewHolder summaryHolder;
    protected ShiftItemViewHolder.ShiftClickListener clickListener;
    protected Member currentEmployee;
    protected String timeZoneId;
    /**
     * Kept in step with the base's itemOffset only by setHasSummary; changing one without the
     * other makes types and bound rows disagree at the top.
     */
    protected boolean hasSummary = false;

    public ShiftListAdapter(Context context, List<Shift> data, Member currentEmployee, String timeZoneId,
                            boolean showHeaders) {
        super(context, data, showHeaders);

        this.currentEmployee = currentEmployee;
        this.timeZoneId = timeZoneId;
    }

    /**
     * Sets the flag and the offset together, then calls notifyDataSetChanged(). Example: with a summary, adapter
     * position 3 asks the base adapter for the type at position 2.
     */
    public void setHasSummary(boolean hasSummary) {
        this.hasSummary = hasSummary;

        itemOffset = (hasSummary ? 1 : 0);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The base adapter is asked first. A summary holder is built only when the base returns
        // null for type 2; a null for any other type is returned as is.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            // View type 2 is the summary row
            if (viewType == 2) {
                return createSummaryViewHolder(viewHolder, parent);
            }
        }

        return viewHolder;
    }

    /**
     * Inflate the summary view we return in onCreateViewHolder.
     */
    protected RecyclerView.ViewHolder createSummaryViewHolder(RecyclerView.ViewHolder viewHolder, ViewGroup parent) {
        // The viewHolder argument is ignored and replaced by the new summary holder.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_holder_shift_list_summary_view, parent, false);

        viewHolder = new ShiftSummaryViewHolder(itemView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Every position other than the summary goes to the base unadjusted, unlike
        // getItemViewType, which subtracts itemOffset itself.
        if (hasSummary && position == 0) {
            bindSummary(holder);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    protected void bindSummary(RecyclerView.ViewHolder holder) {

        // A holder of another type is logged and left unbound, and summaryHolder keeps its old
        // value.
        if (holder instanceof ShiftSummaryViewHolder) {
            setupItemView(holder.itemView, null);
            summaryHolder = holder;
        } else {
            Logger.logError("First item must be of type ShiftSummaryViewHolder", 1);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Example: with a summary, position 0 is below itemOffset 1 and gets type 2, while
        // position 1 asks the base for position 0. Without one, every position passes through
        // unchanged.
        int finalPosition = hasSummary
                ? (position < itemOffset ? 2 : super.getItemViewType(position - itemOffset))
                : super.getItemViewType(position);
        return finalPosition;
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.view_holder_shift_list_header;
    }

    @Override
    protected int getItemLayoutId() { return R.layout.view_holder_base_shift_list_item; }

    @Override
    protected RecyclerView.ViewHolder createHolderForView(View itemView, boolean isHeader) {
        // The base decides header versus item through isHeader; this method only picks the
        // matching holder class.
        return isHeader ? new ShiftHeaderViewHolder(itemView) : new ShiftItemViewHolder(itemView);
    }

    @Override
    protected void bindHeader(RecyclerView.ViewHolder holder, String key) {

        if (holder instanceof ShiftHeaderViewHolder) {
            ShiftHeaderViewHolder shiftHeaderViewHolder = (ShiftHeaderViewHolder) holder;
            shiftHeaderViewHolder.titleView.setText(key);
        } else {
            Logger.logError("This viewHolder must be of type HeaderViewHolder", 1);
        }

        // The section key is stored as the view's tag whatever the holder type.
        holder.itemView.setTag(key);
    }

    @Override
    protected void bindShift(RecyclerView.ViewHolder holder, Shift shift) {

        if (holder instanceof ShiftItemViewHolder) {

            ShiftItemViewHolder itemViewHolder = (ShiftItemViewHolder) holder;
            Context context = getContext();

            // currentEmployee must be non-null. Its equals against the shift's member sets the
            // ownership flag that is passed to the long-click provider.
            itemViewHolder.isCurrentUser = currentEmployee.equals(shift.getMember());

            String type = shift.getShiftType();
            String dateString;
            String tagsString;

            //----------------------------------------------------------------------
            // Working and absence shifts are displayed differently, so this viewHolder
            // holds shared views that are shown or hidden depending on the shift type.
            //----------------------------------------------------------------------
            String timeValue = shift.formatTimeRange(context, timeZoneId);
            // An empty or null time range hides the view with GONE, so no blank line is left.
            if (!TextUtils.isEmpty(timeValue)) {
                itemViewHolder.timeRangeView.setVisibility(View.VISIBLE);
                itemViewHolder.timeRangeView.setText(timeValue);
            } else {
                itemViewHolder.timeRangeView.setVisibility(View.GONE);
            }

            // Only "Working" and "Absence" are recognised. Working shows the date and primary tag;
            // absence shows the time-off icon and reason name with the date hidden; any other type
            // hides all three. Each branch sets visibility on tags, date and icon because holders
            // are recycled between both kinds.
            if (TextUtils.equals(type, "Working")) {

                tagsString = shift.getPrimaryTagName();
                dateString = DateHelper.formatWeekdayDate(context, shift.getStartTime());
                itemViewHolder.dateView.setText(dateString);
                itemViewHolder.dateView.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(tagsString)) {
                    itemViewHolder.tagsView.setText(tagsString);
                    itemViewHolder.tagsView.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.tagsView.setVisibility(View.GONE);
                }

                itemViewHolder.vacationIconView.setVisibility(View.GONE);

            } else if (TextUtils.equals(type, "Absence")) {
                itemViewHolder.tagsView.setVisibility(View.VISIBLE);
                TimeOffReason timeOffReason = shift.getTimeOffReason();
                // A null reason is logged and shown with a fallback icon string; its display name
                // still comes from TimeOffReason.getDisplayName, which receives the null.
                if (timeOffReason == null) {
                    Logger.logError("Time off reason for shift " + shift.getId() + " is null", 2);
                    itemViewHolder.vacationIconView.setText(context.getString(R.string.icon_delete_checkpoint));
                } else {
                    itemViewHolder.vacationIconView.setText(timeOffReason.getIconText(context));
                }
                tagsString = TimeOffReason.getDisplayName(timeOffReason, context);
                itemViewHolder.tagsView.setText(tagsString);
                itemViewHolder.vacationIconView.setVisibility(View.VISIBLE);
                itemViewHolder.dateView.setVisibility(View.GONE);
            } else {
                Logger.logError("Unexpected shift type", 2);
                itemViewHolder.tagsView.setVisibility(View.GONE);
                itemViewHolder.dateView.setVisibility(View.GONE);
                itemViewHolder.vacationIconView.setVisibility(View.GONE);
            }

            shift.applyColorTheme(context, itemViewHolder.themeColorView, true);

            String shiftId = shift.getId();
            // clickable becomes true only when the provider returns at least one listener. With no
            // provider, both listeners are cleared, so a recycled row keeps none.
            boolean clickable = false;
            if (clickListener != null) {

                View.OnClickListener onClickListener = clickListener.getClickListener();
                itemViewHolder.itemView.setOnClickListener(onClickListener);
                // Asked for on every bind with the shift id, ownership and whether the type is
                // "Working", so each row's long press can differ.
                View.OnLongClickListener longListener = clickListener.getLongClickListener(
                        shiftId, itemViewHolder.isCurrentUser, "Working".equals(shift.getShiftType()));
                itemViewHolder.itemView.setOnLongClickListener(longListener);
                clickable = (onClickListener != null) || (longListener != null);
            } else {

                itemViewHolder.itemView.setOnClickListener(null);
                itemViewHolder.itemView.setOnLongClickListener(null);
            }

            // Customized Indicator
            itemViewHolder.noteIconView.setVisibility(shift.isCustomized() ? View.VISIBLE : View.GONE);

            // Set after the listeners, because setOnClickListener and setOnLongClickListener
            // themselves make a view clickable; this call restores the computed value.
            itemViewHolder.itemView.setClickable(clickable);
        } else {
            Logger.logError("This viewHolder must be of type ItemViewHolder", 1);
        }

        // The shift is stored as the view's tag even for a wrong holder type, so listeners that
        // receive only the view can read it back.
        holder.itemView.setTag(shift);
    }

    /**
     * Rebinding everything lets visible rows pick up the new listeners, since bindShift is where
     * they are attached.
     */
    public void setClickListener(ShiftItemViewHolder.ShiftClickListener listener) {
        clickListener = listener;
        notifyDataSetChanged();
    }

    public static class ShiftSummaryViewHolder extends RecyclerView.ViewHolder {

        public TextView topTextView;

        public ShiftSummaryViewHolder(View view) {
            super(view);

            topTextView = (TextView) view.findViewById(R.id.shift_list_top_text_view);
        }
    }

    public static class ShiftItemViewHolder extends RecyclerView.ViewHolder {
        public View themeColorView;
        public TextView dateView;
        public TextView timeRangeView;

        public FontTextView tagsView;

        public TextView noteIconView;
        public TextView vacationIconView;

        /**
         * Set by bindShift on every bind from the current member comparison.
         */
        protected boolean isCurrentUser = false;

        public ShiftItemViewHolder(View itemView) {
            super(itemView);

            themeColorView = itemView.findViewById(R.id.shift_list_item_theme_color);
            dateView = (TextView) itemView.findViewById(R.id.shift_list_item_date);
            timeRangeView = (TextView) itemView.findViewById(R.id.shift_list_item_time_range);
            tagsView = (FontTextView) itemView.findViewById(R.id.shift_list_item_tags);
            noteIconView = (TextView) itemView.findViewById(R.id.shift_list_item_note_icon);
            vacationIconView = (TextView) itemView.findViewById(R.id.shift_list_item_vacation_icon);
        }

        /**
         * Interface for configuring click listener for this list.
         */
        public interface ShiftClickListener {

            /**
             * @return click listener to use for a view holder
             */
            View.OnClickListener getClickListener();

            /**
             * The long click listener may vary by shift, by whether it belongs to the
             * current user and by whether it is a working shift.
             */
            View.OnLongClickListener getLongClickListener(String shiftId, boolean isCurrentUser, boolean isWorking);
        }
    }

    public static class ShiftHeaderViewHolder extends RecyclerView.ViewHolder implements ItemMarker {

        public TextView titleView;

        public ShiftHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.shift_list_section_header);
        }
    }
}
