/*
 * Holds process-wide state for the app: one shared OkHttp client, the signed-in account's details
 * read from AccountManager, device registration values kept in SharedPreferences, per-tab list
 * adapters and scroll positions, and an analytics tracker. onCreate stores the singleton, builds
 * the client and loads the device values, while setUserData fills or clears the user fields and
 * can broadcast ACCOUNT_SERVICE_UPDATE. sendUserDeviceInfo posts device and user fields to the
 * server and, from the reply, stores a new device token, may call updFcmTopics, and broadcasts
 * update notices or badges or logs the user out. updFcmTopics and handleFCMSubscribe keep
 * pref_fcm_topnews (the local choice) and pref_fcm_topnews_server (what the server last confirmed)
 * in step.
 */
package org.alrelia;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.akipressad.AkipressAd;
import org.alrelia.ui.AkiRecyclerAdapter;
import org.alrelia.utils.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class AkiApp extends Application {

    /**
     * Built once in onCreate and returned by getClient for every request, so its timeouts, pool
     * and interceptor apply to all calls made through this class.
     */
    private OkHttpClient client;
    /**
     * Mirrors the account passed to setUserData; null after logout or setUserData(null, ...).
     */
    private Account userAccount;
    private String userLogin, userPassword, userID, userEmail, userToken, userSubscribed;
    /**
     * lockSendingDeviceInfo is true while a sendUserDeviceInfo request is in flight;
     * hasSentDeviceInfo becomes true once any response arrives and stops further sends for the
     * life of the process. topNewsSubscribed starts true, matching the default read in
     * setDeviceData.
     */
    private boolean lockSendingDeviceInfo = false, hasSentDeviceInfo = false, canVote = false, topNewsSubscribed = true;
    private SharedPreferences sharedPref;
    /**
     * instanceId is a random UUID created on the first send and persisted; deviceToken and
     * deviceTokenID are replaced by the server's "new_token" and "ned" replies.
     */
    private String instanceId, deviceToken, fcmToken;
    private int deviceTokenID, defaultTab;
    /**
     * Created lazily by setNewsAdapter and keyed by tab position.
     */
    private SparseArray<AkiRecyclerAdapter> newsAdapter;
    private SparseIntArray lastFirstVisiblePositions;
    /**
     * Holds at most one named entry, because setDetailNewsItem replaces the whole bundle each
     * time.
     */
    private Bundle detailNewsItem;
    private Tracker mTracker;
    /**
     * Set in onCreate, so getInstance returns null before the Application is created.
     */
    private static AkiApp singleton;

    public static AkiApp getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        singleton = this;
        FirebaseApp.initializeApp(this);
        // Connect, write and read each time out after Constants.TIMEOUT seconds; the pool keeps up
        // to 10 idle connections for 3 minutes.
        client = new OkHttpClient.Builder()
                .connectTimeout(Constants.TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(Constants.TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(Constants.TIMEOUT, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(10, 3, TimeUnit.MINUTES))
                .addInterceptor(chain -> {
                    // The "alrelia.server" setting, when given, points every request at that server.
                    Request request = chain.request();
                    // Read on every request, so changing the property takes effect without
                    // rebuilding the client. Only scheme, host and port are replaced; path and
                    // query stay, so a request for /app/?v=1 keeps /app/?v=1 on the new server.
                    // HttpUrl.get throws IllegalArgumentException when the value is not an http or
                    // https URL.
                    String server = System.getProperty("alrelia.server");
                    if (server != null) {
                        HttpUrl base = HttpUrl.get(server);
                        request = request.newBuilder().url(request.url().newBuilder()
                                .scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
                    }
                    return chain.proceed(request);
                })
                .build();

        // Must be assigned before setDeviceData, which reads every device value from it.
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Loads device values only; user fields stay null until setUserData is called.
        setDeviceData();
    }

    private void setUserAccount(Account account) {
        this.userAccount = account;
    }

    private void setUserLogin(String login) {
        this.userLogin = login;
    }

    private void setUserPassword(String password) {
        this.userPassword = password;
    }

    private void setUserID(String uid) { this.userID = uid; }

    private void setUserEmail(String email) {
        this.userEmail = email;
    }

    private void setUserToken(String token) {
        this.userToken = token;
    }

    private void setUserSubscribed(String sub) { this.userSubscribed = sub; }

    /**
     * Reads login from the "userName" user data, password, "userId", email from the account name,
     * the cached "org.alrelia" auth token via peekAuthToken (which never prompts and may return
     * null), and "userSubscribed". A null account clears every field.
     */
    public void setUserData(Account account, boolean sendUIUpdate) {

        String login = null;
        String password = null;
        String uid = null;
        String email = null;
        String token = null;
        String subscribed = null;

        try {
            if (account != null) {
                AccountManager am = AccountManager.get(this);

                login = am.getUserData(account, "userName");
                password = am.getPassword(account);
                uid = am.getUserData(account, "userId");
                email = account.name;
                token = am.peekAuthToken(account, "org.alrelia");
                subscribed = am.getUserData(account, "userSubscribed");
            }

            // The setters run only after all reads succeed, so a NullPointerException during the
            // reads leaves the previous values in place.
            setUserAccount(account);
            setUserLogin(login);
            setUserPassword(password);
            setUserID(uid);
            setUserEmail(email);
            setUserToken(token);
            setUserSubscribed(subscribed);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Runs even when the reads failed, so listeners are told to refresh either way.
        if (sendUIUpdate) {
            sendUIUpdate();
        }
    }

    /**
     * Defaults matter downstream: instance id null makes sendUserDeviceInfo generate one, device
     * token "" and id 0 make it attach full device info, FCM token null blocks sending entirely,
     * and top-news defaults to subscribed.
     */
    public void setDeviceData() {

        setDefaultTab(sharedPref.getInt(getString(R.string.pref_default_tab), -1));
        setInstanceId(sharedPref.getString(getString(R.string.pref_instance_id), null));
        setDeviceToken(sharedPref.getString(getString(R.string.pref_aki_user_token), ""));
        setDeviceTokenID(sharedPref.getInt(getString(R.string.pref_aki_user_token_id), 0));
        // updPrefs is false because the value was just read from the same preference.
        setFCMToken(sharedPref.getString(getString(R.string.pref_fcm_token), null), false);
        setTopNewsSubscribed(sharedPref.getBoolean(getString(R.string.pref_fcm_topnews), true));
    }

    public void setUserCanVote(boolean userCanVote) {
        this.canVote = userCanVote;
    }

    /**
     * Only one poll/vote pair is kept; voting in another poll overwrites it. getPollID and
     * getVoteID return 0 when nothing is stored.
     */
    public void setUserVote(int pollID, int voteId) {

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.pref_poll_id), pollID);
        editor.putInt(getString(R.string.pref_voted_id), voteId);
        editor.apply();
    }

    private void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    private void setDeviceToken(String token) {
        this.deviceToken = token;
    }

    private void setDeviceTokenID(int ned) {
        this.deviceTokenID = ned;
    }

    /**
     * When updPrefs is true the token is also persisted, so setDeviceData restores it on the next
     * start.
     */
    public void setFCMToken(String token, boolean updPrefs) {

        if (updPrefs) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.pref_fcm_token), token);
            editor.apply();
        }

        this.fcmToken = token;
    }

    /**
     * Persists the count; getNotCount reads it back with 0 as default.
     */
    public void setNotCount(int notificationCount) {

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(getString(R.string.pref_notification_count), notificationCount);
        editor.apply();
    }

    public void setDefaultTab(int tab_id) { this.defaultTab = tab_id; }

    public void setTopNewsSubscribed(boolean subscribed) { this.topNewsSubscribed = subscribed; }

    /**
     * Falls back to the current account when null is passed. Returns false only when there is no
     * account or no AccountManager; removal results are not checked.
     */
    public boolean setUserLogout(Account account) {

        boolean isSuccessful = true;

        if (account == null) {
            account = getUserAccount();
        }

        AccountManager am = (AccountManager)getSystemService(Context.ACCOUNT_SERVICE);

        if (account != null && am != null) {

            // The cached token is invalidated before the account is removed, so its cache entry is
            // dropped as well.
            am.invalidateAuthToken("org.alrelia", am.peekAuthToken(account, "org.alrelia"));

            // From API 22 removeAccountExplicitly removes at once; older versions use the
            // asynchronous removeAccount with no callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccountExplicitly(account);
            } else {
                am.removeAccount(account, null, null);
            }

            try {
                // Clears all user fields and broadcasts ACCOUNT_SERVICE_UPDATE so screens show the
                // signed-out state.
                setUserData(null, true);
            } catch (Exception e ){
                e.printStackTrace();
            }
        } else {
            isSuccessful = false;
        }

        return isSuccessful;
    }

    /**
     * Always replaces the stored bundle; with a null item it stays empty and getDetailNewsItem
     * returns null for any name.
     */
    public void setDetailNewsItem(String itemName, Bundle item) {
        detailNewsItem = new Bundle();
        if(item != null) {
            detailNewsItem.putBundle(itemName, item);
        }
    }

    public OkHttpClient getClient() {
        return client;
    }

    public Account getUserAccount() {
        return userAccount;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserSubscribed() {
        return userSubscribed;
    }

    public boolean canUserVote() {
        return this.canVote;
    }

    public int getPollID() {
        return sharedPref.getInt(getString(R.string.pref_poll_id), 0);
    }

    public int getVoteID() {
        return sharedPref.getInt(getString(R.string.pref_voted_id), 0);
    }

    public SharedPreferences getSharedPref() {
        return sharedPref;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public int getDeviceTokenID() {
        return deviceTokenID;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public int getNotCount() {
        return sharedPref.getInt(getString(R.string.pref_notification_count), 0);
    }

    public int getDefaultTab() {
        return defaultTab;
    }

    public boolean getTopNewsSubscribed() { return this.topNewsSubscribed; }

    /**
     * Requires setDetailNewsItem to have been called at least once, since detailNewsItem starts
     * null.
     */
    public Bundle getDetailNewsItem(String itemName) {
        if(detailNewsItem.getBundle(itemName) != null) {
            return detailNewsItem.getBundle(itemName);
        }

        return null;
    }

    /**
     * True only when all five fields are non-null and non-empty (matches("") is true only for "");
     * userSubscribed is not required.
     */
    public boolean userAuthed() {
        return userLogin != null && userPassword != null && userID != null && userEmail != null && userToken != null &&
                !userLogin.matches("") && !userPassword.matches("") && !userID.matches("") && !userEmail.matches("") && !userToken.matches("");
    }

    /**
     * Putting a second adapter at the same position replaces the first.
     */
    public void setNewsAdapter(int position, AkiRecyclerAdapter adapter) {
        if(newsAdapter == null) {
            newsAdapter = new SparseArray<>();
        }
        newsAdapter.put(position, adapter);
    }

    /**
     * Returns null before any adapter is stored or for an unknown position.
     */
    public AkiRecyclerAdapter getNewsAdapter(int position) {
        try {
            if (newsAdapter != null && newsAdapter.get(position) != null) {
                return newsAdapter.get(position);
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setLastFirstVisiblePositions(int position, int lastPosition) {
        if(lastFirstVisiblePositions == null) {
            lastFirstVisiblePositions = new SparseIntArray();
        }

        lastFirstVisiblePositions.put(position, lastPosition);
    }

    /**
     * SparseIntArray.get returns 0 for a missing key, so unknown positions and an absent map both
     * give 0.
     */
    public int getLastFirstVisiblePosition(int position) {
        try {
            if (lastFirstVisiblePositions == null) {
                return 0;
            } else {
                return lastFirstVisiblePositions.get(position);
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it.
     */
    public void sendUIUpdate() {

        Intent intent = new Intent(Constants.ACCOUNT_SERVICE_UPDATE);
        intent.putExtra(Constants.ACCOUNT_SERVICE_MESSAGE, "");

        // Отправляем оповещение
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void finishWithAnimation(Activity activity) {
        activity.finish();
        // Called after finish so the fade applies to leaving this activity.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void getAkipressAd(Context context, ConstraintLayout adContainer, int target, int nextTarget, String projectNewsId) {
        // The AkipressAd constructor does all the work; the object is not kept.
        new AkipressAd(context, adContainer, target, nextTarget, projectNewsId);
    }

    public boolean hasAccessToAccounts() {

        // True only when GET_ACCOUNTS has been granted.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Posts device data once per process and acts on the reply asynchronously; callers may call it
     * repeatedly, because guard flags turn extra calls into no-ops.
     */
    public void sendUserDeviceInfo() {

        // Returns at once while a request is in flight, after a reply has been received, or while
        // no FCM token is known, so a call made before the FCM token arrives must be repeated
        // later.
        if (lockSendingDeviceInfo || hasSentDeviceInfo || getFcmToken() == null) {
            return;
        }

        try {
            lockSendingDeviceInfo = true;
            String instanceId = getInstanceId();

            // A new random id is persisted under pref_instance_id.
            if(instanceId == null) {
                instanceId = getNewInsId();
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(getString(R.string.pref_instance_id), instanceId);
                editor.apply();
            }

            String ate = getDeviceToken();
            int ned = getDeviceTokenID();
            String updNot = sharedPref.getString(getString(R.string.pref_upd_not), "");

            FormBody.Builder formBody = new FormBody.Builder()
                    .add("iid", instanceId)
                    .add("ate", ate)
                    .add("ned", String.valueOf(ned))
                    .add("upd_not", updNot)
                    .add("fcm_token", getFcmToken());

            // Full device details are attached when no token id is stored yet or the token is
            // shorter than 221 characters; the defaults "" and 0 from setDeviceData both trigger
            // it.
            if (ned == 0 || ate.length() < 221) {
                formBody = getDeviceInfo(formBody);
            }

            // Account fields go only with a complete sign-in; "us" is added only when a
            // subscription value is known.
            if(userAuthed()) {

                formBody.add("ud", getUserID())
                        .add("te", getUserToken())
                        .add("md", "1005");

                if (getInstance().getUserSubscribed() != null) {
                    formBody.add("us", getUserSubscribed());
                }
            }

            FormBody postData = formBody.build();

            String url = Constants.formatApiUrl("https://online.newsportal.example/app/?v=%1$s&p=46", this, 0);
            Request request = new Request.Builder()
                    .url(url)
                    .post(postData)
                    .build();

            // The callbacks run on an OkHttp background thread, which is why Toasts below are
            // posted to the main looper.
            getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only the lock is released; hasSentDeviceInfo stays false, so a later call
                    // retries.
                    lockSendingDeviceInfo = false;
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // Any response, including an error status, counts as sent, so a non-2xx reply
                    // is not retried in this process.
                    lockSendingDeviceInfo = false;
                    hasSentDeviceInfo = true;

                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    try {
                        ResponseBody body = response.body();
                        String serverUpdDate;
                        String serverMsg;
                        final String data = body != null ? body.string() : null;

                        if (data != null) {
                            final JSONObject jsonObject = Constants.getJSONObj(data);
                            // Nothing in the reply is applied unless it carries "success": true.
                            if (jsonObject.length() > 0 && jsonObject.has("success") && jsonObject.getBoolean("success")) {

                                // Both keys must be present; the token is stored in preferences
                                // and in the fields, so later requests in this process use it
                                // without a reload.
                                if (jsonObject.has("new_token") && jsonObject.has("ned")) {
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString(getString(R.string.pref_aki_user_token), jsonObject.getString("new_token"));
                                    editor.putInt(getString(R.string.pref_aki_user_token_id), jsonObject.getInt("ned"));

                                    setDeviceToken(jsonObject.getString("new_token"));
                                    setDeviceTokenID(jsonObject.getInt("ned"));
                                    editor.apply();
                                }

                                // If the server state was never recorded, the FCM token is
                                // registered (type 2). Otherwise, when local choice and server
                                // state differ, the choice is sent: local true and server false
                                // gives updFcmTopics(ned, deviceToken, 1).
                                if (!sharedPref.contains(getString(R.string.pref_fcm_topnews_server)) && getFcmToken() != null) {
                                    updFcmTopics(getDeviceTokenID(), getFcmToken(), 2);
                                } else if(sharedPref.contains(getString(R.string.pref_fcm_topnews)) && sharedPref.contains(getString(R.string.pref_fcm_topnews_server))
                                        && (sharedPref.getBoolean(getString(R.string.pref_fcm_topnews), false) != sharedPref.getBoolean(getString(R.string.pref_fcm_topnews_server), false))) {
                                    updFcmTopics(getDeviceTokenID(), getDeviceToken(), sharedPref.getBoolean(getString(R.string.pref_fcm_topnews), false) ? 1 : 0);
                                }

                                // The update notice is broadcast only when all three keys exist,
                                // "upd_not" is true and the message is non-empty.
                                if (jsonObject.has("upd_not") && jsonObject.has("upd_not_date") && jsonObject.has("msg")) {

                                    serverUpdDate = jsonObject.getString("upd_not_date");
                                    serverMsg = jsonObject.getString("msg");

                                    if (jsonObject.getBoolean("upd_not") && serverMsg.length() > 0) {

                                        Intent intent = new Intent(Constants.UPDATE_SERVICE_SHOW);

                                        intent.putExtra(Constants.UPDATE_SERVICE_MESSAGE, serverMsg);
                                        intent.putExtra(Constants.UPDATE_SERVICE_DATE, serverUpdDate);

                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                }

                                // The key's presence alone, whatever its value, signs the user
                                // out.
                                if (jsonObject.has("token_expired")) {
                                    setUserLogout(null);
                                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getInstance(), getResources().getString(R.string.session_expired), Toast.LENGTH_LONG).show());
                                }


                                if (jsonObject.has("subscription_expired")) {
                                    // Unlike token_expired, the value must be true; both
                                    // AccountManager and the in-memory field are set to "0".
                                    if (userAuthed() && jsonObject.getBoolean("subscription_expired")) {
                                        AccountManager.get(AkiApp.this).setUserData(getUserAccount(), "userSubscribed", "0");
                                        setUserSubscribed("0");
                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(AkiApp.this, getResources().getString(R.string.subscription_expired), Toast.LENGTH_LONG).show());
                                    }
                                }

                                // Asks the toolbar to show a badge on the settings drawer item.
                                if(jsonObject.has("show_tab_badge") && jsonObject.getBoolean("show_tab_badge")) {
                                    Intent intent = new Intent(Constants.TOOLBAR_BADGE_SHOW);
                                    intent.putExtra(Constants.TOOLBAR_BADGE_STATE, true);
                                    intent.putExtra(Constants.TOOLBAR_BADGE_NAV_ITEM, R.id.drawer_item_settings);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                            }
                        }
                    } catch (NullPointerException | JSONException | ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building or enqueuing the request releases the lock so a later
            // call can try again.
            lockSendingDeviceInfo  = false;
            e.printStackTrace();
        }
    }

    /**
     * The stored value is sent as "upd_not" by the next sendUserDeviceInfo.
     */
    public void setUpdNot(String updNotDate) {

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getString(R.string.pref_upd_not), updNotDate);
        editor.apply();
    }

    /**
     * Adds hardware, build, locale, time and screen fields to the caller's builder and returns the
     * same builder. Width and height stay 0 unless getScreenDim returns exactly two positive
     * values.
     */
    public FormBody.Builder getDeviceInfo(FormBody.Builder formBody) {
        int width = 0, height = 0;
        int points[] = Constants.getScreenDim(this);

        if (points.length == 2 && points[0] > 0 && points[1] > 0) {
            width = points[0];
            height = points[1];
        }

        formBody.add("manufacturer", Build.MANUFACTURER)
                .add("market_name", Build.MODEL)
                .add("device", Build.DEVICE)
                .add("fingerprint", Build.FINGERPRINT)
                .add("build_host", Build.HOST)
                .add("build_id", Build.ID)
                .add("build_version_inc", Build.VERSION.INCREMENTAL)
                .add("sdk", String.valueOf(Build.VERSION.SDK_INT))
                .add("release", Build.VERSION.RELEASE)
                .add("version", System.getProperty("os.version"))
                .add("locale", Locale.getDefault().getLanguage())
                .add("timezone", getCurrentTimezoneOffset())
                .add("date", getDeviceDate())
                .add("width", String.valueOf(width))
                .add("height", String.valueOf(height))
                .add("density", String.valueOf(getResources().getDisplayMetrics().density))
                .add("dp", String.valueOf(Constants.getScreenDpi(this)))
                .add("first", isFirstInstall() ? "1" : "0")
                .add("upd", isInstallFromUpdate() ? "1" : "0");

        return formBody;
    }

    /**
     * Does nothing when ned is 0 or the token is null or empty. Type 2 sends the FCM token; types
     * 0 and 1 send the device token and the subscribe flag, but only while an FCM token is known;
     * otherwise only "ned" is posted.
     */
    public void updFcmTopics(int ned, String token, int type) {

        if (ned == 0 || token == null || token.matches("")) {
            return;
        }

        try {

            FormBody.Builder formBuilder = new FormBody.Builder()
                                                    .add("ned", String.valueOf(ned));

            if (type == 2) {
                formBuilder.add("fcm_token", token);
            } else if(type < 2 && getFcmToken() != null) {
                formBuilder.add("ate", getDeviceToken());
                formBuilder.add("subscribe", String.valueOf(type));
            }

            final Request request = new Request.Builder()
                    .url(Constants.formatApiUrl("https://newsportal.example/app.php?v=%1$s&p=46&aki_fcm", AkiApp.this, 0))
                    .post(formBuilder.build())
                    .build();

            getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    try {
                        ResponseBody body = response.body();

                        if (body == null) {
                            return;
                        }

                        String data = body.string();

                        // For types 0 and 1 the server state is recorded as type == 1 once a 2xx
                        // reply with a body arrives; the body is not examined.
                        if (type < 2) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(getString(R.string.pref_fcm_topnews_server), type == 1);
                            editor.apply();
                        } else {
                            JSONObject jsonObject = Constants.getJSONObj(data);

                            // For type 2 the server's topic value is applied only when the user
                            // never made a local choice (pref_fcm_topnews absent).
                            if (jsonObject.length() > 0 && jsonObject.has(Constants.TOP_NEWS_TOPIC)) {
                                if (!sharedPref.contains(getString(R.string.pref_fcm_topnews))) {
                                    // updPrefs true writes both preferences to the same value, so
                                    // sendUserDeviceInfo sees no mismatch afterwards.
                                    handleFCMSubscribe(jsonObject.getInt(Constants.TOP_NEWS_TOPIC) == 1, Constants.TOP_NEWS_TOPIC, true);
                                }
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {}
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Firebase topic calls are asynchronous and their results are not awaited; the preferences
     * are written regardless of outcome.
     */
    public void handleFCMSubscribe(boolean stateOn, String topicName, boolean updPrefs) {

        if (stateOn) {
            FirebaseMessaging.getInstance().subscribeToTopic(topicName);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
        }

        if (updPrefs) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(getString(R.string.pref_fcm_topnews), stateOn);
            editor.putBoolean(getString(R.string.pref_fcm_topnews_server), stateOn);
            editor.apply();

            setTopNewsSubscribed(stateOn);
        }
    }


    /**
     * The offset is taken at the current instant, so daylight saving is included.
     */
    private String getCurrentTimezoneOffset() {
        TimeZone tz  = TimeZone.getDefault();

        Calendar cal = GregorianCalendar.getInstance(tz);
        int offset = tz.getOffset(cal.getTimeInMillis());

        // For an offset of -12600000 ms: -12600000/3600000 = -3 gives hours 03, and (-210) % 60 =
        // -30 gives minutes 30, producing "GMT-03:30".
        String timezone_hour = String.format(Locale.getDefault(), "%02d:%02d", Math.abs(offset / 3600000), Math.abs((offset / 60000) % 60));

        return "GMT" + (offset >= 0 ? "+" : "-") + timezone_hour;
    }

    private String getDeviceDate() {
        try {
            // Local time with a numeric zone such as +0300, formatted with the default locale.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault()).format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns a new random UUID on every call; sendUserDeviceInfo persists the one it uses.
     */
    public String getNewInsId() {
        return UUID.randomUUID().toString();
    }

    @SuppressLint("HardwareIds")
    public String getDevIDHash() {
        String deviceIdHash = "";

        try {
            final String androidId;

            // The "" prefix turns a null ANDROID_ID into the text "null" rather than throwing.
            androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // The high 64 bits come from the id string's 32-bit hashCode, sign-extended, and the
            // low bits are the same constant on every device.
            UUID deviceUuid = new UUID(androidId.hashCode(), ("").hashCode());
            deviceIdHash = deviceUuid.toString();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return deviceIdHash;
    }

    public boolean isFirstInstall()
    {
        try
        {
            // True when the app has never been updated since install; isInstallFromUpdate is its
            // complement, though both return false when the package lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime
                    == getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isInstallFromUpdate()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime
                    != getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; 0 is returned when it is not defined.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    @SuppressLint("NewApi")
    public int getSoftButtonsBarHeight() {
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);

            int usableHeight = metrics.heightPixels;
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;

            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }

        return 0;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    public synchronized Tracker getDefaultTracker() {
        // Created on first use; synchronized so concurrent first calls create a single tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public void sendAnalyticsEvent(String category, String eventAction, String label) {
        // Sends one event hit with the given category, action and label through the shared
        // tracker.
        Tracker tracker = getDefaultTracker();

        // Build and send an Event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(eventAction)
                .setLabel(label)
                .build());
    }

    public void sendAnalyticsScreenName(String screenName) {
        Tracker tracker = getDefaultTracker();

        // Advertising-id collection is enabled again on every screen-view hit.
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
