/*
 * Shows external links as rows that display each link's title, and hands the tapped ExternalLink
 * to the ExternalLinkClickListener set through setClickListener. The list comes from the
 * constructor or setLinks, and adapter positions map straight onto it.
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
import microsoft.com.shiftr.model.ExternalLink;

public class ExternalLinkListAdapter extends RecyclerView.Adapter {

    /**
     * getItemCount and bindLink read this list directly, so it must be non-null whenever
     * RecyclerView asks for items.
     */
    private List<ExternalLink> links;
    private Context context;
    private ExternalLinkClickListener clickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return createLinkHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindLink((ExternalLinkViewHolder) holder, position);
    }

    public ExternalLinkListAdapter(Context context, List<ExternalLink> data) {

        this.context = context;
        this.links = data;
    }

    public ExternalLinkViewHolder createLinkHolder(ViewGroup parent, final int viewType) {
        // Inflates with the adapter's own context rather than the parent's, with attachToRoot
        // false.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.view_holder_external_link_item, parent, false);

        return new ExternalLinkViewHolder(itemView);
    }

    public void bindLink(final ExternalLinkViewHolder holder, final int position) {

        // A null list is only logged; the get call below still needs it to be non-null.
        Logger.assertNotNull("External links should not be null", links, 1);

        final ExternalLink link = links.get(position);
        // A null entry skips setText, so the holder keeps whatever title it showed before.
        if (link != null) {
            holder.titleView.setText(link.getTitle());
        }

        // A new handler is made on every bind and captures this position's link. clickListener is
        // read at tap time, so a listener set after binding still receives the click.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onLinkClicked(link);
            }
        });
    }


    @Override
    public int getItemCount() {
        return links.size();
    }

    public void setClickListener(ExternalLinkClickListener listener) {
        clickListener = listener;
    }

    /**
     * Stores the given list reference, not a copy, then calls notifyDataSetChanged().
     */
    public void setLinks(List<ExternalLink> links) {
        this.links = links;
        notifyDataSetChanged();
    }

    public class ExternalLinkViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ExternalLinkViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.external_link_item_title);
        }
    }

    public interface ExternalLinkClickListener {

        /**
         * Called when a link is clicked.
         */
        void onLinkClicked(ExternalLink link);
    }
}
