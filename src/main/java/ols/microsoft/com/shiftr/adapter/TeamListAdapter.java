/*
 * Lists a team's members in a RecyclerView, one row per entry in the members list, using a single
 * view type. onCreateViewHolder inflates a TeamMemberViewHolder; onBindViewHolder casts to it and
 * fills the picture, name, invited status and position tags from positionsByMemberId. Tapping a
 * row posts a LaunchMemberProfile event for that member on the default EventBus instead of
 * handling the tap here.
 */
package ols.microsoft.com.shiftr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Tag;

public class TeamListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Member> members;
    private HashMap<String, List<Tag>> positionsByMemberId;

    /**
     * Keeps the given list and map; getItemCount and bindMember read them on every call.
     */
    public TeamListAdapter(Context context, List<Member> members, HashMap<String, List<Tag>> positionsByMemberId) {
        this.context = context;
        this.members = members;
        this.positionsByMemberId = positionsByMemberId;
    }

    public TeamMemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_team_list_item, parent, false);
        // Passes the adapter's context, not the parent's, to the holder, whose constructor does
        // not use it.
        return new TeamMemberViewHolder(context, view);
    }

    public void bindMember(TeamMemberViewHolder viewHolder, int position) {
        final Member member = members.get(position);
        viewHolder.pictureView.setData(member);
        viewHolder.displayName.setText(member.getName(context));
        List<Tag> memberTags = positionsByMemberId.get(member.getId());

        // Both visibility branches are set because holders are recycled and may carry an earlier
        // member's status.
        if (member.isInvitedStatus()) {
            viewHolder.statusView.setVisibility(View.VISIBLE);
            viewHolder.statusView.setText(context.getString(R.string.member_status_invited));
        } else {
            viewHolder.statusView.setVisibility(View.GONE);
        }

        // Expects positionsByMemberId to hold a list for every member id. An empty list hides the
        // tags line.
        if (!memberTags.isEmpty()) {
            viewHolder.tags.setText(Tag.joinNames(memberTags, context));
            viewHolder.tags.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tags.setVisibility(View.GONE);
        }

        // Each bind replaces the row's listener; the final member captured here makes the tap open
        // this row's member.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new UIEvent.LaunchMemberProfile(member));
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TeamMemberViewHolder
        // instances.
        bindMember((TeamMemberViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public class TeamMemberViewHolder extends RecyclerView.ViewHolder {
        public ContactPictureView pictureView;
        public TextView displayName;
        public TextView tags;
        public TextView statusView;

        public TeamMemberViewHolder(Context context, View v) {
            super(v);
            this.pictureView = (ContactPictureView) v.findViewById(R.id.contact_picture_view);
            this.displayName = (TextView) v.findViewById(R.id.contact_display_name);
            this.tags = (TextView) v.findViewById(R.id.contact_tags);
            this.statusView = (TextView) v.findViewById(R.id.member_status);
            // Every holder gets the default image loader before any picture data is set in
            // bindMember.
            pictureView.setImageLoader(ImageLoaders.getDefault());
        }
    }
}
