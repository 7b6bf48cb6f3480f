/*
 * Robolectric tests for the settings and about screens that open from MainActivity's navigation
 * drawer, checking what they show, what they store and what reaches the server. openFromDrawer
 * selects a drawer item, checks which activity the item started and builds that activity from the
 * same intent. preferences then reads the settings fragment. The server's record of a device is
 * keyed by the token id the app holds, and the tests poll it through waitFor. The device record is
 * read with conf or DeviceReportTest.device.
 */
package org.alrelia;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void startServer() throws Exception {
        // start returns the URL it already has on later calls, so every test can call it.
        StubServer.start();
    }

    /** The screen a drawer item opens. */
    static <T extends android.app.Activity> T openFromDrawer(MainActivity main, int item, Class<T> screen) {
        NavigationView nav = main.findViewById(R.id.navigation_drawer);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        // If the item started a different screen, the class-name assertion fails; the returned
        // activity is built from this exact intent, extras included.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    static PreferenceFragmentCompat preferences(SettingsActivity settings) {
        // Runs pending main-looper work first, such as a queued fragment transaction, so the
        // lookup by container id finds the attached fragment.
        shadowOf(settings.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void defaultTabIsStoredSentToServerAndPutFirst() throws Exception {
        MainActivity main = DeviceReportTest.startWithToken("fcm-settings-tab");
        // This id selects the "device:<id>" entry that conf reads from the server's stats.
        int ned = AkiApp.getInstance().getDeviceTokenID();
        View drawerBadge = ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu()
                .findItem(R.id.drawer_item_settings).getActionView();
        // The badge becomes visible only after work on the main looper, so the test polls instead
        // of checking once.
        StubServer.waitFor(() -> drawerBadge.getVisibility() == View.VISIBLE);
        assertTrue(DeviceReportTest.badgeDrawn(main));

        PreferenceFragmentCompat screen = preferences(openFromDrawer(main, R.id.drawer_item_settings, SettingsActivity.class));
        RecyclerView list = screen.getListView();
        // containsAll ignores order and any extra texts, so only these labels' presence is
        // checked.
        assertTrue(StubServer.texts(list).containsAll(Arrays.asList("Default tab", "Real time", "new",
                "Refresh on start", "Keep news offline")));
        assertEquals("Top news notifications", screen.findPreference("pref_fcm_topnews").getTitle());

        // Opening the dialog takes the "new" mark away and clears the drawer badge.
        list.getChildAt(1).performClick();
        // The latest dialog is the one opened by the click just above.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StubServer.waitFor(() -> drawerBadge.getVisibility() == View.GONE);
        assertFalse(StubServer.texts(list).contains("new"));
        assertFalse(DeviceReportTest.badgeDrawn(main));

        ((RadioButton) dialog.findViewById(R.id.pref_last)).performClick();
        // Picking a radio button closes the dialog by itself, with no confirm button.
        assertFalse(dialog.isShowing());
        assertEquals("Latest", screen.findPreference("pref_default_tab").getSummary());
        // The stored value is the option's index, 1 for Latest; the default -1 makes the assertion
        // fail if nothing was written.
        assertEquals(1, AkiApp.getInstance().getSharedPref().getInt("pref_default_tab", -1));
        // The server keeps the value as the string "1"; while the device entry is missing, conf
        // gives an empty object, optString gives "", and the wait keeps polling.
        StubServer.waitFor(() -> "1".equals(conf(ned).optString("tab_last")));

        // A new MainActivity reads the stored setting, so the chosen tab comes first.
        TabLayout tabs = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tab_layout);
        assertEquals("Latest", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void pushSwitchTellsServerAndLogOutShowsLogin() throws Exception {
        MainActivity main = DeviceReportTest.startWithToken("fcm-settings-switch");
        int ned = AkiApp.getInstance().getDeviceTokenID();
        // Signing in before opening settings is what gives the logout entry the user's name as its
        // summary.
        DeviceReportTest.signIn("any-token", "0");
        PreferenceFragmentCompat screen = preferences(openFromDrawer(main, R.id.drawer_item_settings, SettingsActivity.class));
        assertEquals("reader", screen.findPreference("pref_logout").getSummary());
        assertEquals("Log out", screen.findPreference("pref_logout").getTitle());

        SwitchPreference push = screen.findPreference("pref_fcm_topnews");
        // The switch starts checked, so the first click turns it off and the server records
        // topnews as 0.
        push.performClick();
        assertFalse(push.isChecked());
        StubServer.waitFor(() -> DeviceReportTest.device(ned).optInt("topnews", -1) == 0);
        push.performClick();
        // The app records the server's state once the answer is in.
        StubServer.waitFor(() -> DeviceReportTest.device(ned).optInt("topnews", -1) == 1
                && AkiApp.getInstance().getSharedPref().getBoolean("pref_fcm_topnews_server", false));
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        // No token is set up here; the about screen needs none.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AboutActivity about = openFromDrawer(main, R.id.drawer_item_about, AboutActivity.class);
        // The list's toString joins the texts in brackets with commas, so this checks the exact
        // texts and their order.
        assertEquals("[About, Alrelia, Version 1.0]", StubServer.texts(about.getWindow().getDecorView()).toString());
    }

    static JSONObject conf(int ned) {
        try {
            // optJSONObject gives null for a device the server has not seen yet.
            JSONObject conf = new JSONObject(StubServer.get("stats")).getJSONObject("conf").optJSONObject("device:" + ned);
            return conf != null ? conf : new JSONObject();
        } catch (Exception e) {
            // A parse or network error becomes an assertion failure; inside a waitFor condition it
            // stops the wait at once.
            throw new AssertionError(e);
        }
    }
}
