/*
 * Static helpers shared across the app. It holds API URL templates whose first placeholder
 * formatApiUrl fills with the app version, plus tab and item type codes. getNewsItem turns one
 * feed JSON object into a Bundle, using formatToYesterdayOrToday for the date and asArrayList for
 * media lists. The remaining methods convert dp to pixels, read screen size and density, build
 * view intents, check the network and installed packages, save an ImageView's bitmap as a JPEG,
 * and reshape JSON arrays. openLinkData is a static Bundle that persists between calls through its
 * getter and setter.
 */
package org.alrelia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.alrelia.AkiApp;
import org.alrelia.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Constants {
    /**
     * In every template, %1$s receives the app version from formatApiUrl, and %2$s or %3$s take
     * the extra params in the order given. Templates ending in "=" expect a value to be appended
     * after formatting.
     */
    public static final String RSS_URL_LAST_NEWS = "https://portal.example/app.php?v=%1$s&p=46&prev=";
    public static final String RSS_URL_LAST_NEWS_CNT = "https://portal.example/app.php?p=46&tm=";
    public static final String RSS_URL = "https://portal.example/app.php?v=%1$s&p=46";
    public static final String RSS_URL_TOP_NEWS = "https://portal.example/app.php?v=%1$s&p=46&top";
    public static final String RSS_URL_GET_NEWS_ITEM = "https://portal.example/app.php?v=%1$s&p=46&aki_news_item";
    public static final String RSS_URL_GET_NEWS_COMMENTS = "https://portal.example/app.php?v=%1$s&p=46&aki_comms";
    public static final String RSS_URL_GET_NEWS_COMMENTS_LOAD = "https://portal.example/app.php?v=%1$s&next=%2$s&aki_comms&p=46";
    public static final String RSS_URL_NEWS_VIEW = "https://portal.example/app.php?v=%1$s&up=%2$s&k=%3$s&p=46";
    public static final String RSS_URL_REAL_TIME_NEWS = "https://portal.example/app.php?v=%1$s&p=46&real_time";
    public static final String RSS_URL_SEARCH_NEWS = "https://portal.example/app.php?v=%1$s&p=46&appsearch=";
    public static final String RSS_URL_REG_FCM_USER = "https://portal.example/app.php?v=%1$s&p=46&aki_fcm";
    public static final String RSS_URL_SIGN_UP_USER = "https://portal.example/app.php?v=%1$s&p=46&aki_sign_up_usr";
    public static final String RSS_URL_VALIDATE_USER = "https://portal.example/app.php?v=%1$s&p=46&aki_usr";
    public static final String RSS_URL_FORGET_PASSWORD = "https://portal.example/app.php?v=%1$s&p=46&aki_forget_pwd";
    public static final String RSS_URL_SEND_COMMENT_TO_AKI = "https://portal.example/app.php?v=%1$s&p=46&add_comm";
    public static final String RSS_URL_SEND_VOTE = "https://portal.example/app.php?v=%1$s&p=46&aki_vote";
    public static final String RSS_URL_SCROLL_LOAD = "https://portal.example/app.php?v=%1$s&p=46&next=";
    public static final String SUBSCRIBE_URL = "https://subscribe.portal.example/?from=newsapp-android";
    public static final String AKIPRESS_AD_HOME_URL = "https://ads.portal.example";
    public static final String AKIPRESS_ONLINE_URL = "https://online.portal.example/app/?v=%1$s&p=46";
    public static final String AKIPRESS_CONFIG_URL = "https://online.portal.example/app/?v=%1$s&p=46&aki_conf";
    public static final String TOP_NEWS_TOPIC = "p46_topnews_android";
    public static final String UPDATE_SERVICE_MESSAGE = "org.alrelia.UpdateService.MESSAGE";
    public static final String UPDATE_SERVICE_SHOW = "org.alrelia.UpdateService.REQUEST_UI_PROCEED";
    public static final String UPDATE_SERVICE_DATE = "org.alrelia.UpdateService.DATE";
    public static final String ACCOUNT_SERVICE_MESSAGE = "org.alrelia.AccountService.MESSAGE";
    public static final String ACCOUNT_SERVICE_UPDATE = "org.alrelia.AccountService.REQUEST_UI_PROCEED";
    public static final String EXTRA_TOKEN_TYPE = "org.alrelia.EXTRA_TOKEN_TYPE";
    public static final String TOOLBAR_BADGE_SHOW = "org.alrelia.UIService.REQUEST_BADGE_PROCEED";
    public static final String TOOLBAR_BADGE_STATE = "org.alrelia.UIService.STATE";
    public static final String TOOLBAR_BADGE_NAV_ITEM = "org.alrelia.UIService.NAV_ITEM";
    /**
     * 400 * 1024 * 1024 = 419,430,400 bytes, which still fits in an int.
     */
    public static final int DISK_CACHE_SIZE_BYTES = 400 * 1024 * 1024;
    public static final int TIMEOUT = 120;
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_FOOTER = 2;
    public static final int TOTAL_TABS_NUMBERS = 3;
    public static final int NOW_READING_TAB_NUM = 0;
    public static final int LAST_NEWS_TAB_NUM = 1;
    public static final int TOP_NEWS_TAB_NUM = 2;
    public static final int SPECIAL_RECYCLER_ITEM = 100;
    public static final int TYPE_SPECIAL_POLL = 1;
    public static final int TYPE_SPECIAL_AD = 3;
    /**
     * TYPE_PUSH shares the value 3 with TYPE_SPECIAL_AD, so getNewsItem gives any type 3 the short
     * summary path.
     */
    public static final int TYPE_PUSH = 3;
    public static final int CONFIG_GROUP_TAB = 1;
    public static final int FOOTER_HEIGHT = 70;
    public static final int ERROR_CODE_ONE_ACCOUNT_ALLOWED = 11;
    public static final int LAST_NEWS_CHECK_INTERVAL = 180000;
    private static final String HTTPS = "https";
    /**
     * Taken from the JVM's line.separator property once, when the class loads.
     */
    public static String NEW_LINE = System.getProperty("line.separator");
    /**
     * A single static slot shared by all callers with no synchronization; it keeps the last Bundle
     * set until it is replaced or set to null.
     */
    private static Bundle openLinkData = null;

    public static Bundle getOpenLinkData() {
        return openLinkData;
    }

    public static void setOpenLinkData(Bundle bundle) {
        openLinkData = bundle;
    }

    /**
     * Reads the required keys id, title and timestamp with getString, so a missing one throws
     * JSONException. The catch below then returns the Bundle with only the keys added so far. A
     * non-numeric timestamp throws NumberFormatException, which this catch does not cover, so it
     * reaches the caller.
     */
    public static Bundle getNewsItem(JSONObject obj, int type) {

        Bundle bundle = new Bundle();

        try {
            // An object without an id yields an empty Bundle rather than null.
            if (!obj.has("id")) {
                return bundle;
            }

            bundle.putString("id", obj.getString("id"));
            bundle.putString("title", obj.getString("title"));
            bundle.putString("date", formatToYesterdayOrToday(obj.getString("timestamp")));
            if (obj.has("project")) {
                bundle.putString("project", obj.getString("project"));
            }

            if (obj.has("k")){
                bundle.putString("news_key", obj.getString("k"));
            }

            // recycler most recent and recycler top news item
            if (type == TYPE_ITEM || type == TYPE_PUSH) {
                // Marks the Bundle as holding only id, title, date and the optional project and
                // key, so readers know the detail keys below are absent.
                bundle.putBoolean("short_data", true);
                return bundle;
            }

            // matches() tests the whole string, so only a value of exactly "false" becomes "0"; a
            // missing key also gives "0".
            bundle.putString("count_view", obj.has("cnt_view") && !obj.getString("cnt_view").matches("false") ? obj.getString("cnt_view") : "0");
            bundle.putString("count_comm", obj.has("cnt_comm") ? obj.getString("cnt_comm") : "0");
            if (obj.has("closed")) {
                bundle.putInt("closed", obj.getInt("closed"));
            }
            if (obj.has("closed_short")) {
                bundle.putString("closed_short", obj.getString("closed_short"));
            }
            if (obj.has("closed_part_full_text")) {
                bundle.putString("closed_text", obj.getString("closed_part_full_text"));
            }
            // text and url are required on the full path; if either is missing, every later key,
            // including the empty media lists, is left out.
            bundle.putString("desc", obj.getString("text"));
            bundle.putString("url", obj.getString("url"));

            if (obj.has("comm")) {
                bundle.putString("comment_status", obj.getString("comm"));
            }
            if(obj.has("mod_status")){
                bundle.putString("mod_status", obj.getString("mod_status"));
            }
            ArrayList<String> images = new ArrayList<>();
            if (obj.has("images") && obj.getJSONArray("images").length() > 0) {
                JSONArray img = obj.getJSONArray("images");
                for (int j = 0; j < img.length(); j++) {
                    images.add(img.get(j).toString());
                }
            }
            // images, thumbs and hd are always stored, even when empty, and each element is stored
            // in its toString form.
            bundle.putStringArrayList("images", images);

            ArrayList<String> thumb = new ArrayList<>();
            if (obj.has("thumbs") && obj.getJSONArray("thumbs").length() > 0) {
                JSONArray th = obj.getJSONArray("thumbs");
                for (int j = 0; j < th.length(); j++) {
                    thumb.add(th.get(j).toString());
                }
            }
            bundle.putStringArrayList("thumbs", thumb);

            ArrayList<String> hd = new ArrayList<>();
            if (obj.has("hd") && obj.getJSONArray("hd").length() > 0) {
                JSONArray hdJson = obj.getJSONArray("hd");
                for (int j = 0; j < hdJson.length(); j++) {
                    hd.add(hdJson.get(j).toString());
                }
            }
            bundle.putStringArrayList("hd", hd);

            bundle.putStringArrayList("videos", obj.has("videos") ? Constants.asArrayList(obj.getJSONArray("videos")) : new ArrayList<String>());

            // Unlike the media lists, embed is stored only when non-empty, so readers must treat a
            // missing key as no embeds.
            if (obj.has("embed")) {
                JSONArray embeds = obj.getJSONArray("embed");
                if (embeds.length() > 0) {
                    bundle.putStringArrayList("embed", Constants.asArrayList(embeds));
                }
            }
            if (obj.has("from")) {
                bundle.putString("from", obj.getString("from"));
            }
            // Special recycler items
            if (type == SPECIAL_RECYCLER_ITEM) {
                // An object without a type gets an empty special_type and matches neither branch
                // below, but it is still flagged as special.
                bundle.putString("special_type", obj.has("type") ? obj.getString("type") : "");

                if (obj.has("type") && obj.getString("type").matches("poll")) {

                    bundle.putString("short", obj.has("short") ? obj.getString("short") : "");
                    bundle.putString("icon", obj.has("icon") ? obj.getString("icon") : "check");
                    bundle.putString("info_msg", obj.has("info_msg") ? obj.getString("info_msg") : "");
                    bundle.putString("info_url", obj.has("info_url") ? obj.getString("info_url") : "");
                    bundle.putString("total_votes", obj.has("total_votes") ? obj.getString("total_votes") : "0");
                    // Each absent poll field falls back to a default: empty text, the "check"
                    // icon, "0" votes and a font size of 16.
                    bundle.putInt("font_size", obj.has("font_size") ? obj.getInt("font_size") : 16);
                    // hide_result and strict become true only when the value is the integer 1; any
                    // other value or a missing key gives false.
                    bundle.putBoolean("hide_result", obj.has("hide_result") && obj.getInt("hide_result") == 1);
                    bundle.putBoolean("strict", obj.has("strict") && obj.getInt("strict") == 1);

                    if (obj.has("params")) {
                        bundle.putStringArrayList("special_params", Constants.asArrayList(obj.getJSONArray("params")));
                    }

                } else if (obj.has("type") && obj.getString("type").matches("ad")) {
                    bundle.putString("ad_ids", obj.has("ad_ids") ? obj.getString("ad_ids") : "");
                    bundle.putString("showed_ad_time", obj.has("showed_ad_time") ? obj.getString("showed_ad_time") : "");
                    bundle.putString("extension", obj.has("extension") ? obj.getString("extension") : "");
                    bundle.putString("banner_sd", obj.has("banner_sd") ? obj.getString("banner_sd") : "");
                    bundle.putString("banner_hd", obj.has("banner_hd") ? obj.getString("banner_hd") : "");
                    // Replaces the url stored earlier, so an ad without its own url ends up with
                    // an empty string.
                    bundle.putString("url", obj.has("url") ? obj.getString("url") : "");
                    bundle.putString("title_color", obj.has("title_color") ? obj.getString("title_color") : "");
                    bundle.putString("bg_color", obj.has("bg_color") ? obj.getString("bg_color") : "");
                    bundle.putInt("pid", obj.has("pid") ? obj.getInt("pid") : 0);
                    bundle.putInt("nid", obj.has("nid") ? obj.getInt("nid") : 0);
                    bundle.putInt("ad_type", obj.has("ad_type") ? obj.getInt("ad_type") : 0);
                    bundle.putInt("width", obj.has("width") ? obj.getInt("width") : 0);
                    bundle.putInt("height", obj.has("height") ? obj.getInt("height") : 0);
                    bundle.putString("aspect_ratio", obj.has("aspect_ratio") ? obj.getString("aspect_ratio") : "");
                    bundle.putInt("size", obj.has("size") ? obj.getInt("size") : 0);
                }
                bundle.putBoolean("special", true);
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Multiplies the Unix time in seconds by 1000 to get milliseconds. It then formats and parses
     * the date again, which keeps the value to whole seconds in the default time zone. The result
     * is only the time when the date is today, the fixed yesterday label plus the time when it was
     * yesterday, and otherwise "HH:mm, dd.MM.yyyy".
     */
    public static String formatToYesterdayOrToday(String date) throws ParseException, NumberFormatException {
        Long time = Long.valueOf(date) * 1000L;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateString = sdf.format(new Date(time));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date datetime = format.parse(dateString);

        Calendar cal = Calendar.getInstance();
        cal.setTime(datetime);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Yesterday is computed with Calendar.add, so on the first day of a year it rolls back to
        // the last day of the previous year. The year checks below then still match.
        yesterday.add(Calendar.DATE, -1);

        DateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Both the year and the day of the year must match, so the same calendar day in another
        // year falls through to the full date format.
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return timeFormatter.format(datetime);
        } else if (cal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            return "Кечээ саат " + timeFormatter.format(datetime);
        } else {
            return new SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.getDefault()).format(datetime);
        }
    }

    /**
     * Scales by display density and adds 0.5 before truncating, which rounds to the nearest pixel.
     * For example, 16 dp at density 2.75 gives 44.0 + 0.5, truncated to 44. A null context or a
     * failed lookup returns the dp value unscaled.
     */
    public static int getPx(int valueInDp, Context c) {
        if (c != null) {
            float scale;
            try {
                scale = c.getResources().getDisplayMetrics().density;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return valueInDp;
            }
            return (int) (valueInDp * scale + 0.5f);
        }
        return valueInDp;
    }

    /**
     * Returns the physical diagonal in inches, not a dp value: the width and height in pixels are
     * each divided by that axis's dpi, then combined with Pythagoras. For example, 1080 px at 400
     * xdpi is 2.7 and 1920 px at 400 ydpi is 4.8, and sqrt(7.29 + 23.04) is about 5.51.
     */
    public static double getScreenDp(Context c) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        float yInches = metrics.heightPixels/metrics.ydpi;
        float xInches = metrics.widthPixels/metrics.xdpi;
        return Math.sqrt(xInches*xInches + yInches*yInches);
    }

    /**
     * Drops everything up to and including the first comma, such as a data-URI header. When there
     * is no comma, indexOf gives -1 and the whole string is kept. BitmapFactory returns null when
     * the bytes are not a decodable image.
     */
    public static Bitmap getBitmapFromBase64(String encoded) {
        encoded = encoded.substring(encoded.indexOf(",") + 1);
        byte[] decodedString = Base64.decode(encoded, 0);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Returns the full display size including system bars. On API levels below 17 neither value is
     * set, so it returns {0, 0}.
     */
    public static int[] getScreenDim(Context context) {
        int width = 0, height = 0;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            width = realMetrics.widthPixels;
            height = realMetrics.heightPixels;
        }
        return new int[]{width, height};
    }

    public static int getScreenDpi(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return  metrics.densityDpi;
    }

    /**
     * Pins the view intent to the given package only when that package is installed. Otherwise the
     * lookup throws, the exception is ignored, and any app that handles the URL can open it.
     */
    public static Intent getSocialNetIntent(Context c, String packagename, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(packagename, 0);
            if (info!=null) {
                intent.setPackage(packagename);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return intent;
    }

    /**
     * Get the Mime Type from a URL
     *
     * @param url
     *          The url to get a mime type for
     * @return The mime type for the given url or null if unable to determine it
     */
    private static String getMimeType(String url) {
        String ret = null;
        // Takes the extension from the URL text alone, so the result is null for unknown
        // extensions.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (ext != null)
            ret = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return ret;
    }

    /**
     * Check whether the network connection is available or not.
     *
     * @param context
     *          The context which is used to fetch the connectivity manager
     * @return true if the network is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        // Reports true whenever an active network exists, without checking that it is connected. A
        // null context ends up in the catch and gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return false;
        }
    }

    /**
     * Returns image and save to gallery
     *
     * @param context
     *          Context
     * @param imageV
     *          ImageView to take image from
     * @param getFile
     *          boolean whether to get file or not
     * @param number
     *          image number
     * @return File
     */

    public static File getFileFromImageView(Context context, ImageView imageV, boolean getFile, int number) {
        File saveDir = null;
        boolean imageSaved = false;
        Drawable d = imageV.getDrawable();
        if (d != null) {
            if (d instanceof BitmapDrawable) {
                if (AkiApp.getInstance().isExternalStorageWritable()) {
                    saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
                } else {
                    saveDir = new File(context.getFilesDir().getAbsolutePath());
                }
                // Creates the folder when it is missing; if creation fails, nothing is written and
                // the "not saved" toast appears.
                if (saveDir.exists() || (!saveDir.exists() && saveDir.mkdirs())) {
                    Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                    try {
                        long imageTime = (System.currentTimeMillis() / 1000);
                        // The name is the current Unix second plus "_number" when number is 0 or
                        // more. For example, second 1234567890 with number 2 gives
                        // "1234567890_2.jpg". Two saves in the same second with the same number
                        // write to the same file.
                        String num = number > -1 ? "_" + number : "";
                        String filename = String.valueOf(imageTime) + num + ".jpg";
                        File file = new File(saveDir, filename);
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        }
                        // Set before the media scan, so a failure inside the scan still gives the
                        // "saved" toast.
                        imageSaved = true;
                        // Asks the media scanner to index the new file, using the MIME type found
                        // from its .jpg extension.
                        new MediaScannerWrapper(context.getApplicationContext(), file.getAbsolutePath(), Constants.getMimeType(file.getAbsolutePath())).scan();
                        if (getFile) {
                            return file;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if(imageSaved) {
            Toast.makeText(context, context.getString(R.string.image_saved_to_sd), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getString(R.string.image_not_saved_to_sd), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Merge JSONArrays
     * @param jsons
     * @return JSONArray
     * @throws JSONException
     */

    public static JSONArray concatArray(JSONArray... jsons) throws JSONException {
        // Appends the elements of every array in argument order into a new array; the input arrays
        // are not changed.
        JSONArray result = new JSONArray();
        for (JSONArray json: jsons) {
            for (int i = 0; i < json.length(); i++) {
                result.put(json.get(i));
            }
        }
        return result;
    }

    /**
     * Convert json array to list
     * @param array
     * @return List of JSONObjects
     */

    public static List<JSONObject> asList(JSONArray array) {
        // Drops entries that are not JSON objects, so list positions can differ from the array's
        // indices.
        final int len = array.length();
        final List<JSONObject> result = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject item = array.optJSONObject(i);
            if (item != null) result.add(item);
        }
        return result;
    }

    /**
     * Convert json array to array list
     * @param array
     * @return ArrayList of String
     * @throws JSONException
     */

    private static ArrayList<String> asArrayList(JSONArray array) throws JSONException {
        // A null or empty array gives an empty list. Each element is stored through toString, so
        // nested objects and arrays become their JSON text.
        ArrayList<String> results = new ArrayList<>();
        if(array == null || array.length() == 0) {
            return results;
        }
        for (int i = 0; i < array.length(); i++) {
            results.add(array.get(i).toString());
        }
        return results;
    }

    /**
     * Unlike asList, each object keeps its original array index as its key, and skipped entries
     * leave gaps.
     */
    public static SparseArray<JSONObject> asArray(JSONArray array) throws JSONException {
        final int len = array.length();
        final SparseArray<JSONObject> result = new SparseArray<>(len);
        for (int i = 0; i < len; i++) {
            final JSONObject item = array.optJSONObject(i);
            if (item != null) result.put(i, item);
        }
        return result;
    }

    public static boolean isEmailValid(CharSequence email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Format given api url with passed application versionName and/or versionName code
     */

    public static String formatApiUrl(String url, Context context, int type, String... param) {
        // Puts the app version in front of the caller's params, so it fills %1$s and the params
        // fill %2$s onward. For example, RSS_URL_GET_NEWS_COMMENTS_LOAD with type 1 and param "25"
        // gets the versionName as v and next=25. If formatting fails, for instance because a
        // placeholder has no argument, the raw template is returned.
        String formattedUrl = url;
        try {
            // call formating
            formattedUrl = String.format(url, (Object[])concatenate(new String[]{getAppVersion(context, type)}, param));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return formattedUrl;
    }

    /**
     * Get application version name/version code and return a string
     */

    private static String getAppVersion(Context context, int type) {
        // Type 1 gives versionName and any other type gives versionCode as text. If the package
        // lookup fails, the result is "0".
        String lastVersion = "0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            lastVersion = type == 1 ? packageInfo.versionName : String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastVersion;
    }

    private static <T> T[] concatenate (T[] a, T[] b) {
        int aLen = a.length;
        int bLen = b.length;

        // The result array takes its component type from a, so every element of b must be storable
        // in an array of that type.
        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);

        return c;
    }

    /**
     * Returns a new, empty JSONObject when str is one character or shorter, is not valid JSON, or
     * holds a JSON value other than an object such as an array. str itself must not be null.
     */
    public static JSONObject getJSONObj(String str) {
        JSONObject jObj = new JSONObject();
        try {
            // parse string and return it as JSONObject only if it is a correct json object
            if(str.length() > 1) {
                Object json = new JSONTokener(str).nextValue();
                if (json instanceof JSONObject) {
                    jObj = (JSONObject) json;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Only packages that have a launcher intent count as installed, so an installed app
        // without a launchable activity reports false.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        List<ResolveInfo> list = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }
  }
