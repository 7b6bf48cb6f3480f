/*
 * Receives Firebase Cloud Messaging events: a refreshed token is stored and reported to the
 * server, and a data message becomes a system notification. For a message, a "type1" or "type2"
 * JSON payload is copied into a JSON object. sendNotification uses that object to choose the tap
 * target: a news item opened in MainActivity, a link opened in another app or a viewer, or
 * MainActivity with no extras. Each notification also increments a stored count that is shown as
 * the launcher badge.
 */
package org.alrelia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.alrelia.utils.BadgeUtils;
import org.alrelia.utils.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMListenerService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String newToken) {
        super.onNewToken(newToken);
        try {
            AkiApp.getInstance().setFCMToken(newToken, true);
            int curDeviceTokenID = AkiApp.getInstance().getDeviceTokenID();
            // With a stored device token id of 0 the full device info is sent. Any other id is
            // passed, with the new token, to the topic update.
            if (curDeviceTokenID == 0)
                AkiApp.getInstance().sendUserDeviceInfo();
            else
                AkiApp.getInstance().updFcmTopics(curDeviceTokenID, newToken, 2);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Only the data map is read, so a message without data shows nothing. When both keys
            // are present "type1" wins, and with neither an empty object is passed on.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> notificationData = remoteMessage.getData();
                JSONObject jsonDataObj = new JSONObject();
                if (notificationData.containsKey("type1"))
                    jsonDataObj.put("type1", Constants.getJSONObj(notificationData.get("type1")));
                else if (notificationData.containsKey("type2"))
                    jsonDataObj.put("type2", Constants.getJSONObj(notificationData.get("type2")));
                sendNotification(notificationData.get("title"), notificationData.get("body"), jsonDataObj);
            }
        } catch (NullPointerException | JSONException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String title, String body, JSONObject notificationData) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // Seconds since the epoch, so 5,999 ms gives 5. The value is both the notification id
            // and the pending intent request code, so two messages in the same second share an id
            // and the second replaces the first.
            int notificationId = (int) (System.currentTimeMillis() / 1000);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (notificationData.has("type1")) {
                intent.putExtra("type1", Constants.getNewsItem(notificationData.getJSONObject("type1"), Constants.TYPE_PUSH));
            } else if (notificationData.has("type2")) {
                JSONObject pushNotObj = notificationData.getJSONObject("type2");
                if (pushNotObj.has("android_link")) {
                    // These branches replace the intent, so the CLEAR_TOP flag and the
                    // MainActivity target no longer apply. Without android_link the plain
                    // MainActivity intent is kept.
                    if (pushNotObj.has("android_app"))
                        intent = Constants.getSocialNetIntent(getApplicationContext(), pushNotObj.getString("android_app"), pushNotObj.getString("android_link"));
                    else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(pushNotObj.getString("android_link")));
                    }
                }
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the parent activities declared for MainActivity, if any, beneath the target
            // intent.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                            .setContentTitle(title)
                            .setContentText(body)
                            .setStyle(bigTextStyle)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(resultIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The counter is read, incremented and saved before posting, so the badge shows the
            // new total; a stored 2 becomes 3.
            int notificationCount = AkiApp.getInstance().getNotCount();
            notificationCount++;
            AkiApp.getInstance().setNotCount(notificationCount);

            notificationManager.notify(notificationId, notificationBuilder.build());
            BadgeUtils.setBadge(this, notificationCount);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
