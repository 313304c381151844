/*
 * Receives Firebase Cloud Messaging callbacks: it stores each refreshed registration token in
 * private preferences and turns each incoming message into a local notification. onMessageReceived
 * merges the notification block and the data payload into a title, body, type and target URL. It
 * then maps the type to one of three channels and a fixed notification ID, and passes everything
 * to sendNotification. sendNotification builds a tap intent into MainActivity that carries the URL
 * as an extra, adds a type-specific action button, creates the channels and posts the
 * notification.
 */
package com.ff47.matka.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ff47.matka.MainActivity;
import com.ff47.matka.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FF47FCM";
    /**
     * On Android 8+ the system keeps user settings per channel ID, so changing one of these IDs
     * registers a fresh channel and leaves the old one in place.
     */
    public static final String CHANNEL_RESULTS = "ff47_results";
    public static final String CHANNEL_WALLET = "ff47_wallet";
    public static final String CHANNEL_GENERAL = "ff47_general";

    @Override
    public void onNewToken(String token) {
        // The token replaces any earlier one under the same key; apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        super.onNewToken(token);
        Log.d(TAG, "New FCM Token received");
        // Save token to SharedPreferences
        getSharedPreferences("ff47_prefs", MODE_PRIVATE)
                .edit()
                .putString("fcm_token", token)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "FCM Message from: " + remoteMessage.getFrom());

        // These fallbacks apply when neither source supplies a value; url and clickUrl start empty
        // rather than null so the isEmpty checks below need no null test.
        String title = "FF47 Matka";
        String body  = "You have a new notification";
        String type  = "general";
        String url = "";
        String clickUrl = "";

        // Parse notification object
        if (remoteMessage.getNotification() != null) {
            // A null title or body in the notification block keeps the default rather than
            // blanking the text.
            if (remoteMessage.getNotification().getTitle() != null)
                title = remoteMessage.getNotification().getTitle();
            if (remoteMessage.getNotification().getBody() != null)
                body = remoteMessage.getNotification().getBody();
        }

        // Parse data payload
        Map<String, String> data = remoteMessage.getData();
        if (!data.isEmpty()) {
            if (data.containsKey("type"))      type     = data.get("type");
            if (data.containsKey("url"))       url      = data.get("url");
            if (data.containsKey("click_url")) clickUrl = data.get("click_url"); // alternate key
            // Data title and body are read only when there is no notification block, so a message
            // carrying both keeps the notification's text.
            if (data.containsKey("title") && remoteMessage.getNotification() == null)
                title = data.get("title");
            if (data.containsKey("body") && remoteMessage.getNotification() == null)
                body = data.get("body");
        }

        // A non-empty click_url takes precedence over url
        if (!clickUrl.isEmpty()) {
            // Example: url "a" with click_url "b" ends as "b"; an empty click_url leaves "a"
            // unchanged.
            url = clickUrl;
        }

        // Pick channel based on notification type
        String channelId = getChannelForType(type);
        // Example: "result" gives the results channel and ID 1001, while "game_result" also goes
        // to the results channel but gets ID 1000, the ID general messages use, so it replaces a
        // shown general notification.
        int notifId = getNotifIdForType(type);

        sendNotification(title, body, url, channelId, notifId);
    }

    /**
     * Null and unlisted types, including "general", fall back to the general channel.
     */
    private String getChannelForType(String type) {
        if (type == null) return CHANNEL_GENERAL;
        switch (type) {
            case "result":
            case "game_result":
                return CHANNEL_RESULTS;
            case "wallet_approved":
            case "wallet_rejected":
            case "withdraw_approved":
            case "withdraw_rejected":
            case "fund_add":
                return CHANNEL_WALLET;
            default:
                return CHANNEL_GENERAL;
        }
    }

    /**
     * A listed type has its own ID, so a new message of that type replaces the previous one
     * instead of stacking; every other type shares 1000.
     */
    private int getNotifIdForType(String type) {
        if (type == null) return 1000;
        switch (type) {
            case "result":           return 1001;
            case "wallet_approved":  return 1002;
            case "wallet_rejected":  return 1003;
            case "withdraw_approved":return 1004;
            case "withdraw_rejected":return 1005;
            default:                 return 1000;
        }
    }

    private void sendNotification(String title, String messageBody, String url,
                                  String channelId, int notificationId) {

        // Build intent that opens MainActivity with the target URL
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task has the activities
        // above it cleared and receives this intent through onNewIntent instead of being
        // recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // An empty URL adds no extra, so MainActivity then finds no "url" entry.
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
        }

        // FLAG_ONE_SHOT lets each PendingIntent fire only once, and FLAG_UPDATE_CURRENT puts this
        // message's url into a PendingIntent still pending for the same type. FLAG_IMMUTABLE exists
        // from API 23, and newer Android versions require a mutability flag.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The request code is the notification ID, and PendingIntents are matched by request code
        // and intent with extras ignored, so two "result" messages share code 1001 and the second
        // updates the first's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                notificationId, intent, flags);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On Android 8+ sound, vibration, lights and priority come from the channel; these builder
        // values take effect only on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{0, 500, 250, 500})
                .setLights(Color.parseColor("#FF5722"), 1000, 1000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setColor(getResources().getColor(R.color.colorPrimary));

        // Add action button for result notifications
        if (channelId.equals(CHANNEL_RESULTS)) {
            // The offset keeps this button apart from the tap intent: type "result" uses 1101
            // rather than 1001. Intent flags don't count in matching, so an equal code would share
            // one PendingIntent and the later extras would win.
            Intent resultIntent = new Intent(this, MainActivity.class);
            // Without a message URL the button opens a fixed results page.
            resultIntent.putExtra("url", url.isEmpty() ? "https://app.example/mybidresult.php" : url);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPending = PendingIntent.getActivity(this,
                    notificationId + 100, resultIntent, flags);
            builder.addAction(R.drawable.ic_notification, "View Result", resultPending);
        }

        // Add action button for wallet notifications
        if (channelId.equals(CHANNEL_WALLET)) {
            // The wallet button opens a fixed deposit history page whatever URL the message
            // carried; its codes are offset by 200, e.g. 1002 becomes 1202.
            Intent walletIntent = new Intent(this, MainActivity.class);
            walletIntent.putExtra("url", "https://app.example/deposithistory.php");
            walletIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent walletPending = PendingIntent.getActivity(this,
                    notificationId + 200, walletIntent, flags);
            builder.addAction(R.drawable.ic_notification, "View Wallet", walletPending);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create all notification channels if not yet created
        createNotificationChannels(notificationManager);

        // Posting with an ID already on screen replaces that notification.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Recreating an existing channel keeps the user's changes to it and only updates its name and
     * description, so calling this on every message is harmless. On Android 8+ it must run before
     * notify, or a notification on an unknown channel is not shown.
     */
    private void createNotificationChannels(NotificationManager notificationManager) {
        // NotificationChannel exists only from API 26; older versions rely on the builder
        // settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // Channel 1: Game Results
        NotificationChannel resultsChannel = new NotificationChannel(
                CHANNEL_RESULTS, "Game Results",
                NotificationManager.IMPORTANCE_HIGH);
        resultsChannel.setDescription("Notifications when game results are declared");
        resultsChannel.enableLights(true);
        resultsChannel.setLightColor(Color.RED);
        resultsChannel.enableVibration(true);
        resultsChannel.setVibrationPattern(new long[]{0, 500, 250, 500});
        notificationManager.createNotificationChannel(resultsChannel);

        // Channel 2: Wallet & Payments
        NotificationChannel walletChannel = new NotificationChannel(
                CHANNEL_WALLET, "Wallet & Payments",
                NotificationManager.IMPORTANCE_HIGH);
        walletChannel.setDescription("Fund add/withdraw approval and rejection notifications");
        walletChannel.enableLights(true);
        walletChannel.setLightColor(Color.GREEN);
        walletChannel.enableVibration(true);
        notificationManager.createNotificationChannel(walletChannel);

        // Channel 3: General
        NotificationChannel generalChannel = new NotificationChannel(
                CHANNEL_GENERAL, "General",
                NotificationManager.IMPORTANCE_DEFAULT);
        generalChannel.setDescription("General announcements and updates");
        notificationManager.createNotificationChannel(generalChannel);
    }
}
