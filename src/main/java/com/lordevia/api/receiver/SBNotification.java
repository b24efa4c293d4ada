/*
 * Builds this library's notifications: one low-importance status notification that is cached for
 * the process, and one separate high-priority notification for each promo message. getNotification
 * lazily creates the status notification on its own channel and posts it once. showNotification
 * creates its channel on every call, shrinks the image under a byte budget and posts under a
 * random id. The posted promo opens the app's launch activity, carrying the message and image as
 * extras. From API 26 (O) on, channels are registered with the NotificationManager before anything
 * is posted, since notifications then need an existing channel.
 */
package com.lordevia.api.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sb.sonicboomlibrary.R;

import java.util.Random;
import java.util.UUID;

public class SBNotification {

    /**
     * Id under which getNotification posts the status notification; getNotificationId hands the
     * same value to callers.
     */
    private static final int NOTIFICATION_ID = 2617;
    /**
     * Channel of the status notification. It has minimum importance, no sound and no vibration, so
     * the entry stays quiet.
     */
    private static final String CHANNEL_ID = "SONICBOOM";
    private static final int NOTIFICATION_ID2 = 2618;
    private static final String CHANNEL_ID2 = "SONICBOOM2";
    // Binder transactions are limited to 1 MB per process, so the promo image is scaled down to
    // about 256 x 256 pixels before it travels in the notification and its intent.
    private static final int MAX_IMAGE_BYTES = 256 * 1024;

    /**
     * Cached status notification, shared by the whole process. It stays null until the first
     * getNotification call, and later calls return it without posting again.
     */
    private static Notification notification;
    private static Notification notification2;

    /**
     * Lets callers refer to the status notification by the id getNotification posted it under.
     */
    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public static Class mClass = null;
    public static Intent intent = null;


    public static Notification getNotification(Context context) {
        // Only the first call builds, registers the channel and posts; every later call skips
        // straight to the return.
        if (notification == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_MIN);
                // Configure the notification channel.
                notificationChannel.setDescription(context.getPackageName());
                notificationChannel.setSound(null, null);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            notification = notificationBuilder.setSmallIcon(R.drawable.sample_logo)
                    .setTicker("New Ticker Message")
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentTitle("")
                    .setContentText("Listening for new promos")
                    .setSound(null)
                    .setContentInfo("Content Info")
                    .build();
            // Posts a second build of the same builder, with identical content. The object kept in
            // the static field is the one returned.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        return notification;
    }

    public static void showNotification(String shortmessage, String longmessage, Bitmap image,
                                       Context context) {
        Log.i("NextActivity", "showNotification");
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id may be any int, negative included, so each promo gets its own entry. A repeated
        // id would replace the earlier notification.
        int mNotificationId = new Random().nextInt();

        // The high-importance channel is created on every call. On O and later it must exist
        // before notify below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            NotificationChannel notificationChannel = new NotificationChannel("myMain", "MyMain", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(context.getPackageName());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);



            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        Bitmap scaledImage = image;
        // Only images over the byte budget are scaled. Smaller ones and null pass through
        // unchanged.
        if (image != null && image.getByteCount() > MAX_IMAGE_BYTES) {
            // Taking the square root spreads the byte ratio over both sides. For a 1024 x 1024
            // ARGB_8888 bitmap, 4194304 bytes, the ratio is 262144 / 4194304 = 1/16, so the scale
            // is 0.25. The result is 256 x 256, exactly 262144 bytes.
            double scale = Math.sqrt((double) MAX_IMAGE_BYTES / image.getByteCount());
            // Math.max keeps each side at least 1 pixel, since a very thin image could otherwise
            // round to zero.
            scaledImage = Bitmap.createScaledBitmap(image, Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)), true);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "myMain")
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(scaledImage)
                .setContentTitle(shortmessage)
                .setContentText(longmessage)
                .setTicker(longmessage)
                .setGroup("promo")
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);

        // The same UUID also goes in the "x_id" extra, so the opened activity can tell messages
        // apart.
        String xId = UUID.randomUUID().toString();
        // The unique action makes each intent unequal to earlier ones. With request code 0 and
        // FLAG_UPDATE_CURRENT, intents that differed only in extras would share one PendingIntent,
        // and older notifications would open the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                        .putExtra("shortmessage", shortmessage)
                        .putExtra("longmessage", longmessage)
                        .putExtra("image", scaledImage)
                        .putExtra("x_id", xId)
                        .setAction(xId)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // Posted under the random id, so earlier promos stay visible. Auto-cancel removes this one
        // once it is tapped.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
