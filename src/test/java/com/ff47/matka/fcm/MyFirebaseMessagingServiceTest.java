/*
 * Tests how the messaging service stores its token and turns FCM messages into notifications,
 * reading back channels, texts and the intents behind taps and action buttons through Robolectric
 * shadows. Messages are built from plain bundles, as FCM would deliver them. The post helper
 * delivers one message and then expects exactly one active notification. So a test that posts a
 * second notification under a different id cancels all notifications first.
 */
package com.ff47.matka.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ff47.matka.MainActivity;
import com.google.firebase.messaging.Constants.MessageNotificationKeys;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own service and manager.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    // A message as FCM delivers it.
    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
        // when the missing value is read.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    private Notification post(int id, RemoteMessage message) {
        service.onMessageReceived(message);
        assertEquals(1, manager.getActiveNotifications().length);
        // The id is the one the service is expected to use for this message type, as the tests
        // below pair them, e.g. 1004 for withdraw_approved.
        return shadowOf(manager).getNotification(id);
    }

    private static Intent saved(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void newTokenIsKept() {
        service.onNewToken("tok-1");
        assertEquals("tok-1", service.getSharedPreferences("ff47_prefs", Context.MODE_PRIVATE)
                .getString("fcm_token", null));
    }

    @Test
    public void dataMessagePostsNotificationThatOpensUrl() {
        Notification n = post(1004, message("type", "withdraw_approved", "title", "Paid",
                "body", "Withdrawal done", "url", "https://app.example/w.php"));
        assertEquals(MyFirebaseMessagingService.CHANNEL_WALLET, n.getChannelId());
        assertEquals("Paid", shadowOf(n).getContentTitle());
        assertEquals("Withdrawal done", shadowOf(n).getContentText());
        Intent tap = saved(n.contentIntent);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://app.example/w.php", tap.getStringExtra("url"));
        // Exactly these flags are expected, so a tap while MainActivity is on top reaches its
        // onNewIntent instead of stacking a new activity.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());

        // The same id is posted again without cancelling, and post still sees only one
        // notification, so the new one replaced the old and carries the new url.
        n = post(1004, message("type", "withdraw_approved", "url", "https://app.example/v.php"));
        assertEquals("https://app.example/v.php", saved(n.contentIntent).getStringExtra("url"));
    }

    @Test
    public void resultAndWalletMessagesGetTheirActions() {
        Notification n = post(1001, message("type", "result", "url", "https://app.example/r.php"));
        assertEquals("View Result", n.actions[0].title);
        assertEquals("https://app.example/r.php", saved(n.actions[0].actionIntent).getStringExtra("url"));

        manager.cancelAll();
        n = post(1000, message("type", "game_result"));
        assertEquals(MyFirebaseMessagingService.CHANNEL_RESULTS, n.getChannelId());
        // With no url in the message, the result action falls back to the bid result page.
        assertEquals("https://app.example/mybidresult.php",
                saved(n.actions[0].actionIntent).getStringExtra("url"));

        manager.cancelAll();
        n = post(1003, message("type", "wallet_rejected", "url", "https://app.example/x.php"));
        assertEquals("View Wallet", n.actions[0].title);
        // The wallet action ignores the message's x.php and opens the deposit history page.
        assertEquals("https://app.example/deposithistory.php",
                saved(n.actions[0].actionIntent).getStringExtra("url"));
    }

    @Test
    public void notificationObjectAndClickUrlWin() {
        // Both a notification payload, marked by the enable key, and data fields are present; the
        // notification title and body win, and click_url wins over url.
        Notification n = post(1000, message(MessageNotificationKeys.ENABLE_NOTIFICATION, "1",
                MessageNotificationKeys.TITLE, "Note title", MessageNotificationKeys.BODY, "Note body",
                "title", "Data title", "body", "Data body",
                "url", "https://app.example/a.php", "click_url", "https://app.example/b.php"));
        assertEquals("Note title", shadowOf(n).getContentTitle());
        assertEquals("Note body", shadowOf(n).getContentText());
        assertEquals("https://app.example/b.php", saved(n.contentIntent).getStringExtra("url"));
    }

    @Test
    public void emptyOrUnknownMessageFallsBackToGeneral() {
        // An empty message and an unrecognised type must both produce the same general
        // notification.
        for (RemoteMessage m : new RemoteMessage[] {message(), message("type", "promo")}) {
            manager.cancelAll();
            Notification n = post(1000, m);
            assertEquals(MyFirebaseMessagingService.CHANNEL_GENERAL, n.getChannelId());
            assertEquals("FF47 Matka", shadowOf(n).getContentTitle());
            assertEquals("You have a new notification", shadowOf(n).getContentText());
            assertNull(n.actions);
            // With no url, the tap intent carries no url extra, so MainActivity would open its
            // home page.
            assertNull(saved(n.contentIntent).getStringExtra("url"));
        }
    }

    @Test
    public void channelsAreCreated() {
        // Handling any message, even an empty one, is enough for all three channels to exist.
        service.onMessageReceived(message());
        String[][] channels = {{"ff47_results", "Game Results"}, {"ff47_wallet", "Wallet & Payments"},
                {"ff47_general", "General"}};
        int[] importances = {NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH,
                NotificationManager.IMPORTANCE_DEFAULT};
        for (int i = 0; i < 3; i++) {
            NotificationChannel channel = manager.getNotificationChannel(channels[i][0]);
            assertEquals(channels[i][1], channel.getName());
            assertEquals(importances[i], channel.getImportance());
        }
    }
}
