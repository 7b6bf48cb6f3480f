/*
 * Hosts the main news screen. It sets up the toolbar with a drawer toggle that carries a badge,
 * fills the navigation drawer header according to whether a user is signed in, and places a
 * ContainerFragment whose pager tabs are wired back through setupTabLayout. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, does one of three things when other
 * components post its actions: it refreshes the drawer, shows an update dialog or toggles the
 * badges. List clicks and push-notification extras both end in startDetailView, which stores the
 * news item in the AkiApp singleton before opening the detail screen. The backPressed flag, set in
 * onBackPressed and read in onDestroy, decides whether the cached news adapters and scroll
 * positions are kept.
 */
package org.alrelia;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.alrelia.akipressad.AdItem;
import org.alrelia.akipressad.AkipressAd;
import org.alrelia.ui.BadgeDrawerArrowDrawable;
import org.alrelia.utils.AkiAccountUpdateListener;
import org.alrelia.utils.AppInterface;
import org.alrelia.utils.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AppInterface.TabLayoutSetupCallback,
        AppInterface.OnListItemClickListener, NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerLayout;
    private Menu mainMenu;
    private SearchView searchView;
    private NavigationView navigationView;
    private BadgeDrawerArrowDrawable badgeDrawable;
    /**
     * isReceiverRegistered keeps mUiUpdateReceiver from being registered or unregistered twice.
     * backPressed is set only by a back press that leaves the activity, and onDestroy reads and
     * clears it.
     */
    private boolean isReceiverRegistered, backPressed = false;
    /**
     * Filled by setupTabLayout and indexed by tab position, so entry i must be the listener for
     * tab i.
     */
    private List<AppInterface.OnTabListener> mTabsReselectedListener;
    private BroadcastReceiver mUiUpdateReceiver;
    /**
     * Static, so runAccUpdListener removes and re-adds this same instance across activity
     * instances. Removal only matches the identical object.
     */
    private static final AkiAccountUpdateListener accUpdListener = new AkiAccountUpdateListener();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The order of the steps below matters. authUser stores the accounts before
        // updateNavDrawerLayout reads userAuthed, and initBroadcastReceiver must create
        // mUiUpdateReceiver before registerReceiver hands it to LocalBroadcastManager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initToolbar();

        authUser();

        updateNavDrawerLayout();

        initFragmentContainer(savedInstanceState);

        initNotificationChannel();

        initBroadcastReceiver();

        registerReceiver();

        // Runs after the screen, channel and receiver are set up, and reads the extras of the
        // intent that launched this instance.
        forwardPushNotification();

        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.news_feed));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Collapses a search view left expanded when the activity comes back. The catch covers
        // mainMenu or the search item being absent.
        if(searchView != null && !searchView.isIconified())
            try {
                searchView.setIconified(true);
                mainMenu.findItem(R.id.action_search).collapseActionView();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterAppReceiver();

            // After a back press, the cached adapters and scroll positions for slots 0, 1 and 2
            // stay in place and the flag is reset. Any other destruction, such as a configuration
            // change, sets all three adapters to null and all three positions to 0.
            if(backPressed)
                backPressed = false;
            else {
                AkiApp.getInstance().setNewsAdapter(0, null);
                AkiApp.getInstance().setNewsAdapter(1, null);
                AkiApp.getInstance().setNewsAdapter(2, null);

                AkiApp.getInstance().setLastFirstVisiblePositions(0, 0);
                AkiApp.getInstance().setLastFirstVisiblePositions(1, 0);
                AkiApp.getInstance().setLastFirstVisiblePositions(2, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is already closed does it set
        // backPressed and let the default handling finish the activity.
        if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else {
            backPressed = true;
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Settings and About open their own activities and return false, so the item is not left
        // checked. Any other drawer item is checked, returns true and starts nothing here.
        if(menuItem.getItemId() == R.id.drawer_item_settings || menuItem.getItemId() == R.id.drawer_item_about) {
            Intent intent = new Intent(this, SettingsActivity.class);
            if(menuItem.getItemId() == R.id.drawer_item_about)
                intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            return false;
        } else {
            menuItem.setChecked(true);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        // Kept so that onResume and onKeyUp can reach the menu. onKeyUp checks it for null because
        // the menu may not be built yet.
        mainMenu = menu;
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Without a SearchManager the view is still kept, but it gets no searchable configuration.
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // The hardware menu key opens the overflow item. The event then still goes on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && mainMenu != null) {
            mainMenu.performIdentifierAction(R.id.menu_overflow, 0);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                return true;

            case android.R.id.home:
                // The home button opens the drawer instead of navigating up.
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setupTabLayout(ViewPager vp, List<Fragment> tabsReselectedListener) {
        // Links the TabLayout to the ViewPager and keeps the fragment list, so reselecting a tab
        // notifies the fragment at the same position. Selecting and unselecting tabs is left to
        // the ViewPager binding.
        TabLayout tl = (TabLayout) findViewById(R.id.tab_layout);
        tl.setupWithViewPager(vp);

        setTabListener(tabsReselectedListener);

        tl.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) { }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A null or empty list does nothing. The size check also skips tabs past the end
                // of the list: with two fragments, reselecting tab index 2 has no effect.
                if(mTabsReselectedListener != null && mTabsReselectedListener.size() > 0 && tab.getPosition() < mTabsReselectedListener.size())
                    mTabsReselectedListener.get(tab.getPosition()).onTabReselected();
            }
        });
    }

    private void setTabListener(List<?> tabsReselectedListener) {
        // Each element must implement AppInterface.OnTabListener. The unchecked cast does not
        // verify this, so a mismatch only shows up as a ClassCastException when that tab is
        // reselected.
        mTabsReselectedListener = (List<AppInterface.OnTabListener>) tabsReselectedListener;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();

        // A missing action bar or drawer layout raises a NullPointerException, caught below, which
        // leaves the toolbar without the drawer toggle.
        try {
            ab.setDisplayShowHomeEnabled(true);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, mDrawerLayout, toolbar, R.string.open, R.string.close);

            // The badge drawable replaces the toggle's default icon. It starts with the text "1"
            // but disabled, so nothing shows until showBadges enables it.
            badgeDrawable = new BadgeDrawerArrowDrawable(getSupportActionBar().getThemedContext());
            toggle.setDrawerArrowDrawable(badgeDrawable);

            badgeDrawable.setText("1");
            badgeDrawable.setEnabled(false);
            // syncState matches the icon to the drawer's current open or closed state.
            toggle.syncState();

        } catch (NullPointerException | ExceptionInInitializerError e) {
            // If the badge drawable class fails to initialise, the toolbar falls back to the plain
            // title string.
            if(e instanceof ExceptionInInitializerError)
                ab.setTitle(R.string.toolbar_title);
            e.printStackTrace();
        }
    }

    private void authUser() {
        // Without the GET_ACCOUNTS permission, no user data is set here. With it, each account of
        // the type is passed to setUserData in the order AccountManager returns them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            Account[] acc = AccountManager.get(this).getAccountsByType("org.alrelia");
            if(acc.length > 0)
                for (Account anAcc : acc)
                    AkiApp.getInstance().setUserData(anAcc, false);
        }
    }

    public static void runAccUpdListener() {
        // Static, so it can run without an activity, using the AkiApp instance as its context. Any
        // exception, including a SecurityException, is printed and swallowed.
        try {
            AccountManager am = AccountManager.get(AkiApp.getInstance());
            if (ActivityCompat.checkSelfPermission(AkiApp.getInstance(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                // One listener for the app: taken off before it is added again.
                am.removeOnAccountsUpdatedListener(accUpdListener);
                // A null handler delivers the callbacks on the main thread. false means the
                // listener is not called at once with the current accounts.
                am.addOnAccountsUpdatedListener(accUpdListener, null, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateNavDrawerLayout() {
        // Public and also called by the receiver on account updates. Each call removes both
        // possible header views before inflating the right one, so a repeated call replaces the
        // header instead of adding another.
        try {
            navigationView = (NavigationView) findViewById(R.id.navigation_drawer);
            // Checks the first drawer item on every refresh.
            navigationView.getMenu().getItem(0).setChecked(true);
            navigationView.setNavigationItemSelectedListener(this);

            if (AkiApp.getInstance().userAuthed()) {
                if (navigationView.findViewById(R.id.nav_drawer_header_authed) != null)
                    navigationView.removeHeaderView(navigationView.findViewById(R.id.nav_drawer_header_authed));
                if (navigationView.findViewById(R.id.nav_drawer_header) != null)
                    navigationView.removeHeaderView(navigationView.findViewById(R.id.nav_drawer_header));

                // Inflated with a null parent, because addHeaderView attaches it.
                View v = LayoutInflater.from(this).inflate(R.layout.nav_drawer_header_authed, null);
                navigationView.addHeaderView(v);
                TextView login = (TextView) v.findViewById(R.id.aki_login);
                TextView email = (TextView) v.findViewById(R.id.aki_email);
                login.setText(AkiApp.getInstance().getUserLogin());
                email.setText(AkiApp.getInstance().getUserEmail());

                // Each authed refresh registers the one listener again.
                runAccUpdListener();
            } else {
                if (navigationView.findViewById(R.id.nav_drawer_header) != null)
                    navigationView.removeHeaderView(navigationView.findViewById(R.id.nav_drawer_header));
                if (navigationView.findViewById(R.id.nav_drawer_header_authed) != null)
                    navigationView.removeHeaderView(navigationView.findViewById(R.id.nav_drawer_header_authed));

                View v = LayoutInflater.from(this).inflate(R.layout.nav_drawer_header, null);
                navigationView.addHeaderView(v);

                TextView login = (TextView) v.findViewById(R.id.nav_drawer_header_login_btn);
                // Closes the drawer before AuthActivity starts, so the drawer is shut when the
                // user returns.
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent authIntent = new Intent(MainActivity.this, AuthActivity.class);
                        mDrawerLayout.closeDrawer(GravityCompat.START);

                        startActivity(authIntent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
                });

            }
        } catch (NullPointerException | ClassCastException e) {
            // A missing navigation view, or a view of the wrong type, ends the refresh early with
            // only a printed trace.
            e.printStackTrace();
        }
    }

    private void initFragmentContainer(final Bundle savedInstanceState) {
        // Runs only on a fresh start. After recreation the fragment manager restores the existing
        // ContainerFragment, and replacing it would throw away that restored state.
        if(savedInstanceState == null){
            FragmentManager mFragmentManager = getSupportFragmentManager();
            // Clears any back stack before the replace, so the container starts with only this
            // fragment.
            mFragmentManager.popBackStackImmediate(null,  FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.container, new ContainerFragment());
            mFragmentTransaction.commit();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void initNotificationChannel() {
        // Notification channels exist only from API 26. Below that this block is skipped, but the
        // topic subscription after it still runs. Creating a channel again with the same id is
        // allowed by the platform, so repeating this on each onCreate is accepted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String CHANNEL_ID = getString(R.string.default_notification_channel_id);
                String CHANNEL_NAME = getString(R.string.default_notification_channel_name);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if(notificationManager != null) {
                    NotificationChannel mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

                    mNotificationChannel.setDescription(getString(R.string.default_notification_channel_desc));
                    mNotificationChannel.enableLights(true);
                    mNotificationChannel.setLightColor(Color.GREEN);
                    // Vibration pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000
                    // ms.
                    mNotificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mNotificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(mNotificationChannel);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

        // Re-applies the top news topic subscription from the stored preference each time the
        // activity is created.
        AkiApp.getInstance().handleFCMSubscribe(AkiApp.getInstance().getTopNewsSubscribed(), Constants.TOP_NEWS_TOPIC, false);
    }

    private void showUpdAlertDialog(String message, final String updNotDate) {
        // updNotDate is recorded through setUpdNot on every dismissal, whether by either button,
        // back or a tap outside, because it is set in the dismiss listener rather than in a
        // button.
        try {
            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setCancelable(true)
                    .setTitle(R.string.message)
                    .setMessage(message)
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The market scheme opens the store app. If no app can handle it,
                                // the ActivityNotFoundException switches to the store's web page.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.alrelia")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.alrelia")));
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            AkiApp.getInstance().setUpdNot(updNotDate);
                        }
                    })
                    .create();

            alertDialog.show();

            // The buttons exist only after show(), so the colours must be applied here. Called
            // before show(), getButton returns null, and the catch would absorb the failure.
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorGreyDark));

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * navItemId is a navigation menu item id whose action view must be a TextView. The toolbar badge
     * and that item's badge are shown or hidden together.
     */
    private void showBadges(boolean show, int navItemId) {
        // Nothing here catches a failure. An unknown item id, or an action view that is not a
        // TextView, throws out to the receiver, which has no catch either.
        TextView badgeView = (TextView) navigationView.getMenu().findItem(navItemId).getActionView();
        badgeDrawable.setEnabled(show);
        badgeView.setVisibility(show ? View.VISIBLE : View.GONE);

        if(show) {
            badgeView.setText("1");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            // Only a top margin is set; left, right and bottom stay 0.
            params.setMargins(0, Constants.getPx(15, this), 0, 0);
            badgeView.setLayoutParams(params);
        }
    }

    private void initBroadcastReceiver() {
        mUiUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are compared as strings, and each branch also requires its extras. A
                // broadcast that lacks them is ignored without any trace.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals(Constants.ACCOUNT_SERVICE_UPDATE)) {
                        if (intent.hasExtra(Constants.ACCOUNT_SERVICE_MESSAGE)) {
                            // The value of ACCOUNT_SERVICE_MESSAGE is never read. Only its
                            // presence triggers the drawer refresh.
                            updateNavDrawerLayout();
                        }
                    } else if (intent.getAction().equals(Constants.UPDATE_SERVICE_SHOW)) {
                        if (intent.hasExtra(Constants.UPDATE_SERVICE_MESSAGE)
                                && intent.hasExtra(Constants.UPDATE_SERVICE_DATE)) {
                            showUpdAlertDialog(intent.getStringExtra(Constants.UPDATE_SERVICE_MESSAGE),
                                    intent.getStringExtra(Constants.UPDATE_SERVICE_DATE));
                        }
                    } else if (intent.getAction().equals(Constants.TOOLBAR_BADGE_SHOW)) {
                        if(intent.hasExtra(Constants.TOOLBAR_BADGE_STATE) && intent.hasExtra(Constants.TOOLBAR_BADGE_NAV_ITEM)) {
                            // The defaults false and drawer_item_settings apply only if the extras
                            // hold values of another type, because hasExtra was checked first.
                            showBadges(intent.getBooleanExtra(Constants.TOOLBAR_BADGE_STATE, false),
                                    intent.getIntExtra(Constants.TOOLBAR_BADGE_NAV_ITEM, R.id.drawer_item_settings));
                        }
                    }
                }
            }
        };
    }

    private void registerReceiver() {
        // The flag stops a second call from registering the same receiver twice.
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.ACCOUNT_SERVICE_UPDATE);
            intentFilter.addAction(Constants.UPDATE_SERVICE_SHOW);
            intentFilter.addAction(Constants.TOOLBAR_BADGE_SHOW);
            LocalBroadcastManager.getInstance(this).registerReceiver(mUiUpdateReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterAppReceiver() {
        // Called from onDestroy, so the receiver does not outlive the activity. The flag makes a
        // second call do nothing.
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUiUpdateReceiver);
            isReceiverRegistered = false;
        }
    }

    // Push payloads: "type1" opens a news item, "type2" opens a link
    private void forwardPushNotification() {
        // The catch covers malformed payloads: a bad JSON string, a missing key or a wrong type
        // ends the forwarding with only a trace.
        try{
            if(getIntent().getExtras() != null) {

                Bundle extras = getIntent().getExtras();
                // The news payload may come as a nested Bundle that has an "id", or as a JSON
                // string. A Bundle without an id is ignored.
                if(extras.get("type1") != null) {
                    Object o = extras.get("type1");
                    if (o instanceof Bundle) {
                        Bundle b = (Bundle) o;
                        if(b.getString("id") != null) {
                            // The bundle is stored here, and startDetailView stores it again under
                            // the same id.
                            AkiApp.getInstance().setDetailNewsItem(b.getString("id"), b);
                            startDetailView(null, b, Constants.TYPE_PUSH, null);
                        }
                    } else if(o instanceof String) {
                        JSONObject obj = Constants.getJSONObj(getIntent().getStringExtra("type1"));
                        // If the parsed object is null or has no "id", startDetailView starts
                        // nothing.
                        startDetailView(obj, null, Constants.TYPE_PUSH, null);
                    }
                } else if(extras.get("type2") != null && extras.get("type2") instanceof String) {
                    JSONObject obj = Constants.getJSONObj(getIntent().getStringExtra("type2"));
                    // Without "android_link" nothing opens. With "android_app" the intent comes
                    // from Constants.getSocialNetIntent; otherwise it is a plain view intent on
                    // the link.
                    if(obj.has("android_link")) {
                        Intent intent;
                        if(obj.has("android_app"))
                            intent = Constants.getSocialNetIntent(getApplicationContext(), obj.getString("android_app"), obj.getString("android_link"));
                        else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(obj.getString("android_link")));
                        }

                        try {
                            // A link that no installed app can handle is ignored.
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                }
            }
        } catch (NumberFormatException | NullPointerException | ClassCastException | JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(JSONObject object, int PagerCode, AdItem ctrItem) {
        // List clicks reuse the detail path with no bundle, so the stored item is built from the
        // JSON for the given pager code.
        startDetailView(object, null, PagerCode, ctrItem);
    }


    private void startDetailView(@Nullable JSONObject object,
                                 Bundle bundle, int currentPagerCode,
                                 AdItem ctrItem) {

        Intent intent = new Intent(this, DetailViewActivity.class);

        if((object != null && object.has("id")) || (bundle != null && bundle.getString("id") != null)) {
            try {
                Bundle b = new Bundle();
                String id = object != null && object.has("id") ? object.getString("id") : bundle.getString("id");
                b.putString("id", id);

                // Given a bundle, the stored item is that bundle even when the id came from the
                // object. For example, an object with id "5" plus a bundle gives id "5" with the
                // bundle as its item.
                AkiApp.getInstance().setDetailNewsItem(id, (bundle == null ? Constants.getNewsItem(object, currentPagerCode) : bundle));
                intent.putExtras(b);
                if(ctrItem != null)
                    intent.putExtra(AkipressAd.DETAIL_AD_ITEM, ctrItem);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } catch (JSONException je){
                je.printStackTrace();
            }
        }
    }
}
