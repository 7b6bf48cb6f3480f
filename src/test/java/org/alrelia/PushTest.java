/*
 * Robolectric tests of FCMListenerService, calling it directly with data messages and new tokens.
 * A message builds a notification on the "news" channel whose PendingIntent is what a tap would
 * start. News items route through MainActivity to DetailViewActivity, and links go to a view
 * intent aimed at an app when that app is installed. The app's notification count and the last
 * badge broadcast go up with each notification and go back to zero once the feed shows. A new
 * token is stored, then reported to the server on the device record, and later tokens update that
 * same record.
 */
package org.alrelia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages are handed to FCMListenerService the way Firebase does: onMessageReceived(RemoteMessage), onNewToken(token). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application singleton, holding the notification count, shared preferences and device
     * token id that the tests read.
     */
    private AkiApp app;
    /**
     * Created through setupService, so its lifecycle has run before the tests call it.
     */
    private FCMListenerService service;

    @Before
    public void start() throws Exception {
        StubServer.start();
        app = AkiApp.getInstance();
        service = Robolectric.setupService(FCMListenerService.class);
    }

    /** The notification a data message makes; its tap starts the intent of its PendingIntent. */
    private Notification notify(String title, String key, String value) {
        // Each message carries a title, a body made from that title, and one key, which selects
        // the kind of notification.
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("title", title)
                .addData("body", title + " body").addData(key, value).build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Finds the posted notification by its title, checks its body and channel, and fails with
        // an AssertionError if none matches.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(shadowOf(notification).getContentTitle().toString())) {
                assertEquals(title + " body", shadowOf(notification).getContentText().toString());
                assertEquals("news", notification.getChannelId());
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    private int badge() {
        // The latest broadcast must be a badge update; -1 is returned if it carries no count.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", last.getAction());
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void newsNotificationOpensItsDetailCountsOnTheBadgeAndFeedClearsIt() throws Exception {
        // The first item of the stub's "p=46" payload goes out, as JSON text, as the data of a
        // type1 message.
        JSONObject item = new org.json.JSONArray(StubServer.get("p=46")).getJSONObject(0);
        Notification notification = notify("Breaking", "type1", item.toString());
        // One notification brings both the app's count and the badge to 1.
        assertEquals(1, app.getNotCount());
        assertEquals(1, badge());

        // The PendingIntent's saved intent is what a tap starts; MainActivity, built with it, must
        // start the detail for the item.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), detail.getComponent().getClassName());
        DetailViewActivity shown = Robolectric.buildActivity(DetailViewActivity.class, detail).setup().get();
        StubServer.waitFor(() -> StubServer.texts(shown.getWindow().getDecorView()).contains(item.optString("title")));

        // Once tab 0 of the feed shows rows, the count and the badge must both be back to 0.
        StubServer.waitFor(() -> StubServer.feedList(main, 0) != null && StubServer.feedList(main, 0).getChildCount() > 0);
        assertEquals(0, app.getNotCount());
        assertEquals(0, badge());
    }

    @Test
    public void linkNotificationOpensTheLinkInItsAppWhenInstalled() {
        Intent tap = shadowOf(notify("Link", "type2", "{\"android_link\":\"https://social.example/p/1\"}").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://social.example/p/1", tap.getDataString());
        // With no android_app given, the intent names no package, so any app able to handle the
        // link may open it.
        assertNull(tap.getPackage());

        PackageInfo social = new PackageInfo();
        social.packageName = "com.social.example";
        // Once the named package is installed, the next link notification must target it.
        shadowOf(app.getPackageManager()).installPackage(social);
        tap = shadowOf(notify("App link", "type2", "{\"android_link\":\"https://social.example/p/2\",\"android_app\":\"com.social.example\"}")
                .contentIntent).getSavedIntent();
        assertEquals("https://social.example/p/2", tap.getDataString());
        assertEquals("com.social.example", tap.getPackage());
        // The two notifications posted in this test bring the badge to 2.
        assertEquals(2, badge());
    }

    @Test
    public void newTokenIsStoredThenReportedOrSentToServer() throws Exception {
        service.onNewToken("fcm-push-1");
        // The token is stored under "pref_fcm_token" before any network call.
        assertEquals("fcm-push-1", app.getSharedPref().getString("pref_fcm_token", null));
        // The first report's own topic query also posts the token; it is awaited, so it can't land after the second token.
        StubServer.waitFor(() -> app.getDeviceTokenID() != 0 && app.getSharedPref().contains("pref_fcm_topnews_server"));
        // A nonzero device id shows that the report got an answer; that id is the server's record
        // used below.
        int ned = app.getDeviceTokenID();
        assertEquals("fcm-push-1", DeviceReportTest.device(ned).optString("fcm_token"));

        service.onNewToken("fcm-push-2");
        // A later token updates the same device record, and the device id stays the same.
        StubServer.waitFor(() -> "fcm-push-2".equals(DeviceReportTest.device(ned).optString("fcm_token")));
        assertEquals(ned, app.getDeviceTokenID());
    }
}
