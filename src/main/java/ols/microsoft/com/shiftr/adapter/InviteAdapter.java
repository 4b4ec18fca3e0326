/*
 * Keeps an ordered list of invites with no two equal ones, and shows each invite as one row of
 * text saying who added the user to which team. Callers can replace the whole list, which
 * refreshes every row. They can also add or remove single invites, which notifies only the
 * affected row. Row text comes from string resources and uses the sender's full name only when
 * both the first and last names are present.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.network.model.response.InviteResponse;
import ols.microsoft.com.shiftr.view.FontTextView;

public class InviteAdapter extends RecyclerView.Adapter<InviteAdapter.InviteViewHolder> {

    private Context context;
    /**
     * Never null. setInvites replaces this list rather than clearing it, so a list taken earlier
     * from getInvites is no longer the adapter's list after that call.
     */
    private ArrayList<InviteResponse> invites;

    public InviteAdapter(Context context) {
        this.context = context;
        invites = new ArrayList<InviteResponse>();
    }

    /**
     * Builds a fresh list that keeps only the first of any equal invites, so an input of [A, B, A]
     * gives [A, B]. The caller's list itself is not kept.
     */
    public void setInvites(@NonNull List<InviteResponse> invites) {
        this.invites = new ArrayList<InviteResponse>();
        for (InviteResponse invite : invites) {
            if (!this.invites.contains(invite)) {
                this.invites.add(invite);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * A null list is ignored. Each invite goes through addInvite, so duplicates are skipped and
     * each insert is notified on its own.
     */
    public void addInvites(@Nullable List<InviteResponse> invites) {
        if(invites != null) {
            for (InviteResponse invite : invites) {
                addInvite(invite);
            }
        }
    }

    public void addInvite(@NonNull InviteResponse invite) {
        if (!invites.contains(invite)) {
            int index = invites.size();
            invites.add(invite);

            notifyItemInserted(index);
        }
    }

    /**
     * Removes the first equal invite and notifies its position. The break ends the for-each loop
     * right after the removal, so its iterator is not used again on the changed list. Nothing
     * happens when no invite matches.
     */
    public void removeInvite(@NonNull final InviteResponse invite) {
        int index = 0;
        for (InviteResponse i : invites) {
            if (i.equals(invite)) {
                invites.remove(invite);
                notifyItemRemoved(index);
                break;
            }

            index++;
        }
    }

    /**
     * Returns the adapter's own list, not a copy, and changes made through it send no
     * notifications.
     */
    public ArrayList<InviteResponse> getInvites() {
        return invites;
    }

    @Override
    public InviteViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_holder_invite_item, viewGroup, false);

        return new InviteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InviteViewHolder inviteViewHolder, int i) {

        InviteResponse invite = invites.get(i);
        String descriptionText;

        // Both names must be non-empty; if either is missing, the text shows only the team name.
        if(!TextUtils.isEmpty(invite.senderFirstName) && !TextUtils.isEmpty(invite.senderLastName)) {
            String fullName = context.getString(R.string.full_name, invite.senderFirstName, invite.senderLastName);
            descriptionText = context.getString(R.string.added_to_team_text, fullName, invite.teamName);
        } else {
            descriptionText = context.getString(R.string.added_to_team_no_name_text, invite.teamName);
        }

        inviteViewHolder.descriptionText.setText(descriptionText);
    }

    @Override
    public int getItemCount() {
        return invites.size();
    }

    public static class InviteViewHolder extends RecyclerView.ViewHolder {

        public FontTextView descriptionText;

        public InviteViewHolder(View itemView) {
            super(itemView);
            descriptionText = (FontTextView) itemView.findViewById(R.id.invite_item_description);
        }
    }
}
