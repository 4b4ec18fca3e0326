/*
 * Shows a list dialog of photo sources that can be dismissed by touching outside it, and reports
 * the choice by posting a UIEvent on the default EventBus.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;

public class ProfilePhotoDialog {

    public static void show(final Context context) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // i is the index of the chosen photo source
                if (i == 0) {
                    // The first item posts code 140 and the second 141, and any other index posts
                    // nothing, so the order of R.array.profile_photo_sources must match these
                    // indices.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent(140, null));
                } else if (i == 1) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new UIEvent(141, null));
                }
            }
        };
        final String[] sources = context.getResources().getStringArray(R.array.profile_photo_sources);
        final Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.upload_photo_title))
                .setItems(sources, listener)
                .create();
        // Touching outside dismisses the dialog without posting any event.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
