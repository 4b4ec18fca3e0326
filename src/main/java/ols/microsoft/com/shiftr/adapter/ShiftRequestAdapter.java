package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import ols.microsoft.com.sharedhelperutils.adapter.SectionedRecyclerAdapter;
import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.application.ShiftrApplication;
import ols.microsoft.com.shiftr.interfaces.ItemMarker;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.ShiftRequest;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.FontTextView;

/**
 * Adapter for shift requests
 */
public class ShiftRequestAdapter extends SectionedRecyclerAdapter<ShiftRequest, RecyclerView.ViewHolder> {

    /**
     * Identifies the current member. It decides whether a row reads as sent or received, and
     * whether it counts as unread.
     */
    private String currentMemberId;
    /**
     * Rows modified strictly after this date can get the unread styling, but only when
     * highlightUnread is on.
     */
    private Date cutoffDate;
    private boolean isManager;
    private boolean highlightUnread;
    private ShiftRequestViewHolder.ClickListenerProvider clickProvider;

    private int highlightColor;
    private int normalColor;
    private int secondaryColor;

    public ShiftRequestAdapter(Context context, List<ShiftRequest> list, String currentMemberId, Date cutoffDate, boolean highlightUnread, boolean isManager, boolean includeSections) {
        super(context, list, includeSections);
        this.currentMemberId = currentMemberId;
        this.cutoffDate = cutoffDate;
        this.highlightUnread = highlightUnread;
        this.isManager = isManager;

        // Colors are resolved only when a context is given. Otherwise all three stay 0.
        if (context != null) {
            highlightColor = ContextCompat.getColor(context, R.color.text_color_primary);
            normalColor = ContextCompat.getColor(context, R.color.text_color_primary);
            secondaryColor = ContextCompat.getColor(context, R.color.secondary_grey_text);
        }
    }


    @Override
    protected void bindHeader(RecyclerView.ViewHolder viewHolder, String value) {
        // Only a HeaderViewHolder gets its text. The tag is set either way, so the row's tag
        // always matches the bound section value.
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.headerText.setText(value);
        } else {
            Logger.reportError("This viewHolder must be of type HeaderViewHolder", 1);
        }
        viewHolder.itemView.setTag(value);
    }

    @Override
    protected void bindItem(RecyclerView.ViewHolder viewHolder, ShiftRequest value) {
        if (viewHolder instanceof ShiftRequestViewHolder) {
            ShiftRequestViewHolder holder = (ShiftRequestViewHolder) viewHolder;
            Context context = getContext();

            holder.typeIcon.setText(ShiftRequest.getTypeIcon(value, context));
            // Swap requests turn the type icon by 270 degrees. Every other type resets it to 0,
            // because a recycled holder keeps the rotation of the last item it showed.
            if (TextUtils.equals(value.getType(), "Swap")) {
                holder.typeIcon.setRotation(270f);
            } else {
                holder.typeIcon.setRotation(0f);
            }

            holder.typeName.setText(ShiftRequest.getTypeLabel(value, context));

            // Time-off requests show their start-to-end range. All other types show only the
            // weekday date of the start.
            boolean isTimeOff = TextUtils.equals(value.getType(), "TimeOff");
            String dateString;
            if (isTimeOff) {
                dateString = DateHelper.formatEventRange(context, null, value.getStartTime(), value.getEndTime());
            } else {
                dateString = DateHelper.formatWeekdayDate(context, value.getStartTime());
            }

            holder.shiftDate.setText(dateString);

            Member sender = value.getSenderMember();
            // This assertion only reports. Binding continues even when the sender is null.
            Logger.assertNotNull("Request sender member is null", sender, 1);

            // A null sender counts as "not me", so the row falls through to the "from" wording.
            boolean isSender = sender != null && TextUtils.equals(sender.getId(), currentMemberId);
            String contactName;

            // Outgoing time off goes to managers rather than one person, so it uses fixed text.
            // Other outgoing requests name the receiver, and incoming ones name the sender.
            if (isSender) {
                if (isTimeOff) {
                    contactName = context.getString(R.string.shift_request_list_to_my_managers);
                } else {
                    contactName = context.getString(R.string.shift_request_list_to_contact, value.getReceiverMember().getFirstName());
                }
            } else {
                contactName = context.getString(R.string.shift_request_list_from_contact, sender.getFirstName());
            }

            holder.contactName.setText(contactName);
            holder.status.setText(ShiftRequest.getStatusLabel(value, currentMemberId, isManager, context));
            holder.status.setTextColor(ShiftRequest.getStatusColor(value.getState(), context));
            holder.activityTime.setText(DateHelper.formatRelativeDate(context, value.getLastModifiedTime(), true));

            // Clickability is set on every bind, so a recycled row never keeps a listener state
            // that the current provider doesn't give.
            if (clickProvider != null && clickProvider.getClickListener() != null) {
                holder.itemView.setOnClickListener(clickProvider.getClickListener());
                holder.itemView.setClickable(true);
            } else {
                holder.itemView.setClickable(false);
            }

            // Unread styling needs all four conditions: highlighting on, a cutoff set, a
            // last-modified time strictly after the cutoff, and the request unread by the current
            // user. Both branches set every styled property, so nothing carries over between
            // recycled rows.
            if (highlightUnread && cutoffDate != null && value.getLastModifiedTime().after(cutoffDate) && value.isUnreadBy(currentMemberId)) {
                holder.unreadIndicator.setVisibility(View.VISIBLE);

                holder.typeName.setTypeface(ShiftrApplication.segoeBoldFont);
                holder.status.setTypeface(ShiftrApplication.segoeSemiboldFont);
                holder.activityTime.setTextColor(highlightColor);
                holder.activityTime.setTypeface(ShiftrApplication.segoeSemiboldFont);
                holder.contactName.setTextColor(highlightColor);
                holder.contactName.setTypeface(ShiftrApplication.segoeSemiboldFont);
                holder.shiftDate.setTextColor(highlightColor);
                holder.shiftDate.setTypeface(ShiftrApplication.segoeSemiboldFont);

            } else {
                holder.typeName.setTypeface(ShiftrApplication.segoeRegularFont);
                // INVISIBLE rather than GONE keeps the indicator's space, so read and unread rows
                // share the same layout.
                holder.unreadIndicator.setVisibility(View.INVISIBLE);

                holder.status.setTypeface(ShiftrApplication.segoeRegularFont);
                holder.activityTime.setTextColor(secondaryColor);
                holder.activityTime.setTypeface(ShiftrApplication.segoeRegularFont);
                holder.contactName.setTextColor(normalColor);
                holder.contactName.setTypeface(ShiftrApplication.segoeRegularFont);
                holder.shiftDate.setTextColor(normalColor);
                holder.shiftDate.setTypeface(ShiftrApplication.segoeRegularFont);

            }

        } else {
            Logger.reportError("This viewHolder must be of type ItemViewHolder", 1);
        }

        // Reset for recycled view holders
        viewHolder.itemView.setTag(value);
    }

    // Recycler View specific
    @Override
    protected int getHeaderLayout() {
        return R.layout.view_holder_shift_list_header;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.view_holder_shift_request_list_item;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(View view, boolean isHeader) {
        // Headers and items use different holder types. bindHeader and bindItem check for these
        // types before binding.
        if (isHeader) { // header
            return new HeaderViewHolder(view);
        } else {
            return new ShiftRequestViewHolder(view);
        }
    }

    /* ---------------------- View Holders ----------------------- */

    public static class ShiftRequestViewHolder extends RecyclerView.ViewHolder {

        public FontTextView typeIcon;
        public FontTextView typeName;
        public FontTextView shiftDate;

        public FontTextView contactName;
        public FontTextView status;
        public FontTextView activityTime;
        public View unreadIndicator;

        public ShiftRequestViewHolder(View v) {
            super(v);
            this.unreadIndicator = v.findViewById(R.id.shift_request_list_item_unread_indicator);
            this.contactName = (FontTextView) v.findViewById(R.id.shift_request_list_item_contact_name);
            this.status = (FontTextView) v.findViewById(R.id.shift_request_list_item_status);
            this.shiftDate = (FontTextView) v.findViewById(R.id.shift_request_list_item_shift_date);
            this.activityTime = (FontTextView) v.findViewById(R.id.shift_request_list_item_shift_activity_time);
            this.typeIcon = (FontTextView) v.findViewById(R.id.shift_request_list_item_type_icon);
            this.typeName = (FontTextView) v.findViewById(R.id.shift_request_list_item_type_name);

        }

        /**
         * The listener is fetched again on every bind. A provider returning null leaves rows
         * unclickable.
         */
        public interface ClickListenerProvider {
            View.OnClickListener getClickListener();
        }
    }

    public void setClickProvider(ShiftRequestViewHolder.ClickListenerProvider provider) {
        this.clickProvider = provider;
        // Rebinds every row so that clickability follows the new provider.
        notifyDataSetChanged();
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder implements ItemMarker {

        public TextView headerText;

        public HeaderViewHolder(View v) {
            super(v);
            this.headerText = (TextView) v.findViewById(R.id.shift_list_section_header);
        }
    }


}
