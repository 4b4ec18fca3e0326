/*
 * Binds team shift rows on top of ShiftListAdapter's list and headers; each row shows the shift's
 * member, a tag or time-off reason, the time range and a theme color. bindShift branches on the
 * shift type string, "Working" or "Absence", and reports any other type. In selection mode, a tap
 * selects that single shift, rebinds the list and forwards the tap to clickListener. Outside
 * selection mode, taps and long presses go to clickListener when one is set. createHolderForView
 * supplies the header and item holders that the base adapter asks for.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import java.util.HashSet;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.TimeOffReason;
import ols.microsoft.com.shiftr.view.FontTextView;

/**
 * Special version of the OurShift Adapter used in the various team views
 */
public class TeamShiftListAdapter extends ShiftListAdapter {

    /**
     * Ids of selected shifts. The selection-mode click clears the set before adding, so it holds
     * at most one id.
     */
    protected HashSet<String> selectedShiftIds;
    /**
     * Outside selection mode, customized shifts show the note icon only when this is true.
     */
    protected boolean selectionAllowed;
    /**
     * Chooses in bindShift between the checkmark selection UI and the normal click and long-press
     * handling.
     */
    protected boolean selectionMode;


    public TeamShiftListAdapter(Context context, List<Shift> timeSeries, Member currentEmployee, String timeZoneId, boolean useTimeZones, boolean selectionAllowed, boolean selectionMode) {
        super(context, timeSeries, currentEmployee, timeZoneId, useTimeZones);
        this.selectionAllowed = selectionAllowed;
        this.selectionMode = selectionMode;
        selectedShiftIds = new HashSet<>();
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_team_shift_list_item;
    }

    @Override
    protected void bindShift(RecyclerView.ViewHolder vh, final Shift shift) {
        // Holders of other types, such as headers, are not touched here.
        if (vh instanceof TeamShiftViewHolder) {
            final Context context = getContext();
            TeamShiftViewHolder viewHolder = (TeamShiftViewHolder)vh;

            // True when the shift belongs to the adapter's current employee. It relabels absences
            // and is passed to the long-click listener.
            viewHolder.isCurrentUser = currentEmployee.equals(shift.getMember());
            viewHolder.pictureView.setImageLoader(ImageLoaders.getDefault());

            Member member = shift.getMember();
            Logger.assertNotNull("shiftMember for shift id " + shift.getId() + " should not be null", member, 1);
            // When the member is null, the picture and name are not set in this bind.
            if (member != null) {
                viewHolder.pictureView.setData(member);
                viewHolder.nameText.setText(member.getName(context));
            }

            String shiftType = shift.getShiftType();
            // TextUtils.equals accepts a null type, which falls through to the unexpected-type
            // branch.
            if (TextUtils.equals(shiftType, "Working")) {
                viewHolder.vacationIconView.setVisibility(View.GONE);
                String primaryTagName = shift.getPrimaryTagName();
                if (!TextUtils.isEmpty(primaryTagName)) {
                    viewHolder.tagsView.setText(primaryTagName);
                    viewHolder.tagsView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tagsView.setVisibility(View.GONE);
                }

            } else if (TextUtils.equals(shiftType, "Absence")) {
                // For the current employee's own absence, the name line shows the time-off label
                // instead of their name.
                if (viewHolder.isCurrentUser) {
                    viewHolder.nameText.setText(context.getString(R.string.time_off));
                }

                viewHolder.tagsView.setVisibility(View.VISIBLE);
                TimeOffReason timeOffReason = shift.getTimeOffReason();

                if (timeOffReason != null) {
                    viewHolder.tagsView.setText(TimeOffReason.getDisplayName(timeOffReason, context));
                    viewHolder.vacationIconView.setText(timeOffReason.getIconText(context));
                    viewHolder.vacationIconView.setVisibility(View.VISIBLE);
                } else {
                    Logger.reportError("Time off shift " + shift.getId() + " does not have a time off reason", 1);
                    viewHolder.tagsView.setVisibility(View.GONE);
                    viewHolder.vacationIconView.setVisibility(View.GONE);
                }
            } else {
                Logger.reportError("Unexpected shift type", 2);
                viewHolder.tagsView.setVisibility(View.GONE);
                viewHolder.vacationIconView.setVisibility(View.GONE);
            }

            viewHolder.timeRangeView.setText(shift.formatTimeRange(context, timeZoneId));

            shift.applyColorTheme(context, viewHolder.themeColorView, true);

            // Selection mode
            if (selectionMode) {
                viewHolder.noteIconView.setVisibility(View.VISIBLE);
                // Selected rows get a colored checkmark and the selected background, and others
                // get a grey circle on white. Both branches are set because holders are reused.
                if (selectedShiftIds.contains(shift.getId())) {
                    viewHolder.noteIconView.setText(context.getString(R.string.icon_checkmark_with_circle));
                    viewHolder.noteIconView.setTextColor(ContextCompat.getColor(context, R.color.interactive_color));
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_selected_color));
                } else {
                    viewHolder.noteIconView.setText(context.getString(R.string.icon_circle));
                    viewHolder.noteIconView.setTextColor(ContextCompat.getColor(context, R.color.secondary_grey_text));
                    viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                }

                viewHolder.itemView.setClickable(true);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing first keeps the selection to one shift. Tapping shift B after
                        // shift A leaves only B's id, and notifyDataSetChanged redraws A
                        // unchecked.
                        selectedShiftIds.clear();
                        selectedShiftIds.add(shift.getId());
                        notifyDataSetChanged();
                        if (clickListener != null && clickListener.getClickListener() != null) {
                            clickListener.getClickListener().onClick(v);
                        }
                    }
                });
            } else {
                // Outside selection mode, the note icon marks customized shifts, and only when
                // selection is allowed.
                viewHolder.noteIconView.setVisibility((selectionAllowed && shift.isCustomized()) ? View.VISIBLE : View.GONE);

                final String shiftId = shift.getId();


                // Set any long click listeners here
                if (clickListener != null) {
                    viewHolder.itemView.setClickable(true);
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // clickListener is checked again at tap time, and so is its inner
                            // click listener, which may be null.
                            if (clickListener != null && clickListener.getClickListener() != null) {
                                clickListener.getClickListener().onClick(view);
                            }
                        }
                    });

                    // True only for "Working" shifts; absences and unexpected types pass false to
                    // the long-click factory.
                    boolean isShiftType = "Working".equals(shift.getShiftType());
                    View.OnLongClickListener longClickListener = clickListener.getLongClickListener(shiftId, viewHolder.isCurrentUser, isShiftType);
                    viewHolder.itemView.setOnLongClickListener(longClickListener);
                } else {
                    // Without a clickListener, the row is made non-clickable and any long-press
                    // listener from an earlier bind is dropped.
                    viewHolder.itemView.setClickable(false);
                    viewHolder.itemView.setOnLongClickListener(null);
                }
            }

            // Reset for recycled view holders
            vh.itemView.setTag(shift);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createHolderForView(View view, boolean isHeader) {
        // The base adapter decides isHeader. Headers get ShiftHeaderViewHolder, which bindShift
        // skips, and items get TeamShiftViewHolder.
        if (isHeader) { // header
            return new ShiftHeaderViewHolder(view);
        } else { // item
            return new TeamShiftViewHolder(view);
        }
    }

    public static class TeamShiftViewHolder extends ShiftListAdapter.ShiftItemViewHolder {

        public ContactPictureView pictureView;
        public FontTextView nameText;

        public TeamShiftViewHolder(View v) {
            super(v);
            // Looks up the picture and name views that bindShift fills; the other fields come from
            // ShiftItemViewHolder.
            this.pictureView = (ContactPictureView) v.findViewById(R.id.offer_details_contact_picture);
            this.nameText = (FontTextView) v.findViewById(R.id.team_shift_list_item_name);
        }
    }
}
