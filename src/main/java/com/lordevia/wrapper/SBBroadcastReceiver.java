/*
 * Dispatches the library's broadcasts by action string. It reads extras as strings, defaulting to
 * empty, and passes them to one listener held in a static field. Image messages are decoded from
 * base64 to a Bitmap, handed to the listener, and then, per SBConfig, shown as a notification and
 * as an overlay popup. Push messages pass on only their body. Activity-recognition broadcasts are
 * only logged.
 */
package com.lordevia.wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.lordevia.api.SBUtils;
import com.lordevia.api.receiver.SBNotification;
import com.lordevia.api.receiver.SBOverlayService;

public class SBBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so instances the system creates through the no-arg constructor still reach the
     * listener. The last constructor call with a listener replaces any earlier one. Until one is
     * set, for instance when the process was started for a broadcast, messages reach no listener.
     */
    private static IBroadcastReceiver iBroadcastReceiver;

    /**
     * Callbacks for the app using the library. Text messages carry an image URL, while image
     * messages carry the already decoded Bitmap.
     */
    public interface IBroadcastReceiver {
        void onTextMessageRecieved(String shortMessage, String longMessage, String imageurl);
        void onImageMessageReceived(String shortMessage, String longMessage, Bitmap image);
        void onPushMessageReceived(String pushMessage);
    }

    public SBBroadcastReceiver(IBroadcastReceiver iBroadcastReceiver) {
        SBBroadcastReceiver.iBroadcastReceiver = iBroadcastReceiver;
    }


    /**
     * Leaves the static listener untouched. An instance built this way forwards to whatever
     * listener was set earlier.
     */
    public SBBroadcastReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read fresh from the context on each broadcast. Only the image branch consults it.
        SBConfig sbConfig = new SBConfig(context);
        Bundle extras = intent.getExtras();
        // An empty Bundle makes every get below return null, so each field falls back to "".
        if (extras == null) {
            extras = new Bundle();
        }
        // A broadcast whose action matches none of the four strings falls through every branch and
        // does nothing.
        if (intent.getAction().equals("com.lordevia.textmessage")) {
            Log.i("YAY!", "onReceive: " + extras.get("flagmessage"));
            Log.i("YAY!", "onReceive: " + extras.get("rcvmessage"));
            Log.i("YAY!", "onReceive: " + extras.get("shortmessage"));
            Log.i("YAY!", "onReceive: " + extras.get("longmessage"));
            Log.i("YAY!", "onReceive: " + extras.get("imageurl"));
            // get returns Object, so a non-String extra is turned into its text by toString.
            String shortmessage = extras.get("shortmessage") == null ? "" : extras.get("shortmessage").toString();
            String longmessage = extras.get("longmessage") == null ? "" : extras.get("longmessage").toString();
            String imgUrl = extras.get("imageurl") == null ? "" : extras.get("imageurl").toString();
            if (iBroadcastReceiver != null) {
                iBroadcastReceiver.onTextMessageRecieved(shortmessage, longmessage, imgUrl);
            }

        } else if (intent.getAction().equals("com.lordevia.imagemessage")) {
            Log.i("YAY!", "onReceive: GOT IMEEEEEEEEEEG");
            String shortmessage = extras.get("shortmessage") == null ? "" : extras.get("shortmessage").toString();
            String longmessage = extras.get("longmessage") == null ? "" : extras.get("longmessage").toString();
            // The image arrives as a base64 string. A missing extra passes "" to the decoder.
            String img64 = extras.get("image") == null ? "" : extras.get("image").toString();
            Bitmap bitmap = SBUtils.base64ToBitmap(img64);
            if (iBroadcastReceiver != null) {
                iBroadcastReceiver.onImageMessageReceived(shortmessage, longmessage,bitmap);
            }
            // The listener runs first. Notification and overlay are then chosen
            // independently, so both may appear.
            if (sbConfig.isShowNotification()) {
                SBNotification.showNotification(shortmessage, longmessage, bitmap, context);
            }
            // Without the overlay permission (API 23+) the popup would throw, so it is skipped.
            if (sbConfig.isShowOverlayPopup()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))) {
                // Built directly rather than started by the system. This works because
                // showOverlayPopup relies only on the context passed in.
                new SBOverlayService().showOverlayPopup(context, shortmessage, longmessage, bitmap);
            }
        }else if (intent.getAction().equals("com.lordevia.firebasemessage")) {
            Log.i("YAY!", "onReceive: GOT FIREBASEEEEE");
            String messagebody = extras.get("messagebody") == null ? "" : extras.get("messagebody").toString();
            if (iBroadcastReceiver != null) {
                iBroadcastReceiver.onPushMessageReceived(messagebody);
            }
        }else if (intent.getAction().equals("com.lordevia.activityrecognition")) {
             // getIntExtra returns -1 for a missing extra. Both values are only logged.
             int activityType = intent.getIntExtra("activity",-1);
            int activityConfidence = intent.getIntExtra("confidence",-1);
            Log.i("YAY!", "onReceive: GOT ACTIVITEEEE : "+activityType+";"+activityConfidence);
        }

    }


}
