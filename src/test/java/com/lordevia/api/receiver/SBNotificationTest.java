/*
 * Checks under Robolectric that SBNotification.getNotification posts the status notification under
 * its own id on the first call. A later call must return the very same object without posting
 * again.
 */
package com.lordevia.api.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SBNotificationTest {

    @Test
    public void statusNotificationIsPostedOnceAndCached() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager manager = shadowOf(notificationManager);

        Notification first = SBNotification.getNotification(app);

        // The shadow manager is looked up by the id the class exposes, so the test does not depend
        // on its value.
        Notification posted = manager.getNotification(SBNotification.getNotificationId());
        assertEquals("Listening for new promos",
                posted.extras.getString(Notification.EXTRA_TEXT));
        // Clearing everything first means the size check at the end can only pass if the second
        // call posted nothing new.
        notificationManager.cancelAll();
        // assertSame rather than assertEquals proves the instance is cached, not rebuilt with
        // equal content.
        assertSame(first, SBNotification.getNotification(app));
        assertEquals(0, manager.size());
    }
}
