/*
 * Small UI helpers: a height animation for a View, two AlertDialogs, and a way to show a view as
 * enabled or disabled. The shift options dialog turns a list choice into a UIEvent posted on the
 * default EventBus, carrying the shift id in a Bundle under "shiftIdKey", for subscribers to act
 * on. The login dialog reports through the LoginCallback it is given instead.
 */
package ols.microsoft.com.shiftr.ratings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.greenrobot.eventbus.EventBus;

import ols.microsoft.com.sharedhelperutils.logging.Logger;
import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.event.UIEvent;
import ols.microsoft.com.shiftr.service.LoginCallback;

public class UiHelper {
    /**
     * Grows or shrinks view from startHeight to endHeight pixels by writing its LayoutParams
     * height on each frame, so the view must already have LayoutParams. The listener receives the
     * animation's start, end and repeat callbacks.
     */
    public static void animateHeight(Context context, final View view, final int startHeight, final int endHeight, Animation.AnimationListener listener) {
        final int delta = endHeight - startHeight;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int newHeaderHeight = (int) (startHeight + delta * interpolatedTime);
                // Skips requestLayout when the interpolated height has not changed, avoiding a
                // layout pass on frames that round to the same pixel.
                if(lp.height != newHeaderHeight) {
                    view.getLayoutParams().height = newHeaderHeight;
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        //use 1dp/ms speed
        int speed = (int) (Math.abs(delta) / context.getResources().getDisplayMetrics().density);

        // The duration in milliseconds equals the change in dp: 300 px at density 2.0 gives 150
        // ms, and equal heights give 0.
        animation.setDuration(speed);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Shows the dialog and returns it. OK reports false to the callback, and Cancel only
     * dismisses.
     */
    public static AlertDialog showAlreadyLoggedInDialog(Context context, final LoginCallback callback) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.already_logged_in_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null callback is allowed; OK then only closes the dialog.
                        if (callback != null) {
                            callback.onLoginResult(false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Builds the dialog but does not show it. With canTakeAction the list comes from one of two
     * array resources, chosen by isMyShift; otherwise it holds only a message and an OK button.
     */
    public static AlertDialog createShiftOptionsDialog(Context context, final String shiftId, final boolean isMyShift, boolean canTakeAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(canTakeAction) {
            builder.setItems(isMyShift ? R.array.shift_item_options_list_my_shift : R.array.shift_item_options_list_other_shift, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Bundle args = new Bundle();
                    args.putString("shiftIdKey", shiftId);

                    // For the user's own shift, items 0 and 1 each post their own event code; for
                    // another's shift, item 0 posts a third code and item 1 posts nothing. Any
                    // other position is only logged.
                    switch (which) {
                        case 0:
                            if (isMyShift) {
                                EventBus.getDefault().post(new UIEvent(21, args));
                            } else {
                                EventBus.getDefault().post(new UIEvent(22, args));
                            }
                            break;
                        case 1:
                            if (isMyShift) {
                                EventBus.getDefault().post(new UIEvent(23, args));
                            }
                            break;
                        default:
                            Logger.log("Unhandled click positon " + which, 1);
                    }
                }
            });
        } else {
            // The OK listener does nothing, so pressing the button only closes the dialog.
            builder.setMessage(R.string.cannot_swap_or_offer_shift)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

        return builder.create();
    }

    /**
     * Disabled views also stop being clickable and are drawn at 30% opacity; enabling restores
     * full opacity.
     */
    public static void setViewEnabled(View view, boolean isEnabled) {
        Logger.assertNotNull("view should never be null", view, 1);

        view.setEnabled(isEnabled);
        view.setClickable(isEnabled);
        view.setAlpha(isEnabled ? 1.0f : 0.3f);
    }
}
