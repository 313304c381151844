/*
 * Drives the app end to end under Robolectric from system properties and prints what it sees
 * instead of asserting. It opens MainActivity with an optional url and, if given, hands a token to
 * the messaging service. It then turns the message property into an FCM data bundle and delivers
 * it. For every posted notification it prints the content and feeds the tap intent back to the
 * same activity to show which page that tap loads. Channels are listed last, so they reflect what
 * handling the message created.
 */
package com.ff47.matka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.ff47.matka.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on Robolectric, playing the launcher's and FCM's part (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() {
        Intent start = new Intent(Intent.ACTION_MAIN);
        // Without the url property the intent has no extra, so MainActivity loads its home page.
        if (System.getProperty("url") != null) start.putExtra("url", System.getProperty("url"));
        ActivityController<MainActivity> activity =
                Robolectric.buildActivity(MainActivity.class, start).setup();
        System.out.println("page: " + MainActivityTest.shownUrl(activity));

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        if (System.getProperty("token") != null) {
            service.onNewToken(System.getProperty("token"));
            System.out.println("fcm_token: " + service.getSharedPreferences("ff47_prefs",
                    Context.MODE_PRIVATE).getString("fcm_token", null));
        }
        String message = System.getProperty("message");
        if (message == null) return;

        Bundle bundle = new Bundle();
        for (String pair : message.split(",")) {
            String[] kv = pair.split("=", 2);
            bundle.putString(kv[0], kv.length > 1 ? kv[1] : "");
        }
        service.onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("notification: id " + posted.getId() + ", channel " + n.getChannelId());
            System.out.println("title: " + shadowOf(n).getContentTitle());
            System.out.println("text: " + shadowOf(n).getContentText());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("tap url: " + tap.getStringExtra("url"));
            // A null actions array counts as no actions.
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                System.out.println("action: " + action.title + " -> "
                        + shadowOf(action.actionIntent).getSavedIntent().getStringExtra("url"));
            }
            // Hands the tap intent to the running activity's onNewIntent, which is how it arrives
            // from a real tap; a tap intent without url makes the activity load its home page.
            activity.newIntent(tap);
            System.out.println("page after tap: " + MainActivityTest.shownUrl(activity));
        }
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            System.out.println("channel: " + channel.getId() + ", " + channel.getName()
                    + ", importance " + channel.getImportance());
        }
    }
}
