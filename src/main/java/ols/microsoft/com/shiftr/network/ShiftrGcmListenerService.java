package ols.microsoft.com.shiftr.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import java.util.Date;

import ols.microsoft.com.shiftr.R;

/**
 * The app's notifications: clearing them, and the next shift reminder. While a screen shows what
 * a notification is about, that notification is not sent.
 */
public class ShiftrGcmListenerService extends Service {

    private static final String CHANNEL_ID = "shifts";

    /**
     * The notification of the screen in front, or 0 when that screen has none.
     */
    private static int shownNotificationId = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void clearAllNotifications(Context context) {
        getNotificationManager(context).cancelAll();
    }

    /**
     * Called when a screen about notificationId shows its data: the notification is not sent
     * while it shows, and a clearable one is removed.
     */
    public static void clearNotificationId(Context context, int notificationId, boolean isClearable) {
        shownNotificationId = notificationId;
        if (isClearable) {
            getNotificationManager(context).cancel(notificationId);
        }
    }

    /**
     * Called when a screen goes away: every notification may be sent again.
     */
    public static void resetSendingNotifications(Context context) {
        shownNotificationId = 0;
    }

    /**
     * Fired by the alarm set before the next shift: notifies the start time of the shift. Its
     * notification id is the shift id's hash, as the shift detail screen's.
     */
    public static class NextShiftAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String shiftId = intent.getStringExtra("NextShiftId");
            int notificationId = shiftId == null ? 0 : shiftId.hashCode();
            if (notificationId == shownNotificationId) {
                return;
            }

            NotificationManager notificationManager = getNotificationManager(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }

            Date startTime = new Date(intent.getLongExtra("NextShiftStartTime", 0));
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.next_shift_notification, DateFormat.getTimeFormat(context).format(startTime)))
                    .setAutoCancel(true);
            if (launchIntent != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
