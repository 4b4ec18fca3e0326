/*
 * Reserves a gap below each row in getItemOffsets and paints the divider into that gap in onDraw,
 * so both methods must agree on the drawable's intrinsic height.
 */
package ols.microsoft.com.shiftr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable under every row of a vertical list, across the list's width less its
 * padding. Each row is offset by the drawable's intrinsic height.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Context context, int drawableId) {
        divider = ContextCompat.getDrawable(context, drawableId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Left, top and right stay 0; the bottom gap equals the height onDraw paints, so a 2px
        // divider pushes the next row down 2px.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Only the attached children are visited, so dividers are drawn for the rows on screen,
        // not for every adapter item.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider sits below the row's bottom margin and follows its translationY, so it
            // moves with the row during item animations; bottom 100, margin 4 and translation 10.4
            // give top 114.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
