package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.view.ContactPictureView;

import microsoft.com.shiftr.model.Member;
import microsoft.com.shiftr.model.Shift;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.image.ImageLoaders;
import ols.microsoft.com.shiftr.ratings.DateHelper;

/**
 * The shift or the team member picked for a swap or an offer. With nothing picked it asks for a
 * tap; the screen opens the picker from this view's click listener.
 */
public class OfferSelectedItemDetailView extends LinearLayout {

    private final ContactPictureView pictureView;
    private final View themeColorView;
    private final TextView titleView;
    private final TextView subtitleView;

    public OfferSelectedItemDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_offer_selected_item_detail, this, true);

        pictureView = (ContactPictureView) findViewById(R.id.offer_selected_item_picture);
        themeColorView = findViewById(R.id.offer_selected_item_theme_color);
        titleView = (TextView) findViewById(R.id.offer_selected_item_title);
        subtitleView = (TextView) findViewById(R.id.offer_selected_item_subtitle);
        pictureView.setImageLoader(ImageLoaders.getDefault());

        showNothingSelected();
    }

    /**
     * Shows the shift's day and its time range, or the title it was given. A null shift clears the
     * view.
     *
     * @param userId passed on to Shift.formatTimeRange.
     */
    public void bindShift(Shift shift, String userId) {
        if (shift == null) {
            showNothingSelected();
            return;
        }

        Context context = getContext();
        pictureView.setVisibility(View.GONE);
        themeColorView.setVisibility(View.VISIBLE);
        shift.applyColorTheme(context, themeColorView, false);
        titleView.setText(DateHelper.formatWeekdayDate(context, shift.getStartTime()));
        showSubtitle(shift.formatTimeRange(context, userId));
    }

    /**
     * Shows the member's picture and name with the given tags below. A null member clears the
     * view.
     */
    public void bindMember(Member member, String tags) {
        if (member == null) {
            showNothingSelected();
            return;
        }

        themeColorView.setVisibility(View.GONE);
        pictureView.setVisibility(View.VISIBLE);
        pictureView.setData(member);
        titleView.setText(member.getName(getContext()));
        showSubtitle(tags);
    }

    private void showNothingSelected() {
        pictureView.setVisibility(View.GONE);
        themeColorView.setVisibility(View.GONE);
        titleView.setText(R.string.offer_selected_item_none);
        showSubtitle(null);
    }

    private void showSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
    }
}
