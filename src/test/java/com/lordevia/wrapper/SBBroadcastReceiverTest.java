/*
 * Tests SBBroadcastReceiver end to end. setUp builds a receiver whose listener appends every
 * callback argument to one list. Each test sends an action broadcast on the app, runs the main
 * looper, and then checks that list, the shadow notification manager, the shadow window manager or
 * the log. Preferences are written to the same SBConfig file that SBConfig reads, so tests can
 * switch the notification and the overlay on or off. Native graphics mode lets real PNG bytes be
 * built and decoded.
 */
package com.lordevia.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SBBroadcastReceiverTest {
    /**
     * Flat record of callback arguments in call order: three entries per text or image message and
     * one per push message, which is what the size assertions count.
     */
    private final List<Object> received = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The receiver is not stored; the tests rely on construction alone being enough for
        // broadcasts to reach this listener.
        new SBBroadcastReceiver(new SBBroadcastReceiver.IBroadcastReceiver() {
            @Override
            public void onTextMessageRecieved(String shortMessage, String longMessage, String imageurl) {
                received.add(shortMessage);
                received.add(longMessage);
                received.add(imageurl);
            }

            @Override
            public void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image) {
                received.add(shortMessage);
                received.add(longMessage);
                received.add(image);
            }

            @Override
            public void onPushMessageReceived(String pushMessage) {
                received.add(pushMessage);
            }
        });
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, so idling the main looper runs onReceive before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPreferences(boolean showNotification, boolean showOverlayPopup) {
        // commit writes synchronously, so the receiver sees these flags on the very next
        // broadcast.
        app.getSharedPreferences("SBConfig", Context.MODE_PRIVATE).edit()
                .putBoolean("showNotification", showNotification)
                .putBoolean("showOverlayPopup", showOverlayPopup)
                .commit();
    }

    /**
     * Builds a blank ARGB bitmap of the given size, compresses it losslessly to PNG and
     * base64-encodes the bytes for the image extra.
     */
    private static String pngBase64(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    @Test
    public void textMessageReachesListenerWithMissingExtrasAsEmpty() {
        send(new Intent("com.lordevia.textmessage")
                .putExtra("shortmessage", "Sale")
                .putExtra("longmessage", "Half price today"));

        assertEquals(3, received.size());
        assertEquals("Sale", received.get(0));
        assertEquals("Half price today", received.get(1));
        // The absent imageurl extra reaches the listener as an empty string, not null.
        assertEquals("", received.get(2));
    }

    @Test
    public void messagesWithoutExtrasReachListenerAsEmptyStrings() {
        send(new Intent("com.lordevia.textmessage"));
        send(new Intent("com.lordevia.firebasemessage"));

        // Three entries come from the bare text message and one from the bare push message.
        assertEquals(4, received.size());
        for (Object value : received) {
            assertEquals("", value);
        }
    }

    @Test
    public void messagesBeforeAnyListenerIsSetAreHandledWithoutCrash() {
        // A second receiver built with null must replace the listener from setUp, since the list
        // stays empty afterwards, and the three actions must then run without throwing.
        new SBBroadcastReceiver(null);
        // Both display options are off, so no notification or overlay is attempted either.
        setPreferences(false, false);

        send(new Intent("com.lordevia.textmessage").putExtra("shortmessage", "Sale"));
        send(new Intent("com.lordevia.imagemessage").putExtra("shortmessage", "Sale"));
        send(new Intent("com.lordevia.firebasemessage").putExtra("messagebody", "Hello"));

        assertTrue(received.isEmpty());
    }

    @Test
    public void imageMessageDecodesImageAndPostsPromoNotification() {
        // A launcher activity is registered with the shadow package manager so that the promo
        // notification has an activity to open; its component is checked below.
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        send(new Intent("com.lordevia.imagemessage")
                .putExtra("shortmessage", "Sale")
                .putExtra("longmessage", "Half price today")
                .putExtra("image", pngBase64(1200, 900)));

        assertEquals("Sale", received.get(0));
        Bitmap image = (Bitmap) received.get(2);
        // The listener gets the image decoded at full size, 1200 by 900.
        assertEquals(1200, image.getWidth());
        assertEquals(900, image.getHeight());

        // No preferences were written here, so the SBConfig defaults apply: notification on,
        // overlay off.
        assertEquals(1, notifications().size());
        Notification promo = notifications().get(0);
        assertEquals("myMain", promo.getChannelId());
        assertEquals("Sale", promo.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", promo.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent exposes the intent wrapped by the PendingIntent, so its component and
        // extras can be checked.
        Intent opened = shadowOf(promo.contentIntent).getSavedIntent();
        assertEquals(launcher, opened.getComponent());
        assertEquals("Sale", opened.getStringExtra("shortmessage"));
        assertEquals("Half price today", opened.getStringExtra("longmessage"));
        // The intent passes through binder, whose transactions are limited to 1 MB.
        Bitmap carried = opened.getParcelableExtra("image");
        // A full-size ARGB_8888 copy would take 1200 × 900 × 4 = 4,320,000 bytes, so the carried
        // image must be a reduced copy under 1,048,576 bytes.
        assertTrue(carried.getByteCount() < 1024 * 1024);
        assertEquals(0, overlays().size());
    }

    @Test
    public void imageMessageShowsOverlayInsteadWhenPreferencesSaySoAndPermitted() {
        // Notification off and overlay on; the first send happens while the shadow still reports
        // that overlays are not permitted.
        setPreferences(false, true);
        Intent message = new Intent("com.lordevia.imagemessage")
                .putExtra("shortmessage", "Sale")
                .putExtra("image", pngBase64(3, 2));

        send(message);
        assertEquals("Sale", received.get(0));
        // Without the permission the listener still runs, but no overlay is added.
        assertEquals(0, overlays().size());

        ShadowSettings.setCanDrawOverlays(true);
        send(message);
        // The same message, once permitted, adds one overlay and posts no notification.
        assertTrue(notifications().isEmpty());
        assertEquals(1, overlays().size());
    }

    @Test
    public void imageMessageWithoutImageAndBothOffOnlyReachesListener() {
        setPreferences(false, false);

        send(new Intent("com.lordevia.imagemessage").putExtra("shortmessage", "Sale"));

        assertEquals("Sale", received.get(0));
        // Without an image extra the listener receives a null Bitmap, unlike the empty strings
        // given for missing text extras.
        assertNull(received.get(2));
        assertTrue(notifications().isEmpty());
        assertEquals(0, overlays().size());
    }

    @Test
    public void pushMessageReachesListener() {
        send(new Intent("com.lordevia.firebasemessage").putExtra("messagebody", "Hello"));

        assertEquals(1, received.size());
        assertEquals("Hello", received.get(0));
    }

    @Test
    public void activityRecognitionLogsTypeAndConfidence() {
        // Only the activity extra is sent, so the logged confidence comes out as -1.
        send(new Intent("com.lordevia.activityrecognition").putExtra("activity", 3));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("YAY!");
        // The last entry for the tag is read because other entries may come before it.
        assertEquals("onReceive: GOT ACTIVITEEEE : 3;-1", logs.get(logs.size() - 1).msg);
        // Activity recognition only logs and never calls the listener.
        assertTrue(received.isEmpty());
    }
}
