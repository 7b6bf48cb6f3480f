/*
 * Checks the report MainActivity sends once Firebase hands in a messaging token, and what the app
 * does with the server's reply. That reply covers the stored user token, the topic preference, the
 * update dialog and badge, sign-out on an expired token, and the unsubscribed flag on an expired
 * subscription. startWithToken waits for the first feed and passes the token to
 * FCMListenerService.onNewToken. It then polls until AkiApp holds a nonzero device token id, which
 * marks the reply as handled. signIn has to run before startWithToken so the report carries the
 * account's token, and restartApp builds a new AkiApp to check what stored preferences keep.
 */
package org.alrelia;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import okhttp3.FormBody;
import okhttp3.Request;

import org.alrelia.account.AkiAccount;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** MainActivity after its first feed load, with the FCM token Firebase hands in; returns it once the report is answered. */
    static MainActivity startWithToken(String fcmToken) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServer.waitFor(() -> StubServer.feedList(activity, 0) != null && StubServer.feedList(activity, 0).getChildCount() > 0);
        // onNewToken starts the device report; the feed wait before it keeps the report from
        // racing the first load.
        Robolectric.setupService(FCMListenerService.class).onNewToken(fcmToken);
        StubServer.waitFor(() -> AkiApp.getInstance().getDeviceTokenID() != 0);
        return activity;
    }

    /** What the stand-in server keeps of a device. */
    static JSONObject device(int ned) {
        try {
            // The server's stats keep devices under their numeric id written as a string; any
            // failure becomes an AssertionError so the method works inside lambdas.
            return new JSONObject(StubServer.get("stats")).getJSONObject("devices").getJSONObject(String.valueOf(ned));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reportStoresTokenShowsUpdateAndBadgeAndIsSentAgain() throws Exception {
        MainActivity activity = startWithToken("fcm-report");
        AkiApp app = AkiApp.getInstance();
        SharedPreferences pref = app.getSharedPref();
        int ned = app.getDeviceTokenID();
        JSONObject device = device(ned);
        assertEquals("fcm-report", device.getString("fcm_token"));
        assertEquals("35", device.getJSONObject("info").getString("sdk"));
        // The user token the app stores must equal the server's "ate" field for this device.
        assertEquals(device.getString("ate"), pref.getString("pref_aki_user_token", ""));

        // The server's topic state is applied, as the user never chose one.
        StubServer.waitFor(() -> pref.contains("pref_fcm_topnews"));
        // The preference key is absent until the reply is applied, so the wait is on contains()
        // before the value is read.
        assertTrue(pref.getBoolean("pref_fcm_topnews", false));

        // The update message, and the badge on the drawer icon and on the settings item.
        StubServer.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StubServer.texts(dialog.getWindow().getDecorView()).contains("A new version of the app is available. Please update."));
        NavigationView nav = activity.findViewById(R.id.navigation_drawer);
        View settingsBadge = nav.getMenu().findItem(R.id.drawer_item_settings).getActionView();
        StubServer.waitFor(() -> settingsBadge.getVisibility() == View.VISIBLE);
        // The badge is checked both on the settings menu item and as a circle drawn on the drawer
        // icon.
        assertTrue(badgeDrawn(activity));

        // The negative button dismisses the update prompt and records the value pref_upd_not is
        // expected to hold.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StubServer.waitFor(() -> !dialog.isShowing());
        assertEquals("2025-01-15", pref.getString("pref_upd_not", ""));

        // The next start reads the stored token and id and sends them with the date: no update dialog.
        restartApp();
        // The device id survives the restart, so it was stored in preferences and not only in
        // memory.
        assertEquals(ned, AkiApp.getInstance().getDeviceTokenID());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        View nextBadge = ((NavigationView) next.findViewById(R.id.navigation_drawer)).getMenu()
                .findItem(R.id.drawer_item_settings).getActionView();
        StubServer.waitFor(() -> nextBadge.getVisibility() == View.VISIBLE);
        // The next report carries the stored upd_not value to the server.
        assertEquals("2025-01-15", device(ned).getJSONObject("info").getString("upd_not"));
        // The latest dialog is still the first one, showing that the second start opened no update
        // dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void expiredTokenSignsOut() throws Exception {
        // The token is made up, so the server rejects it, and the wait on a toast marks when the
        // sign-out has run.
        signIn("stale-token", "0");
        startWithToken("fcm-expired-token");
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(AkiApp.getInstance().userAuthed());
        assertEquals(0, AccountManager.get(AkiApp.getInstance()).getAccountsByType("org.alrelia").length);
        assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSubscriptionMarksUnsubscribed() throws Exception {
        // A login call to the server yields a token it accepts, so the reply reports the
        // subscription as expired rather than the session.
        String reply = AkiApp.getInstance().getClient().newCall(new Request.Builder().url("https://portal.example/app.php?aki_usr")
                .post(new FormBody.Builder().add("aki_login", "reader").add("aki_password", "c2VjcmV0MQ==").build()).build())
                .execute().body().string();
        Account account = signIn(new JSONObject(reply).getString("aki_token"), "1");
        startWithToken("fcm-expired-subscription");
        StubServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The subscription flag drops to "0" both in AkiApp and in the account's user data, while
        // the user stays signed in.
        assertEquals("0", AkiApp.getInstance().getUserSubscribed());
        assertTrue(AkiApp.getInstance().userAuthed());
        assertEquals("0", AccountManager.get(AkiApp.getInstance()).getUserData(account, "userSubscribed"));
        assertEquals("Your subscription has expired.", ShadowToast.getTextOfLatestToast());
    }

    /** The stand-in's user "reader" as AuthActivity stores a signed-in user, with the given token and subscription. */
    static Account signIn(String token, String subscribed) {
        AkiApp app = AkiApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Bundle data = new Bundle();
        data.putString("userId", "1");
        data.putString("userName", "reader");
        data.putString("userSubscribed", subscribed);
        Account account = new AkiAccount("reader@example.com");
        AccountManager.get(app).addAccountExplicitly(account, "secret1", data);
        AccountManager.get(app).setAuthToken(account, "org.alrelia", token);
        app.setUserData(account, true);
        return account;
    }

    /** A new process: a new Application that reads what the last one stored. */
    static void restartApp() {
        AkiApp app = new AkiApp();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    /** Whether the drawer icon draws its badge (a circle) on top of the arrow. */
    static boolean badgeDrawn(MainActivity activity) {
        Canvas canvas = new Canvas();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon().draw(canvas);
        return shadowOf(canvas).hasDrawnCircle();
    }
}
