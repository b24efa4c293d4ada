/*
 * Drives SBOverlayService through Robolectric shadows. One test shows the popup and inspects the
 * single view added to the shadow window manager, then closes it. The other switches the shadow
 * overlay setting to see when checkOverlayPermission opens the system settings screen for result.
 */
package com.lordevia.api.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sb.sonicboomlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SBOverlayServiceTest {

    @Test
    public void overlayShowsTextsVibratesAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow window manager records every view added or removed, which is what the view
        // counts below read.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));

        // The popup is shown from the application context with a null fourth argument, and the
        // view is still expected to be added.
        new SBOverlayService().showOverlayPopup(app, "Sale", "Half price today", null);

        assertEquals(1, windowManager.getViews().size());
        View overlay = windowManager.getViews().get(0);
        assertEquals("Sale", ((TextView) overlay.findViewById(R.id.txtShort)).getText().toString());
        assertEquals("Half price today",
                ((TextView) overlay.findViewById(R.id.txtLong)).getText().toString());
        // The shadow vibrator keeps the duration of the last vibrate call; one second is expected
        // here.
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE))
                .getMilliseconds());
        // Clicking close must remove the same view it added, leaving the window manager empty.
        overlay.findViewById(R.id.btnClose).performClick();
        assertEquals(0, windowManager.getViews().size());
    }

    @Test
    public void overlayPermissionIsRequestedOnlyWhenMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);

        // With drawing over other apps already allowed, no activity may be started for result.
        ShadowSettings.setCanDrawOverlays(true);
        SBOverlayService.checkOverlayPermission(activity);
        assertNull(shadowActivity.getNextStartedActivityForResult());

        ShadowSettings.setCanDrawOverlays(false);
        SBOverlayService.checkOverlayPermission(activity);
        // When it is denied, the settings request targets this app's own package URI and carries
        // request code 5469, so any result handling has to compare against that code.
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.intent.getData());
        assertEquals(5469, started.requestCode);
    }
}
