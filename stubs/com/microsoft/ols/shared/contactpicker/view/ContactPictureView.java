// Stands in for the maker's contact picker library (contactpicker): a round contact picture that
// shows the contact's picture through the image loader, over the contact's initials (which stay
// visible when there is no picture), and a check badge while the view is selected.
package com.microsoft.ols.shared.contactpicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.microsoft.ols.shared.contactpicker.model.ContactItem;

import ols.microsoft.com.sharedhelperutils.image.ImageLoader;

public class ContactPictureView extends FrameLayout {

    private static final int INITIALS_BACKGROUND_COLOR = 0xFF8A8886;
    private static final int BADGE_COLOR = 0xFF0078D4;

    private final TextView textView;
    private final ImageView imageView;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ImageLoader imageLoader;
    private boolean badgeDisabled;

    public ContactPictureView(Context context) {
        this(context, null);
    }

    public ContactPictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContactPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(INITIALS_BACKGROUND_COLOR);
        textView = new TextView(context);
        textView.setBackground(circle);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setMaxLines(1);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        imageView.setClipToOutline(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        badgePaint.setStrokeCap(Paint.Cap.ROUND);
        setWillNotDraw(false);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Shows the contact's initials, and its picture over them once loaded.
     */
    public void setData(ContactItem contact) {
        textView.setText(contact.getInitials());
        setContentDescription(contact.getName(getContext()));
        showPicture(contact.getPictureUrl());
    }

    /**
     * Shows the drawable in place of a contact's picture.
     */
    public void setDrawable(Drawable drawable) {
        textView.setText(null);
        showPicture(null);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Shows the text in place of a contact's initials, with no picture.
     */
    public void setText(String text) {
        textView.setText(text);
        showPicture(null);
    }

    /**
     * A disabled badge is not drawn even while the view is selected.
     */
    public void setDisableBadge(boolean disableBadge) {
        badgeDisabled = disableBadge;
        invalidate();
    }

    private void showPicture(String url) {
        if (imageLoader != null) {
            imageLoader.loadImage(url, imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(width, height) * 0.4f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isSelected() && !badgeDisabled) {
            // A check mark in a filled circle over the bottom-right corner.
            float radius = Math.min(getWidth(), getHeight()) / 6f;
            float centerX = getWidth() - radius;
            float centerY = getHeight() - radius;
            badgePaint.setStyle(Paint.Style.FILL);
            badgePaint.setColor(BADGE_COLOR);
            canvas.drawCircle(centerX, centerY, radius, badgePaint);
            badgePaint.setStyle(Paint.Style.STROKE);
            badgePaint.setStrokeWidth(radius / 3f);
            badgePaint.setColor(Color.WHITE);
            canvas.drawLine(centerX - radius / 2f, centerY, centerX - radius / 8f, centerY + radius / 2.5f, badgePaint);
            canvas.drawLine(centerX - radius / 8f, centerY + radius / 2.5f, centerX + radius / 2f, centerY - radius / 2.5f, badgePaint);
        }
    }
}
