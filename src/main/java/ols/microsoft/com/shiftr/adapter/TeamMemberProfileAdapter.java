/*
 * Shows a team member's profile as a header row above the shift summaries managed by
 * ShiftSummaryAdapter. createSummaryViewHolder inflates the profile header, and bindSummary fills
 * it with the member's picture, a no-chat note for invited members, their positions and a
 * no-shifts note. setPositions and setMember rebind only position 0. setShifts updates the empty
 * flag through setEmptyState, which rebinds every row on the UI thread. Calls to refreshNextShift
 * are reported as errors.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.interfaces.ItemMarker;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import microsoft.com.shiftr.model.Tag;
import ols.microsoft.com.shiftr.ratings.DateHelper;
import ols.microsoft.com.shiftr.view.ProfilePictureHeaderView;

/**
 * Adapter for a list of ShiftSummaries used to display team member shifts
 */
public class TeamMemberProfileAdapter extends ShiftSummaryAdapter {

    // Views
    private MemberProfileViewHolder currentHolder;

    /**
     * When null or empty, the header shows the no-positions text instead of tag names.
     */
    private List<Tag> positions;

    /**
     * Whether the member has no shifts to show; bindSummary shows the no-shifts message for it.
     */
    private boolean empty;

    public TeamMemberProfileAdapter(Context context, List<Shift> shifts, Member currentEmployee, List<Tag> positions, String timeZoneId, boolean useTimeZones) {
        super(context, shifts, currentEmployee, timeZoneId, useTimeZones);
        this.positions = positions;
    }

    public void setPositions(List<Tag> positions) {
        this.positions = positions;
        // Only the header at position 0 is rebound; the shift rows are not.
        notifyItemChanged(0);
    }

    public void setMember(Member member) {
        // Replaces the inherited currentEmployee, which changes whose picture, name and messages
        // the header shows on its next bind.
        this.currentEmployee = member;
        notifyItemChanged(0);
    }

    /* --------------- Subclass overrides ------------------- */

    @Override
    protected RecyclerView.ViewHolder createSummaryViewHolder(RecyclerView.ViewHolder holder, ViewGroup parent) {
        // The holder argument is ignored, and a new profile header is always inflated.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_team_member_profile, parent, false);
        return new MemberProfileViewHolder(view);
    }

    @Override
    public void setShifts(List<Shift> shifts) {
        super.setShifts(shifts);
        // shifts must be non-null because its size is read; an empty list turns on the no-shifts
        // message.
        setEmptyState(shifts.size() == 0);
    }

    /**
     * Does nothing once the context is no longer alive. The work runs on the UI thread; the header
     * shows the state when it is bound, which may be after this call.
     */
    public void setEmptyState(final boolean empty) {
        if (DateHelper.isContextAlive(getContext())) {
            DateHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The flag is set inside the runnable, so it changes on the UI thread just
                    // before the rebind that reads it.
                    TeamMemberProfileAdapter.this.empty = empty;
                    notifyDataSetChanged();
                }
            });
        }
    }

    // Used to update the header of the adapter
    @Override
    protected void bindSummary(RecyclerView.ViewHolder holder) {
        if (holder instanceof MemberProfileViewHolder) {
            // Both currentHolder and the inherited summaryHolder end up pointing at the bound
            // header.
            currentHolder = (MemberProfileViewHolder) holder;

            setupItemView(holder.itemView, null);

            Context context = getContext();
            summaryHolder = holder;
            MemberProfileViewHolder memberHolder = (MemberProfileViewHolder) summaryHolder;
            memberHolder.pictureHeader.setProfilePicture(currentEmployee);

            String firstName = currentEmployee.getFirstName();
            // Invited members get the no-chat message and its divider, with their first name
            // formatted into the text.
            if (currentEmployee.isInvitedStatus()) {
                memberHolder.noChatMessage.setVisibility(View.VISIBLE);
                memberHolder.noChatDivider.setVisibility(View.VISIBLE);
                memberHolder.noChatMessage.setText(context.getString(R.string.member_profile_no_chat, firstName));

            } else {
                memberHolder.noChatMessage.setVisibility(View.GONE);
                memberHolder.noChatDivider.setVisibility(View.GONE);
            }

            if (positions != null && !positions.isEmpty()) {
                memberHolder.positionsText.setText(Tag.joinNames(positions, context));
            } else {
                memberHolder.positionsText.setText(context.getString(R.string.profile_no_positions));
            }

            // Visibility is set on every bind for both states, while the text is filled in only
            // when the list is empty.
            currentHolder.noShiftsMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
            currentHolder.noShiftsDivider.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (empty) {
                currentHolder.noShiftsMessage.setText(getContext().getString(R.string.member_profile_no_shifts, currentEmployee.getFirstName()));
            }

        } else {
            // A non-profile holder at this position is logged and left unbound.
            Logger.reportError("First item must be of type MemberProfileViewHolder", 1);
        }
    }

    @Override
    public void refreshNextShift() {
        // This adapter does not track a current or next shift; a call here only reports an error.
        Logger.reportError("Should not be calling updateCurrentOrNextShift in TeamMemberProfileRecyclerAdapter", 2);
    }

    /* ---------------------- View Holders ----------------------- */

    public static class MemberProfileViewHolder extends RecyclerView.ViewHolder implements ItemMarker {
        ProfilePictureHeaderView pictureHeader;
        public TextView positionsText;
        public TextView positionsLabel;
        public TextView noChatMessage;
        public TextView noShiftsMessage;
        public View noShiftsDivider;
        public View noChatDivider;

        public MemberProfileViewHolder(View v) {
            super(v);
            pictureHeader = (ProfilePictureHeaderView) v.findViewById(R.id.profile_picture_container);
            this.positionsText = (TextView) v.findViewById(R.id.profile_positions);
            this.positionsLabel = (TextView) v.findViewById(R.id.profile_positions_label);

            this.noChatMessage = (TextView) v.findViewById(R.id.no_chat_empty_message);
            this.noShiftsDivider = v.findViewById(R.id.no_shifts_empty_message_divider);
            this.noShiftsMessage = (TextView) v.findViewById(R.id.no_shifts_empty_message);
            this.noChatDivider = v.findViewById(R.id.no_chat_empty_message_divider);
        }

    }
}
