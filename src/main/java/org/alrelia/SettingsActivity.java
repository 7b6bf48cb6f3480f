/*
 * Hosts a settings screen: the activity sets up its toolbar, places AKIPreferenceFragment into the
 * container, and finishes through AkiApp's animated finish for both back and the toolbar home
 * button. The fragment binds preferences kept in a private SharedPreferences file named by a
 * string resource. It then wires three behaviours: a default-tab chooser dialog, a logout entry
 * added only for signed-in users, and a switch that subscribes or unsubscribes a Firebase
 * messaging topic. Tab choices are written to the preferences, mirrored into AkiApp and posted to
 * the server through sendConfigToServer, which fires an asynchronous form POST and ignores the
 * reply.
 */
package org.alrelia;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.alrelia.ui.CustomPreference;
import org.alrelia.utils.Constants;

public class SettingsActivity extends AppCompatActivity {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        // The catch covers a null ActionBar and an ExceptionInInitializerError thrown while the
        // fragment is created or committed; in the error case the title is set again and the stack
        // trace is printed, so the activity stays open.
        try {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.settings);
            // replace (not add) keeps one fragment in the container, so when onCreate runs again
            // after recreation a fresh fragment takes the place of the restored one.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new AKIPreferenceFragment()).commit();
        } catch (NullPointerException | ExceptionInInitializerError e) {
            if (e instanceof ExceptionInInitializerError) {
                ab.setTitle(R.string.settings);
            }
            e.printStackTrace();
        }

        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.settings));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow is handled exactly like back: the activity finishes with AkiApp's
        // animation instead of navigating to a parent.
        if (id == android.R.id.home) {
            AkiApp.getInstance().finishWithAnimation(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling is replaced entirely by the animated
        // finish.
        AkiApp.getInstance().finishWithAnimation(this);
    }

    public static class AKIPreferenceFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            final PreferenceManager preferenceManager = getPreferenceManager();
            // The file name and mode must be set before addPreferencesFromResource, so the XML
            // preferences read and write this private file rather than the default shared
            // preferences.
            preferenceManager.setSharedPreferencesName(getString(R.string.preference_file_key));
            preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

            addPreferencesFromResource(R.xml.preferences);

            final CustomPreference tabPreference = (CustomPreference) findPreference("pref_default_tab");

            // Only LAST_NEWS_TAB_NUM shows the "last" summary; any other value, including -1,
            // shows the real-time reading text. When the stored tab is -1, setShowNot marks the
            // entry for the first-open handling below.
            tabPreference.setSummary(AkiApp.getInstance().getDefaultTab() == Constants.LAST_NEWS_TAB_NUM ? R.string.last : R.string.real_time_reading);
            tabPreference.setShowNot( AkiApp.getInstance().getDefaultTab() == -1);

            tabPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ConstraintLayout tabDialogLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.pref_tab_dialog, null, false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(tabDialogLayout);
                    final AlertDialog tabDialog = builder.create();
                    tabDialog.show();

                    RadioGroup tabRadioGroup = tabDialogLayout.findViewById(R.id.tab_group);
                    // The stored tab is pre-checked only when it is positive. This happens before
                    // the change listener is attached at 139, so this programmatic check does not
                    // save anything or close the dialog.
                    if (AkiApp.getInstance().getDefaultTab() > 0) {
                        RadioButton rb = tabRadioGroup.findViewById(AkiApp.getInstance().getDefaultTab() == Constants.LAST_NEWS_TAB_NUM ? R.id.pref_last : R.id.pref_real_time);
                        rb.setChecked(true);
                    }

                    // With no button checked, getCheckedRadioButtonId returns -1, so tabCode falls
                    // back to NOW_READING_TAB_NUM. Example: stored tab -1 gives no pre-check, so
                    // tabCode becomes NOW_READING_TAB_NUM.
                    int tabCode = tabRadioGroup.getCheckedRadioButtonId() == R.id.pref_last ? Constants.LAST_NEWS_TAB_NUM : Constants.NOW_READING_TAB_NUM;

                    // One editor serves both the first-open block and the change listener; each
                    // apply writes asynchronously.
                    final SharedPreferences.Editor editor = preferenceManager.getSharedPreferences().edit();

                    // First opening of the dialog clears the badge and stores the current choice
                    if (tabPreference.isShowNot()) {
                        // A local broadcast with state false hides the toolbar badge for the
                        // settings drawer item.
                        Intent intent = new Intent(Constants.TOOLBAR_BADGE_SHOW);
                        intent.putExtra(Constants.TOOLBAR_BADGE_STATE, false);
                        intent.putExtra(Constants.TOOLBAR_BADGE_NAV_ITEM, R.id.drawer_item_settings);

                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        tabPreference.setNotWidget(false);

                        editor.putInt(getString(R.string.pref_default_tab), tabCode);
                        editor.apply();

                        AkiApp.getInstance().setDefaultTab(tabCode);

                        // The server key string is picked from tabCode, so it always matches the
                        // value sent.
                        sendConfigToServer(getString(tabCode == Constants.LAST_NEWS_TAB_NUM ? R.string.server_tab_last : R.string.server_tab_real_time), tabCode, Constants.CONFIG_GROUP_TAB);
                    }

                    tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Any id other than the two known buttons maps to -1 and is ignored,
                            // so only a real choice saves, updates the summary, reports and closes
                            // the dialog.
                            final int value = checkedId == R.id.pref_real_time ? Constants.NOW_READING_TAB_NUM : checkedId == R.id.pref_last ? Constants.LAST_NEWS_TAB_NUM : -1;
                            if (value > -1) {
                                editor.putInt(getString(R.string.pref_default_tab), value);
                                editor.apply();

                                AkiApp.getInstance().setDefaultTab(value);

                                String strValue = getString(value == Constants.LAST_NEWS_TAB_NUM ? R.string.last : R.string.real_time_reading);
                                tabPreference.setSummary(strValue);
                                // Clearing the marker makes later dialog openings skip the
                                // first-open block above.
                                tabPreference.setShowNot(false);
                                tabPreference.setNotWidget(false);

                                sendConfigToServer(getString(value == Constants.LAST_NEWS_TAB_NUM ? R.string.server_tab_last : R.string.server_tab_real_time), value, Constants.CONFIG_GROUP_TAB);

                                // The category and action strings are the English resources, while
                                // the label is the localized summary text.
                                AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.settings_en), getString(R.string.default_tab_en), strValue);

                                if (tabDialog.isShowing()) {
                                    tabDialog.dismiss();
                                }
                            }
                        }
                    });

                    // Returning false leaves the click unconsumed, so the default preference click
                    // handling still runs.
                    return false;
                }
            });

            // The logout entry is built in code and added to the pref_total category only when a
            // user is signed in at screen creation.
            if (AkiApp.getInstance().userAuthed()) {
                final Preference logoutPref = new Preference(getActivity());
                logoutPref.setKey("pref_logout");
                logoutPref.setTitle(getResources().getString(R.string.pref_logout_text));

                final String userLogin = AkiApp.getInstance().getUserLogin();
                // The account is read once here; later clicks use this captured value, not a fresh
                // lookup.
                final Account accForRemove = AkiApp.getInstance().getUserAccount();

                logoutPref.setSummary(userLogin);

                final PreferenceCategory TotalSettingsCategory = (PreferenceCategory) findPreference("pref_total");
                TotalSettingsCategory.addPreference(logoutPref);

                logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // With a null account a click shows nothing.
                        if (accForRemove != null) {
                            AlertDialog alDialog = new AlertDialog.Builder(getActivity()).create();
                            alDialog.setTitle(getResources().getString(R.string.logout));
                            alDialog.setMessage(getResources().getString(R.string.logout_action_confirm));
                            alDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getText(R.string.pref_logout_text), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entry is removed only when setUserLogout returns true;
                                    // otherwise it stays and can be tried again.
                                    if (AkiApp.getInstance().setUserLogout(accForRemove)) {
                                        TotalSettingsCategory.removePreference(logoutPref);
                                    }
                                }
                            });
                            // The empty handler is enough, because AlertDialog buttons dismiss the
                            // dialog after their handler runs.
                            alDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alDialog.show();
                        }
                        return false;
                    }
                });
            }

            SwitchPreference switchPreference = (SwitchPreference) findPreference("pref_fcm_topnews");
            switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean topNews;
                    try {
                        // The new value arrives boxed; a non-Boolean or null value lands in the
                        // catch below, but the method still returns true, so the switch keeps the
                        // new state.
                        topNews = (boolean) o;
                        if (topNews) {
                            // The Firebase topic changes regardless of connectivity; the
                            // server-side topic update below is sent only when the network is
                            // available, as 1 or 0.
                            FirebaseMessaging.getInstance().subscribeToTopic(Constants.TOP_NEWS_TOPIC);
                        } else {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(Constants.TOP_NEWS_TOPIC);
                        }
                        if (Constants.isNetworkAvailable(getActivity().getApplicationContext())) {
                            AkiApp.getInstance().updFcmTopics(AkiApp.getInstance().getDeviceTokenID(), AkiApp.getInstance().getFcmToken(), topNews ? 1 : 0);
                        }
                    } catch (ClassCastException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }

        /**
         * Fire-and-forget: the response is ignored and failures are only logged. value is sent
         * as "value" and groupCode as "group".
         */
        private void sendConfigToServer(final String pKey, int value, int groupCode) {
            try {
                // getActivity() is null once the fragment is detached; the NullPointerException
                // catch then drops the request without logging.
                final String settingsURI = Constants.formatApiUrl("https://online.newsportal.example/app/?v=%1$s&p=46&aki_conf", getActivity(), 0);

                // newBuilder().build() yields a client that shares the app client's configuration,
                // connection pool and dispatcher.
                OkHttpClient client = AkiApp.getInstance().getClient().newBuilder().build();

                FormBody.Builder bldPost = new FormBody.Builder();
                bldPost.add("ate", AkiApp.getInstance().getDeviceToken()).
                        add("ned", String.valueOf(AkiApp.getInstance().getDeviceTokenID())).
                        add("group", String.valueOf(groupCode)).
                        add("key", pKey).
                        add("value", String.valueOf(value));

                // The user login, token and id fields are appended only for a signed-in user;
                // anonymous requests carry just the device fields.
                if (AkiApp.getInstance().userAuthed()) {
                    final String userLogin = AkiApp.getInstance().getUserLogin();
                    final String userToken = AkiApp.getInstance().getUserToken();
                    final String userID = AkiApp.getInstance().getUserID();

                    bldPost.add("ln", userLogin).add("te", userToken).add("ud", userID).add("md", "1005");
                }

                RequestBody postBody = bldPost.build();

                Request request = new Request.Builder().url(settingsURI).post(postBody).build();
                // enqueue runs on OkHttp's background thread; onResponse closes the response
                // without reading it, which releases the connection.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }
                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                    }
                });
            } catch (NullPointerException e) {
                e.getLocalizedMessage();
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }
    }
}
