/*
 * Shows a promo as a floating window drawn over other apps, alongside a static helper that asks
 * for the overlay permission. showOverlayPopup uses only the Context passed in, never the
 * service's own context or fields. It can therefore run on an instance the system never started.
 * The popup is centered, shows the short text, long text and image, and stays until its close
 * button is pressed. Each call also plays the default notification sound and vibrates.
 */
package com.lordevia.api.receiver;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sb.sonicboomlibrary.R;

public class SBOverlayService extends Service {
    /**
     * Returning null means the service cannot be bound, only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Button mButton;
    private float offsetX;
    private float offsetY;
    private int originalXPos;
    private int originalYPos;
    private boolean moving;
    private View topLeftView;
    WindowManager wm;


    /**
     * Request code passed to startActivityForResult, so the calling activity can match the
     * settings-screen result in onActivityResult.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    /**
     * Below API 23 nothing happens, because apps hold the overlay permission from install there.
     * On 23 and later the settings page for this package opens only when the permission is
     * missing.
     */
    public static void checkOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent,
                        ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
            }
        }
    }

    public void showOverlayPopup(Context context, String shortmessage, String longmessage,
                                 Bitmap image) {
        WindowManager.LayoutParams overlayParams;


        // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY. TYPE_SYSTEM_ALERT is
        // deprecated and kept only for older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSPARENT

            );
        } else {
            //noinspection deprecation
            overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSLUCENT);
        }


        overlayParams.gravity = Gravity.CENTER;

        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent, so the root's XML layout parameters are ignored and
        // the window size comes from overlayParams.
        final View mTopView = li.inflate(R.layout.layout_overlay, null);
        Button btnClose = mTopView.findViewById(R.id.btnClose);
        TextView tShort = mTopView.findViewById(R.id.txtShort);
        TextView tLong = mTopView.findViewById(R.id.txtLong);
        ImageView imagev = mTopView.findViewById(R.id.imagev);


        // removeViewImmediate detaches the window at once. Pressing close is the only way the
        // popup leaves the screen.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                windowManager.removeViewImmediate(mTopView);
            }
        });

        // Consume all touches on the overlay
        mTopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // On API 23 and later this throws unless the overlay permission is granted, so callers
        // must check it first.
        windowManager.addView(mTopView, overlayParams);

        mTopView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (v.getId() == R.id.btnClose) {
                            windowManager.removeViewImmediate(mTopView);
                        }

                    }
                }
        );

        // The texts and image are set after the view is attached. The attached window then shows
        // them once it next draws.
        tShort.setText(shortmessage);
        tLong.setText(longmessage);
        imagev.setImageBitmap(image);

        // Any failure while looking up or playing the sound is printed and ignored, including a
        // null Ringtone. The vibration below then still runs.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Vibrating requires the VIBRATE permission. VibrationEffect exists only from API 26, so
        // older releases use the deprecated millisecond overload.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 1000 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(1000);
        }


    }

}
