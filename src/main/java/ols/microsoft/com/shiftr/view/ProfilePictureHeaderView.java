/*
 * Shows a member's picture in a frame with a progress view laid over it. setProfilePicture and
 * setIsLoading work independently, so the screen can swap the picture and show or hide the spinner
 * in any order.
 */
package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import microsoft.com.shiftr.model.Member;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.image.ImageLoaders;

/**
 * A member's large profile picture with a spinner over it while a new picture uploads.
 */
public class ProfilePictureHeaderView extends FrameLayout {

    private final ContactPictureView pictureView;
    private final View progressView;

    public ProfilePictureHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_profile_picture_header, this, true);

        pictureView = (ContactPictureView) findViewById(R.id.profile_picture_header_picture);
        progressView = findViewById(R.id.profile_picture_header_progress);
        // The default image loader is attached in the constructor, before any setProfilePicture
        // call can pass a member whose picture must load.
        pictureView.setImageLoader(ImageLoaders.getDefault());
    }

    /**
     * A null member clears the picture.
     */
    public void setProfilePicture(Member member) {
        if (member == null) {
            pictureView.setText(null);
        } else {
            pictureView.setData(member);
        }
    }

    public void setIsLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
