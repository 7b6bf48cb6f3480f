/*
 * Fetches banner ads from a remote server, shows them inside a ConstraintLayout host, and reports
 * back to the server when an ad is displayed or skipped. The five-argument constructor posts a
 * form with device, user and per-target show history. The JSON reply is parsed on the main thread
 * into an ad for the current target and an optional follow-up ad for the next target. Once Glide
 * has loaded the image, the banner appears with a close icon, plus a countdown for fullscreen
 * targets; closing, clicking, the timer ending or a failed load all go through skipAd, which can
 * load the follow-up. Shown ad ids and show times are kept per target as JSON strings in shared
 * preferences and sent with the next request.
 */
package org.alrelia.akipressad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.AkiApp;
import org.alrelia.R;
import org.alrelia.ui.GlideApp;
import org.alrelia.utils.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class AkipressAd {


    /**
     * Endpoint templates whose %1$s placeholder is filled by Constants.formatApiUrl before each
     * request; the same base serves the fetch, display report and skip report, told apart by query
     * flags.
     */
    private static final String AKIPRESS_AD_URL = "https://ads.newsportal.example/ad/?v=%1$s&p=46";
    private static final String AKIPRESS_SHOWED_AD_URL = "https://ads.newsportal.example/ad/?v=%1$s&show_ad=1";
    private static final String AKIPRESS_SKIPPED_AD_URL = "https://ads.newsportal.example/ad/?v=%1$s&skip_ad=1";

    /**
     * Target codes are sent as "target" and "next_target", and their string forms are the keys of
     * both the server reply and the stored preference objects; NO_TARGET means no next target,
     * since getAdTargetParams only adds a next entry when nextTarget is above it.
     */
    public static final int NO_TARGET = 0;
    public static final int FULLSCREEN_TARGET = 1;
    public static final int FULLSCREEN_INNER_TARGET = 2;
    public static final int BOTTOM_FEED_TARGET = 3;
    public static final int BOTTOM_INNER_TARGET = 4;
    public static final int FEED_TARGET = 5;

    /**
     * Close icon sizes in dp, converted with Constants.getPx; the small size applies when the ad's
     * banner size equals BOTTOM_INNER_TARGET.
     */
    private static final int CLOSE_ICON_WIDTH_HEIGHT = 28;
    private static final int CLOSE_ICON_WIDTH_HEIGHT_SMALL = 18;
    /**
     * Countdown length in seconds for fullscreen ads; setSkipUI turns it into a 9000 ms timer
     * ticking every 1000 ms.
     */
    private static final int SKIP_TIMEOUT = 9;

    private Context context;
    private SharedPreferences sharedPref;
    /**
     * Set only for fullscreen targets; skipAd cancels it and sets it to null so a skip stops the
     * countdown before any follow-up ad loads.
     */
    private CountDownTimer countDownTimer;

    private int target;
    private int nextTarget;
    private ConstraintLayout targetRoot;
    /**
     * Ad id list written to preferences after a confirmed display report; it comes from the
     * reporting constructor or from the first parsed ad's "ad_ids".
     */
    private String showedAdIds;
    private String projectNewsId;

    public static final String DETAIL_AD_ITEM = "org.alrelia.akipressad.AkipressAd.DETAIL_AD_ITEM";

    /**
     * Codes sent as "skip_from" in the skip report to tell which path ended the ad.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkipFrom {

        int CLOSE_ICON = 1;
        int TIMER_END = 2;
        int ON_CLICK_AD = 3;
        int LOAD_FAILED = 4;

    }

    /**
     * Shared setup for both public constructors; the preferences come from the application
     * instance and hold the per-target show history.
     */
    private AkipressAd(Context context) {
        this.context = context;
        sharedPref = AkiApp.getInstance().getSharedPref();
    }

    /**
     * Starts the ad request at once, but only when the network is up and targetRoot is non-null;
     * otherwise the object stays idle. targetRoot must contain a ConstraintLayout with id
     * R.id.akipress_admob, because setViews and setBannerAd look it up there.
     */
    public AkipressAd(Context context, ConstraintLayout targetRoot, int target, int nextTarget, String projectNewsId) {
        this(context);

        this.targetRoot = targetRoot;
        this.target = target;
        this.nextTarget = nextTarget;
        this.projectNewsId = projectNewsId;
        if (Constants.isNetworkAvailable(context) && targetRoot != null) {
            getAkipressAd();
        }
    }


    /**
     * Reporting-only constructor: it shows no view and only records a show for an ad with a
     * positive id, storing the show time and sending the display report. Any exception is printed
     * and swallowed.
     */
    public AkipressAd(Context context, int id, String showedAdIds, String showedTime, int target, int nextTarget) {
        this(context);

        this.target = target;
        this.nextTarget = nextTarget;
        try {
            if (context != null && Constants.isNetworkAvailable(context) && id > 0) {
                // The show time is stored before the request is sent, so it is kept even when the
                // report fails.
                setSharedPrefKey(String.valueOf(target), R.string.pref_showed_ad_time, showedTime);

                AdItem adItem = new AdItem();
                adItem.setId(id);
                adItem.setShowedTime(showedTime);
                adItem.setTarget(target);

                // Kept so sendAdDisplayedInfo can persist it once the server confirms with "1".
                this.showedAdIds = showedAdIds;

                sendAdDisplayedInfo(adItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the fetch form and posts it asynchronously; the JSON reply is keyed by target number,
     * with one ad object per target.
     */
    private void getAkipressAd() {

        try {
            String url = Constants.formatApiUrl(AKIPRESS_AD_URL, AkiApp.getInstance(), 0);
            OkHttpClient client = AkiApp.getInstance().getClient();
            FormBody.Builder bodyBuilder = new FormBody.Builder();

            int ned = AkiApp.getInstance().getDeviceTokenID();
            String ate = AkiApp.getInstance().getDeviceToken();

            // target_params carries the stored ad ids and show times for the current target and,
            // when set, the next one.
            bodyBuilder.add("target", String.valueOf(target))
                    .add("next_target", String.valueOf(nextTarget))
                    .add("target_params", getAdTargetParams())
                    .add("project_news_id", projectNewsId)
                    .add("status_bar_height", String.valueOf(AkiApp.getInstance().getStatusBarHeight()))
                    .add("soft_buttons_bar_height", String.valueOf(AkiApp.getInstance().getSoftButtonsBarHeight()));

            // Without a token id or token, the device info fields are added by getDeviceInfo,
            // whose returned builder replaces the local one; otherwise only ate, density and ned
            // are sent.
            if (ned == 0 || ate == null) {
                bodyBuilder = AkiApp.getInstance().getDeviceInfo(bodyBuilder);
            } else {

                bodyBuilder.add("ate", ate)
                        .add("density", String.valueOf(context.getResources().getDisplayMetrics().density))
                        .add("ned", String.valueOf(ned));

            }

            // Login fields are only added for an authenticated user.
            if (AkiApp.getInstance().userAuthed()) {
                String ln = AkiApp.getInstance().getUserLogin();
                String te = AkiApp.getInstance().getUserToken();
                bodyBuilder.add("ln", ln).add("te", te).add("md", "1005");
            }
            Request request = new Request.Builder()
                    .url(url)
                    .post(bodyBuilder.build())
                    .build();

            // OkHttp runs these callbacks on a background thread, so all view work below is posted
            // to the main looper.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    e.printStackTrace();

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // A status outside 200..299 closes the response and throws from the callback,
                    // so no ad is shown for that request.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    try {
                        ResponseBody responseBody = response.body();
                        // string() reads the whole body and closes it, so it is read once here,
                        // off the main thread, and only the resulting text is handed to the UI
                        // thread.
                        final String responseString = responseBody != null ? responseBody.string() : null;
                        if (responseString != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        JSONObject jsonObject = Constants.getJSONObj(responseString);

                                        // Both targets are parsed. If the current target has an
                                        // ad, it is shown with the next-target ad as its
                                        // follow-up; otherwise the next-target ad is shown alone.
                                        // For example, with target 1, nextTarget 5 and a reply
                                        // holding only key "5", the ad for 5 is loaded with no
                                        // follow-up.
                                        AdItem adItem = getAdItem(jsonObject, target);
                                        AdItem nextAdItem = getAdItem(jsonObject, nextTarget);

                                        if (adItem != null) {
                                            loadBannerAd(adItem, nextAdItem);
                                        } else if (nextAdItem != null) {
                                            loadBannerAd(nextAdItem, null);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }


                }
            });
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the ad image view and lays it out, then loads the image with Glide by type. Only
     * JPEG, JPG, PNG and GIF ads are loaded; any other type leaves the root cleared and hidden.
     */
    private void loadBannerAd(AdItem adItem, AdItem nextAdItem) {

        final ImageView adImageView = new ImageView(context);
        // A fixed id is needed because the ConstraintSet connections in setViews address the image
        // by id.
        adImageView.setId(R.id.akipress_admob_image);
        // setViews runs before the image loads. Root is cleared, hidden and laid out even when the
        // type matches neither branch below or the load fails; setBannerAd shows it once the
        // image is ready.
        setViews(adItem, adImageView);
        if (adItem.getType() == AdItem.AdType.JPEG || adItem.getType() == AdItem.AdType.JPG || adItem.getType() == AdItem.AdType.PNG) {
            GlideApp.with(context)
                    .asDrawable()
                    .load(adItem.getPath())
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            adImageView.setImageDrawable(resource);
                            setBannerAd(adItem, adImageView, nextAdItem);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // A failed load is reported as a skip and replaced only when a
                            // follow-up ad exists; with none, the root stays hidden and no skip is
                            // sent.
                            if (nextAdItem != null) {
                                skipAd(null, adItem, nextAdItem, SkipFrom.LOAD_FAILED);
                            }
                        }
                    });
        } else if (adItem.getType() == AdItem.AdType.GIF) {
            GlideApp.with(context)
                    .asGif()
                    .load(adItem.getPath())
                    .into(new CustomTarget<GifDrawable>() {
                        @Override
                        public void onResourceReady(@NonNull GifDrawable resource, @Nullable Transition<? super GifDrawable> transition) {
                            // The GIF is started before it is attached so it animates once shown.
                            resource.start();
                            adImageView.setImageDrawable(resource);
                            setBannerAd(adItem, adImageView, nextAdItem);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            if (nextAdItem != null) {
                                skipAd(null, adItem, nextAdItem, SkipFrom.LOAD_FAILED);
                            }
                        }
                    });
        }
    }

    /**
     * Sizes the root and the image by target. Fullscreen targets use MATCH_CONSTRAINT heights,
     * with the root pinned to the top of targetRoot and the image pinned top and bottom inside it.
     * Other targets wrap their content, and the root's top constraint is cleared.
     */
    private void setViews(AdItem adItem, ImageView adImageView) {
        ConstraintLayout root = targetRoot.findViewById(R.id.akipress_admob);
        root.removeAllViews();
        root.setVisibility(View.GONE);
        int constraintValue;

        if (adItem.getTarget().equals(FULLSCREEN_TARGET) || adItem.getTarget().equals(FULLSCREEN_INNER_TARGET)) {
            constraintValue = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
        } else {
            constraintValue = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        }

        ConstraintLayout.LayoutParams layoutParams;
        layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, constraintValue);
        adImageView.setLayoutParams(layoutParams);
        adImageView.setAdjustViewBounds(true);
        adImageView.setClickable(true);
        adImageView.setFocusable(true);

        // A scale type of null or 0 keeps the ImageView's default scale type.
        if (adItem.getScaleType() != null && adItem.getScaleType() != 0) {
            adImageView.setScaleType(getFormattedScaleType(adItem.getScaleType()));
        }

        // Only 6- or 8-character values are used, prefixed with '#' for Color.parseColor, e.g.
        // "ff0000" becomes "#ff0000"; an 8-character value is read as alpha followed by RGB.
        if (adItem.getBgColor() != null && !adItem.getBgColor().matches("") && (adItem.getBgColor().length() == 6 || adItem.getBgColor().length() == 8)) {
            adImageView.setBackgroundColor(Color.parseColor("#" + adItem.getBgColor()));
        }

        root.addView(adImageView);

        // Two sets are used: one places the root inside targetRoot, the other places the image
        // inside the root. The root is cloned after addView, so the image is part of that set.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(targetRoot);
        constraintSet.constrainHeight(root.getId(), constraintValue);

        ConstraintSet cs1 = new ConstraintSet();
        cs1.clone(root);

        if (adItem.getTarget().equals(FULLSCREEN_TARGET) || adItem.getTarget().equals(FULLSCREEN_INNER_TARGET)) {
            constraintSet.connect(root.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            cs1.connect(adImageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
            cs1.connect(adImageView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        } else {
            constraintSet.clear(root.getId(), ConstraintSet.TOP);
        }
        constraintSet.applyTo(targetRoot);

        // The image spans the root's full width in every case; only its height differs by target.
        cs1.connect(adImageView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
        cs1.connect(adImageView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        cs1.constrainWidth(adImageView.getId(), ConstraintSet.MATCH_CONSTRAINT);
        cs1.constrainHeight(adImageView.getId(), constraintValue);

        cs1.applyTo(root);
    }

    /**
     * Runs only from Glide's onResourceReady, so the click handler, skip UI, display report and
     * stored show time happen only for ads whose image actually loaded.
     */
    private void setBannerAd(final AdItem adItem, ImageView adImageView, final AdItem nextAdItem) throws ArrayIndexOutOfBoundsException, NullPointerException {

        final ConstraintLayout root = targetRoot.findViewById(R.id.akipress_admob);
        // Root was hidden by setViews, so it is shown again for this ad.
        if (root.getVisibility() == View.GONE) {
            root.setVisibility(View.VISIBLE);
        }
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the ad's URL in an external activity. NEW_TASK lets this start from a
                // context that need not be an Activity; the ad is then skipped as ON_CLICK_AD,
                // which may load the follow-up.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.getUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                skipAd(root, adItem, nextAdItem, SkipFrom.ON_CLICK_AD);
            }
        });

        setSkipUI(adItem, root, nextAdItem);
        sendAdDisplayedInfo(adItem);
        // The show time is stored under the ad's own target, which is the next target when the
        // follow-up is the one shown.
        setSharedPrefKey(String.valueOf(adItem.getTarget()), R.string.pref_showed_ad_time, adItem.getShowedTime());
    }

    /**
     * Adds a close icon at the top right and, for fullscreen targets, a countdown label at the
     * bottom right that skips the ad when it ends. The icon size is 28 dp, or 18 dp with a 2 dp
     * margin instead of 15 dp when the banner size equals BOTTOM_INNER_TARGET, plus the dp10
     * padding.
     */
    private void setSkipUI(final AdItem adItem, final ConstraintLayout root, final AdItem nextAdItem) {

        ConstraintLayout.LayoutParams layoutParams;
        int margin;
        ImageView closeIcon = new ImageView(context);
        closeIcon.setClickable(true);
        closeIcon.setFocusable(true);
        closeIcon.setAdjustViewBounds(true);
        closeIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeIcon.setId(R.id.akipress_admob_close_icon);
        ImageViewCompat.setImageTintMode(closeIcon, PorterDuff.Mode.SRC_ATOP);
        ImageViewCompat.setImageTintList(closeIcon, ContextCompat.getColorStateList(context, R.color.transparent_accent));

        int closeIconSize = Constants.getPx(CLOSE_ICON_WIDTH_HEIGHT, context);
        if (adItem.getBannerSize() == BOTTOM_INNER_TARGET) {
            closeIconSize = Constants.getPx(CLOSE_ICON_WIDTH_HEIGHT_SMALL, context);
        }

        int paddings = context.getResources().getDimensionPixelOffset(R.dimen.dp10);
        closeIconSize += paddings;

        layoutParams = new ConstraintLayout.LayoutParams(closeIconSize, closeIconSize);
        margin = Constants.getPx(15, context);
        if (adItem.getBannerSize() == BOTTOM_INNER_TARGET) {
            margin = Constants.getPx(2, context);
        }
        // Padding is on the left and bottom only, so the glyph sits in the top-right corner of the
        // enlarged touch area.
        closeIcon.setPadding(paddings, 0, 0, paddings);
        closeIcon.setLayoutParams(layoutParams);
        root.addView(closeIcon);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(root);
        constraintSet.connect(closeIcon.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, margin);
        constraintSet.connect(closeIcon.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, margin);
        constraintSet.applyTo(root);

        // The icon image comes from the ad's own path; the tint set above is drawn over it with
        // SRC_ATOP.
        GlideApp.with(context)
                .load(adItem.getCloseIconPath())
                .into(closeIcon);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipAd(root, adItem, nextAdItem, SkipFrom.CLOSE_ICON);
            }
        });

        // The countdown is added only for fullscreen targets, so other banners stay until closed
        // or clicked.
        if (adItem.getTarget().equals(FULLSCREEN_TARGET) || adItem.getTarget().equals(FULLSCREEN_INNER_TARGET)) {

            final TextView timerView = new TextView(context);
            timerView.setId(R.id.akipress_admob_timer_view);
            timerView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlackTranslucent));
            timerView.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            timerView.setTextSize(0, context.getResources().getDimension(R.dimen.normal_text_size));
            int topBottomPadding = Constants.getPx(4, context);
            int rightLeftPadding = Constants.getPx(8, context);

            timerView.setPadding(rightLeftPadding, topBottomPadding, rightLeftPadding, topBottomPadding);

            layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            timerView.setLayoutParams(layoutParams);
            root.addView(timerView);

            constraintSet = new ConstraintSet();
            constraintSet.clone(root);
            constraintSet.connect(timerView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, Constants.getPx(15, context));
            constraintSet.connect(timerView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, Constants.getPx(15, context));
            constraintSet.applyTo(root);

            // A one-element array lets the anonymous timer decrement the count. The first tick
            // fires at start and shows 9, and each later tick shows one less.
            final int[] timer = {SKIP_TIMEOUT};
            countDownTimer = new CountDownTimer(timer[0] * 1000, 1000) {
                @Override
                public void onTick(long l) {
                    timerView.setText(String.valueOf(timer[0]));
                    timer[0]--;
                }

                @Override
                public void onFinish() {
                    skipAd(root, adItem, nextAdItem, SkipFrom.TIMER_END);
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Hides and empties the root, stops any countdown, reports the skip, then loads the follow-up
     * with no follow-up of its own, so a chain never goes past two ads. The root is null when
     * called after a failed load, because nothing was shown yet.
     */
    private void skipAd(@Nullable ConstraintLayout root, AdItem adItem, AdItem nextAdItem, int from) {
        if (root != null && root.getVisibility() == View.VISIBLE) {
            root.removeAllViews();
            root.setVisibility(View.GONE);
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        sendAdSkippedInfo(adItem, from);

        if (nextAdItem != null) {
            loadBannerAd(nextAdItem, null);
        }
    }

    /**
     * Posts the display report on a client built from the shared one. When the reply body is
     * exactly "1" and showedAdIds is known, those ids are stored under the ad's target for the
     * next fetch. Errors are printed and otherwise ignored.
     */
    private void sendAdDisplayedInfo(final AdItem adItem) {

        try {


            OkHttpClient client = AkiApp.getInstance().getClient();

            client = client.newBuilder()
                    .build();

            FormBody.Builder bodyBuilder = getAdInfoBody(adItem);

            Request request = new Request.Builder()
                    .url(Constants.formatApiUrl(AKIPRESS_SHOWED_AD_URL, context, 0))
                    .post(bodyBuilder.build())
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    try {
                        ResponseBody body = response.body();
                        final String responseString = body != null ? body.string() : null;

                        // matches("1") requires the whole body to equal "1"; any other text leaves
                        // the stored ids unchanged.
                        if (showedAdIds != null && responseString != null && responseString.matches("1")) {

                            setSharedPrefKey(String.valueOf(adItem.getTarget()), R.string.pref_showed_ad_ids, showedAdIds);

                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same fields as the display report plus skip_from; the reply is closed unread.
     */
    private void sendAdSkippedInfo(final AdItem adItem, @SkipFrom int from) {

        try {

            OkHttpClient client = AkiApp.getInstance().getClient();

            client = client.newBuilder()
                    .build();

            FormBody.Builder bodyBuilder = getAdInfoBody(adItem);

            bodyBuilder.add("skip_from", String.valueOf(from));

            Request request = new Request.Builder()
                    .url(Constants.formatApiUrl(AKIPRESS_SKIPPED_AD_URL, context, 0))
                    .post(bodyBuilder.build())
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    response.close();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common form for both reports: device token, ad id, target, banner id and size.
     */
    @NonNull
    private FormBody.Builder getAdInfoBody(AdItem adItem) {
        return new FormBody.Builder()
                .add("ate", AkiApp.getInstance().getDeviceToken())
                .add("ned", String.valueOf(AkiApp.getInstance().getDeviceTokenID()))
                .add("ad_id", String.valueOf(adItem.getId()))
                .add("target", String.valueOf(adItem.getTarget()))
                .add("banner_id", String.valueOf(adItem.getBannerId()))
                .add("size", String.valueOf(adItem.getBannerSize()))
                .add("md", "1005");
    }

    /**
     * Builds JSON like {"1":{"ad_ids":"0","showed_ad_time":":0"}} from stored history, using "0"
     * and ":0" when nothing is stored. A second key is added only when nextTarget is above
     * NO_TARGET; if it equals target, the same entry is simply written again.
     */
    private String getAdTargetParams() {
        JSONObject jsonObject = new JSONObject();

        try {
            String targetKey = String.valueOf(target);

            String showedAdIds = getAdPrefValue(targetKey, R.string.pref_showed_ad_ids, "0");
            String showedAdTime = getAdPrefValue(targetKey, R.string.pref_showed_ad_time, ":0");

            JSONObject jsonCurrentTarget = new JSONObject();
            jsonCurrentTarget.put("ad_ids", showedAdIds);
            jsonCurrentTarget.put("showed_ad_time", showedAdTime);

            jsonObject.put(targetKey, jsonCurrentTarget);

            if (nextTarget > NO_TARGET) {
                targetKey = String.valueOf(nextTarget);
                showedAdIds = getAdPrefValue(targetKey, R.string.pref_showed_ad_ids, "0");
                showedAdTime = getAdPrefValue(targetKey, R.string.pref_showed_ad_time, ":0");

                JSONObject jsonNextTarget = new JSONObject();
                jsonNextTarget.put("ad_ids", showedAdIds);
                jsonNextTarget.put("showed_ad_time", showedAdTime);

                jsonObject.put(targetKey, jsonNextTarget);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject.toString();
    }

    /**
     * Each preference holds one JSON object keyed by target string; a missing preference reads as
     * "{}". The default is returned when the key is absent or parsing fails.
     */
    private String getAdPrefValue(String key, int keyResId, String returnDefault) {
        String res = returnDefault;

        try {
            String keyInPref = context.getResources().getString(keyResId);
            JSONObject adObject = Constants.getJSONObj(sharedPref.getString(keyInPref, "{}"));
            if (adObject.has(key)) {
                res = adObject.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns null when the target key is missing, its object is empty, or it lacks "ad_id". The
     * first ad parsed sets showedAdIds when it is still null, so the current target's list wins
     * over the next target's. A missing "ad_ids" throws JSONException to the caller, whose catch
     * drops the whole reply.
     */
    private AdItem getAdItem(JSONObject jsonObject, int itemTarget) throws JSONException {
        AdItem adItem = null;

        if (jsonObject.has(String.valueOf(itemTarget))) {
            JSONObject adJsonObj = jsonObject.getJSONObject(String.valueOf(itemTarget));
            if (adJsonObj.length() > 0 && adJsonObj.has("ad_id")) {
                adItem = new AdItem(itemTarget, adJsonObj);
                if (showedAdIds == null) {
                    showedAdIds = adJsonObj.getString("ad_ids");
                }
            }
        }
        return adItem;
    }

    /**
     * Maps server codes 1 to 7 to scale types; any other code yields FIT_CENTER.
     */
    private ImageView.ScaleType getFormattedScaleType(Integer scaleType) {
        ImageView.ScaleType formattedScaleType = ImageView.ScaleType.FIT_CENTER;
        switch (scaleType) {
            case 1:
                formattedScaleType = ImageView.ScaleType.FIT_START;
                break;
            case 2:
                formattedScaleType = ImageView.ScaleType.FIT_END;
                break;
            case 3:
                formattedScaleType = ImageView.ScaleType.FIT_XY;
                break;
            case 4:
                formattedScaleType = ImageView.ScaleType.CENTER;
                break;
            case 5:
                formattedScaleType = ImageView.ScaleType.CENTER_CROP;
                break;
            case 6:
                formattedScaleType = ImageView.ScaleType.CENTER_INSIDE;
                break;
            case 7:
                formattedScaleType = ImageView.ScaleType.MATRIX;
                break;
        }
        return formattedScaleType;
    }

    /**
     * Read-modify-write of the JSON object under the given preference key, so other targets'
     * entries are kept; e.g. {"1":"a"} with key "5" and value "b" becomes {"1":"a","5":"b"}.
     * apply() writes asynchronously.
     */
    private void setSharedPrefKey(String adTargetKey, int adTargetKeyResId, String value) {

        SharedPreferences.Editor editor;
        JSONObject resultObject;
        try {
            String keyInPref = context.getString(adTargetKeyResId);
            resultObject = Constants.getJSONObj(sharedPref.getString(keyInPref, "{}"));
            resultObject.put(adTargetKey, value);

            editor = sharedPref.edit();
            editor.putString(keyInPref, resultObject.toString());
            editor.apply();

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

}
