// Stands in for the maker's contact picker library (contactpicker): the holder of a contact row. The
// row's layout comes from the app and holds views with the ids named contact_picture_view,
// contact_display_name and contact_second_line.
package com.microsoft.ols.shared.contactpicker.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    public ContactPictureView pictureView;
    public TextView nameText;
    public TextView secondLineText;

    public ContactViewHolder(View itemView) {
        super(itemView);
        pictureView = (ContactPictureView) itemView.findViewById(idNamed(itemView.getContext(), "contact_picture_view"));
        nameText = (TextView) itemView.findViewById(idNamed(itemView.getContext(), "contact_display_name"));
        secondLineText = (TextView) itemView.findViewById(idNamed(itemView.getContext(), "contact_second_line"));
    }

    /**
     * The library has no resources of its own, so it looks the app's ids up by name.
     */
    private static int idNamed(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
