package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ols.microsoft.com.shiftr.R;

/**
 * Shows the pictures waiting to be sent with a message, each with a button that removes it. The
 * view is hidden while there is nothing to show.
 */
public class AttachmentPreviewView extends RelativeLayout {

    public interface AttachmentRemovedCallback {
        void onAttachmentRemoved();
    }

    private final LinearLayout imagesContainer;
    private List<Uri> attachmentImageUris;
    private AttachmentRemovedCallback attachmentRemovedCallback;

    public AttachmentPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_attachment_preview, this, true);
        imagesContainer = (LinearLayout) findViewById(R.id.attachment_preview_images);

        findViewById(R.id.attachment_preview_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentRemovedCallback != null) {
                    attachmentRemovedCallback.onAttachmentRemoved();
                }
            }
        });

        showAttachments();
    }

    /**
     * Replaces the attachments with the given picture. A null uri leaves no attachments and makes
     * getAttachmentImageUris return null.
     */
    public void setAttachment(Uri uri) {
        if (uri == null) {
            attachmentImageUris = null;
        } else {
            attachmentImageUris = new ArrayList<>();
            attachmentImageUris.add(uri);
        }
        showAttachments();
    }

    /**
     * @return the pictures to send, or null when none was set.
     */
    public List<Uri> getAttachmentImageUris() {
        return attachmentImageUris;
    }

    public boolean hasAttachments() {
        return attachmentImageUris != null && !attachmentImageUris.isEmpty();
    }

    /**
     * Removes every picture and hides the view.
     */
    public void clearAttachments() {
        if (attachmentImageUris != null) {
            attachmentImageUris.clear();
        }
        showAttachments();
    }

    public void setAttachmentRemovedCallback(AttachmentRemovedCallback callback) {
        this.attachmentRemovedCallback = callback;
    }

    private void showAttachments() {
        imagesContainer.removeAllViews();
        if (!hasAttachments()) {
            setVisibility(View.GONE);
            return;
        }

        Context context = getContext();
        int size = Math.round(72 * getResources().getDisplayMetrics().density);
        for (Uri uri : attachmentImageUris) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imagesContainer.addView(imageView, new LinearLayout.LayoutParams(size, size));
            Glide.with(context).load(uri).centerCrop().into(imageView);
        }
        setVisibility(View.VISIBLE);
    }
}
