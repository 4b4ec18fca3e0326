/*
 * Detects swipes on a view and passes them to four empty hooks that subclasses override. onTouch
 * records the position of each event that is not an up event, then hands every event to a
 * GestureDetector. Its GestureHandler sorts each fling by its main axis and by distance and speed
 * thresholds. swipeEnabled only decides whether the fling is reported as consumed; the hooks run
 * either way.
 */
package ols.microsoft.com.shiftr.ratings;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private boolean swipeEnabled;
    protected float touchDownX;
    protected float touchDownY;

    public SwipeListener(Context context, boolean enableSwipe) {
        gestureDetector = new GestureDetector(context, new GestureHandler());
        swipeEnabled = enableSwipe;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Up events are not recorded, so when a fling is detected these fields hold the last down
        // or move position.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                touchDownX = event.getX();
                touchDownY = event.getY();
            }
            // Returning true on the down event lets the detector report the gesture as handled, so
            // the view keeps delivering the rest of it.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY;
                float diffX;
                // Without a down event, measure from the last recorded touch
                if (e1 == null && touchDownX != -1 && touchDownY != -1) {
                    diffY = e2.getY() - touchDownY;
                    diffX = e2.getX() - touchDownX;
                    touchDownX = -1;
                    touchDownY = -1;
                } else {
                    // If e1 is null and the position was already used, e1.getY throws; the catch
                    // below makes the fling return false.
                    diffY = e2.getY() - e1.getY();
                    diffX = e2.getX() - e1.getX();
                }
                // The larger axis wins. For example, diffX -150, diffY 40 and velocityX -800 clear
                // both 100 thresholds on the X axis, so onSwipeLeft runs.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // A fling that runs without throwing is consumed only when swiping is enabled; the
            // hooks above have already run either way.
            return result && swipeEnabled;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
