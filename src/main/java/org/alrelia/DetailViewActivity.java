/*
 * Displays one news item whose data is handed over through AkiApp under the id extra, then fills
 * the title, an HTML body in a WebView, image thumbnails, videos, social embeds, an optional poll
 * and a comment list. When that item carries only short data, the full item is fetched with OkHttp
 * and rendered through setNewsItem and setNews. Pull-to-refresh and the reload menu item take the
 * same path. The loadMode value passed along tells first render (0), render after fetching a short
 * item (1), refresh (2) and a cancelled fetch (3). OkHttp callbacks run off the main thread, so
 * each result is posted to a main-looper Handler before any view is touched.
 */
package org.alrelia;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.akipressad.AdItem;
import org.alrelia.akipressad.AkipressAd;
import org.alrelia.ui.CommentRecyclerAdapter;
import org.alrelia.ui.GlideApp;
import org.alrelia.utils.AppInterface;
import org.alrelia.utils.Constants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the SwipeRefreshLayout listener, where a pull starts a refresh fetch, and as the
 * reply listener that setRetrievedComments hands to every CommentRecyclerAdapter it creates.
 */
public class DetailViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, AppInterface.OnCommentReplyClickListener {
    private ConstraintLayout cannotLoadComments;
    /**
     * postLoadingBlock is shown while a short item's full data is being fetched.
     * cannotPostLoadNews holds the retry control shown when that fetch fails or finds no usable
     * item.
     */
    private Group postLoadingBlock, cannotPostLoadNews;
    private SwipeRefreshLayout swipeLayout;
    private TextView newsTitle, newsDate, fullVersionLink;
    private WebView textWebView;
    private ProgressBar textProgressBar;
    private HorizontalScrollView hScrollView;
    private LinearLayout imagesBlock;
    private ConstraintLayout commentsBlock;
    /**
     * Kept from onCreateOptionsMenu so that setNewsItem can take the progress spinner off the
     * reload item once a refresh finishes.
     */
    private Menu mainMenu;
    /**
     * retrievingNewsItem blocks a second item fetch while one runs. commLoading blocks a second
     * comment page request. hideMenuItem hides share and reload until the full item is shown.
     * showAdInfoSend limits the ad show report to one per activity.
     */
    private boolean userSubscribed = false, retrievingNewsItem = false, hasComments = false, hideMenuItem = false,
            commLoading = false, isSpecial = false, showAdInfoSend;
    private CommentRecyclerAdapter commentRecyclerAdapter;
    /**
     * Current item data, read by the setters below and replaced as a whole by setNewsItem when a
     * fetch returns an item with id and title.
     */
    private Bundle newsBundle;
    /**
     * Taken from the bundle keys thumbs, images, hd, videos and embed. Any of them is null when
     * its key is missing, and the setters check for that before looping.
     */
    private ArrayList<String> newsThumbImages, newsSDImages, newsHDImages, newsVideos, newsEmbeds;
    private NestedScrollView mScrollView;
    private ConstraintLayout commentAddFixedBlock;
    private EditText commentAddField, commentAddFixedField;
    private ProgressBar commentAddLoading;
    private ImageButton commentAddFixedBtn;
    private InputMethodManager inpMethodM;
    private RecyclerView mCommRecyclerView;
    private ConstraintLayout commentsLoadingBlock;
    private AppInterface.OnCommentReplyClickListener mCommentReplyClickListener;
    /**
     * newsKey goes into the view-count request URL and defaults to an empty string. urlToNews is
     * the full-version link used by the link view and by sharing.
     */
    private String newsId, newsKey, newsTextStr, urlToNews, specialType;
    /**
     * Kept so that cleanFinish can cancel an item fetch still in flight, and so that the fetch
     * callback can check isCanceled and drop its result.
     */
    private Call mGetNewsCall;
    /**
     * commentStatus 0 and 3 leave comments open, 1 shows the closed-list notice and 2 disables the
     * list. votedID is the poll item currently marked as chosen, with 0 meaning none.
     * newsClosedStatus comes from the closed bundle key.
     */
    private int commentStatus, numberOfComments = 0, votedID = 0, newsClosedStatus = 0;
    private TextView commentNumView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_view);

        try {
            boolean noNews = true;
            int shortFlag = 0;

            initToolbar();

            if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("id")){
                Bundle bundle = getIntent().getExtras();
                // The item is fetched from AkiApp by id and its slot is then set to null, so the
                // data is used once. If nothing was stored, newsBundle is null and the get call on
                // the next step throws a NullPointerException, which the catch below turns into a
                // finish.
                newsBundle = AkiApp.getInstance().getDetailNewsItem(bundle.getString("id"));
                AkiApp.getInstance().setDetailNewsItem(bundle.getString("id"), null);

                // short_data true means only list-level fields were handed over. shortFlag 1 then
                // sends onCreate down the fetch branch instead of rendering at once.
                boolean shortData = (newsBundle.get("short_data") != null && newsBundle.getBoolean("short_data", false));
                shortFlag = shortData ? 1 : 0;
                noNews = false;

                // Special requires a real Boolean true under special. A string "true" or a missing
                // key leaves isSpecial false, and specialType falls back to an empty string.
                isSpecial = (newsBundle != null && newsBundle.get("special") != null && newsBundle.get("special") instanceof Boolean && newsBundle.getBoolean("special"));
                specialType = (newsBundle != null && newsBundle.getString("special_type") != null) ? newsBundle.getString("special_type") : "";

                // An ad item may travel in the intent extras. setAdItem also returns at once on
                // null, so a missing item adds nothing.
                if (bundle.getParcelable(AkipressAd.DETAIL_AD_ITEM) != null)
                    setAdItem(bundle.getParcelable(AkipressAd.DETAIL_AD_ITEM));
            }


            if (noNews || newsBundle == null) {
                cleanFinish(false);
                return;
            }
            // Subscribed only when the user is signed in and the stored value is exactly "1",
            // since matches tests the whole string.
            userSubscribed = AkiApp.getInstance().userAuthed() && AkiApp.getInstance().getUserSubscribed() != null && AkiApp.getInstance().getUserSubscribed().matches("1");

            newsId = newsBundle.getString("id");
            newsTitle = findViewById(R.id.detail_news_title);
            newsDate = findViewById(R.id.detail_news_date);

            String title = newsBundle.getString("title");
            newsTitle.setText(title);
            newsDate.setText(newsBundle.getString("date"));
            ((TextView) findViewById(R.id.project_name)).setText(newsBundle.getString("project"));

            swipeLayout = findViewById(R.id.swipe_layout);
            swipeLayout.setOnRefreshListener(this);

            hScrollView = findViewById(R.id.images_horizontal_scroll_view);
            fullVersionLink = findViewById(R.id.news_url);
            textProgressBar = findViewById(R.id.text_progress_bar);
            commentsBlock = findViewById(R.id.comments_block);
            postLoadingBlock = findViewById(R.id.post_loading_block);
            cannotPostLoadNews = findViewById(R.id.cannot_post_load_news);

            textWebView = findViewById(R.id.detail_news_text);

            // With full data the item is rendered straight away in mode 0. Otherwise the text
            // views are hidden, the loading block is shown and the share and reload items are
            // hidden until retrieveNewsItem(1) delivers the item.
            if (shortFlag == 0)
                setNews(0);
            else {
                textProgressBar.setVisibility(View.GONE);
                textWebView.setVisibility(View.GONE);
                postLoadingBlock.setVisibility(View.VISIBLE);
                hideMenuItem = true;
                invalidateOptionsMenu();

                ((ImageView) findViewById(R.id.retry_post_load)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Constants.isNetworkAvailable(DetailViewActivity.this)){
                            showHidePostLoadingBlocks(false);
                            retrieveNewsItem(1);
                        } else
                            showCannotPostLoadBlock();
                    }
                });

                if (Constants.isNetworkAvailable(DetailViewActivity.this))
                    retrieveNewsItem(1);
                else
                    showCannotPostLoadBlock();
            }


            // Records a view event under the item's title for every item that reaches this point,
            // whether it was rendered now or is still being fetched.
            AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en),  getString(R.string.view_en), title);

        } catch (NullPointerException | ExceptionInInitializerError | NumberFormatException | JSONException exc) {
            exc.printStackTrace();

            // An ExceptionInInitializerError from initToolbar keeps the screen open and only sets
            // a default toolbar title when an action bar exists. Every other caught exception,
            // including one from a missing bundle, finishes the activity without animation.
            if ((exc instanceof ExceptionInInitializerError) && getSupportActionBar() != null)
                getSupportActionBar().setTitle(R.string.toolbar_title);
            else
                cleanFinish(false);
        }

    }

    /**
     * Installs the layout toolbar as the action bar with an up arrow. A missing action bar throws
     * a NullPointerException, which onCreate treats as fatal.
     */
    private void initToolbar() throws ExceptionInInitializerError, NullPointerException{
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setAdItem(@Nullable final AdItem adItem){
        if (adItem == null)
            return;

        // The banner is inflated into the second ad zone and shown at once. Its image, click
        // handling and show report are only added when Glide delivers the resource.
        ConstraintLayout parentZone = findViewById(R.id.akipress_admob_zone2);
        ConstraintLayout adBlock = (ConstraintLayout) getLayoutInflater().inflate(R.layout.ad_banner_item, parentZone, false);
        final ImageView adBannerImage = adBlock.findViewById(R.id.banner_image);
        adBannerImage.setClickable(true);
        adBannerImage.setFocusable(true);
        adBannerImage.setDuplicateParentStateEnabled(false);

        // The click opens the ad URL in an external viewer only for open type 1 with a URL that is
        // neither empty nor exactly "#". The new-task flag is added to the intent.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adItem.getOpenType() == 1 && adItem.getUrl() != null && !adItem.getUrl().matches("") && !adItem.getUrl().matches("#")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.getUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        };

        // JPEG, JPG and PNG banners go through the static path and GIF through the animated path.
        // Any other type leaves the banner block empty but still visible.
        if (adItem.getType() == AdItem.AdType.JPEG || adItem.getType() == AdItem.AdType.JPG || adItem.getType() == AdItem.AdType.PNG) {

            // submit() loads without a view target, so the listener sets the drawable on the
            // banner itself. Returning false lets Glide finish its normal handling.
            GlideApp.with(this)
                    .load(adItem.getPath())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            adBannerImage.setImageDrawable(resource);
                            sendAdShowInfo(adItem);

                            adBannerImage.setOnClickListener(listener);

                            return false;
                        }
                    })
                    .submit();

        } else if (adItem.getType() == AdItem.AdType.GIF) {

            // The GIF target leaves setResource empty and does its work in onResourceReady, which
            // sets the drawable and starts the animation before reporting the show and adding the
            // click.
            GlideApp.with(this)
                    .asGif()
                    .load(adItem.getPath())
                    .into(new ImageViewTarget<GifDrawable>(adBannerImage) {
                        @Override
                        protected void setResource(@Nullable GifDrawable resource) {}

                        @Override
                        public void onResourceReady(@NonNull GifDrawable resource, @Nullable Transition<? super GifDrawable> transition) {
                            adBannerImage.setImageDrawable(resource);
                            resource.start();

                            sendAdShowInfo(adItem);

                            adBannerImage.setOnClickListener(listener);
                        }
                    });

        }

        parentZone.addView(adBlock);
        parentZone.setVisibility(View.VISIBLE);
    }

    /**
     * The flag is set before the AkipressAd is built. If construction throws, or a later ready
     * callback arrives, no second one is built for this activity.
     */
    private void sendAdShowInfo(AdItem adItem) {
        if (!showAdInfoSend) {
            try {
                showAdInfoSend = true;
                new AkipressAd(this, adItem.getId(), null, adItem.getShowedTime(), AkipressAd.FEED_TARGET, AkipressAd.NO_TARGET);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * loadMode 2, a refresh, skips the view lookups, the WebView setup and the ad request, because
     * an earlier render already did them. The order after that is text, images, videos, embeds and
     * poll, all reading the fields set just above.
     */
    private void setNews(int loadMode) throws NullPointerException, NumberFormatException, JSONException {

        if (loadMode != 2){
            commentNumView = findViewById(R.id.comment_number);

            // Mode 1 follows the short-data branch of onCreate, which hid the WebView. It is shown
            // again here so that setNewsText loads the body into it.
            if (loadMode == 1 && textWebView.getVisibility() == View.GONE)
                textWebView.setVisibility(View.VISIBLE);

            imagesBlock = findViewById(R.id.images_block);

            setupNewsTextWebView();
        }

        if (loadMode > 0)
            newsTitle.setText(newsBundle.getString("title"));


        // count_view must parse as an integer, or a NumberFormatException goes up to the caller.
        // For example "0" or a missing key keeps the counter hidden, while "12" shows it.
        if (Integer.valueOf(newsBundle.getString("count_view", "0")) > 0){
            TextView viewNumTv = findViewById(R.id.view_number);
            viewNumTv.setVisibility(View.VISIBLE);
            viewNumTv.setText(newsBundle.getString("count_view"));
        }



        // A non-numeric count_comm also throws here. The parsed count later decides whether
        // comments load and whether paging goes on.
        numberOfComments = Integer.parseInt(newsBundle.getString("count_comm", "0"));
        urlToNews = newsBundle.getString("url");

        newsThumbImages = newsBundle.getStringArrayList("thumbs");
        newsSDImages = newsBundle.getStringArrayList("images");
        newsHDImages = newsBundle.getStringArrayList("hd");
        newsVideos = newsBundle.getStringArrayList("videos");
        newsEmbeds = newsBundle.getStringArrayList("embed");

        setNewsText(loadMode);

        setNewsImages();

        setNewsVideos();

        setNewsEmbeds();

        setNewsSpecial(loadMode);

        // The ad request is made once per screen, on first render, and only when both the root
        // layout and the ad zone exist. It passes newsId along.
        if (loadMode != 2) {
            ConstraintLayout rootLayout = findViewById(R.id.root_constraint_layout);
            View adZone = findViewById(R.id.akipress_admob);

            if (rootLayout != null && adZone != null)
                AkiApp.getInstance().getAkipressAd(getApplicationContext(), rootLayout, AkipressAd.FULLSCREEN_INNER_TARGET, AkipressAd.BOTTOM_INNER_TARGET, newsId);
        }
    }

    /**
     * Chooses the body HTML and the paywall state, loads the body, then shows the link and the
     * comments. It also decides whether this view is reported to the server.
     */
    private void setNewsText(int loadMode) {
        if (loadMode != 0)
            newsDate.setText(newsBundle.getString("date"));

        newsTextStr = newsBundle.getString("desc");

        TextView closedShortText = findViewById(R.id.detail_news_closed_short);
        int needToSendView = 1;

        if (closedShortText.getVisibility() == View.VISIBLE)
            closedShortText.setVisibility(View.GONE);

        Group subscribeBlock = findViewById(R.id.subscribe_block);
        if (userSubscribed)
            subscribeBlock.setVisibility(View.GONE);


        if (textProgressBar.getVisibility() == View.VISIBLE)
            textProgressBar.setVisibility(View.GONE);


        // Traces: closed 1 with closed_short and no closed_text for a non-subscriber shows the
        // short text and the gradient and sends no view. closed 1 with closed_text replaces the
        // body, hides the subscribe block and sends the view. closed 2 with an empty desc shows
        // the archive notice instead of the WebView.
        if (newsBundle.get("closed") != null){
            newsClosedStatus = newsBundle.getInt("closed");

            if (newsClosedStatus > 0){
                // This shows the subscribe block for any closed value above zero, even after the
                // subscriber hide above. Only the closed_text branch hides it again.
                subscribeBlock.setVisibility(View.VISIBLE);

                View gradient = findViewById(R.id.closed_news_gradient);

                if (newsBundle.getString("closed_short") != null){
                    closedShortText.setText(newsBundle.getString("closed_short"));
                    closedShortText.setVisibility(View.VISIBLE);
                    needToSendView = 0;
                }

                if (newsBundle.getString("closed_text") != null) {
                    newsTextStr = newsBundle.getString("closed_text");
                    subscribeBlock.setVisibility(View.GONE);
                    needToSendView = 1;

                } else if (newsClosedStatus == 1 && !userSubscribed) {
                    gradient.setVisibility(View.VISIBLE);
                    needToSendView = 0;

                } else if (newsClosedStatus == 2 && newsTextStr.matches("")) {
                    findViewById(R.id.detail_news_archive_view).setVisibility(View.VISIBLE);
                    textWebView.setVisibility(View.GONE);
                    needToSendView = 0;
                }
            }

        }

        // The body is loaded with a null base URL. A handler then checks every 100 ms until the
        // WebView reports a content height above zero, so the link and comments appear under
        // rendered text. While the height stays 0 it keeps re-posting.
        if (textWebView.getVisibility() == View.VISIBLE){
            textWebView.loadDataWithBaseURL(null, newsTextStr, "text/html", "UTF-8", null);

            final Handler mHandler = new Handler();

            // Wait until the text has been rendered before showing the link and comments
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (textWebView.getContentHeight() > 0) {
                        setFullVersionLink();
                        setNewsComments(loadMode);
                        mHandler.removeCallbacks(this);

                    } else
                        mHandler.postDelayed(this, 100L);
                }
            }, 100L);

        } else {
            // With the WebView hidden there is nothing to wait for, so the link and comments are
            // set up at once.
            setFullVersionLink();
            setNewsComments(loadMode);
        }

        TextView subscribeBtn = findViewById(R.id.subscribe_btn);
        subscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subscribe button opens a fixed subscription address in an external viewer.
                Uri uri = Uri.parse("https://subscribe.news.example/?from=alrelia-android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        newsKey = (newsBundle.getString("news_key") != null) ? newsBundle.getString("news_key") : "";

        // A view is reported only when the paywall rules above allowed it and the mode is 0 or 1,
        // so a refresh does not count again.
        if (needToSendView != 0 && loadMode < 2)
            sendNewsView();
    }

    /**
     * Builds one tappable frame per thumbnail in the horizontal strip, or hides the strip when
     * there are none. A tap opens ImageViewActivity at that position.
     */
    private void setNewsImages() {
        if (newsThumbImages != null && newsThumbImages.size() != 0) {

            if (hScrollView.getVisibility() == View.GONE)
                hScrollView.setVisibility(View.VISIBLE);

            // Several thumbnails are drawn 185 by 140 units, each passed through Constants.getPx.
            // From API 18 each frame wraps its content, and below that it uses the fixed width.
            final int defLayoutHeight = 140;

            int defLayoutWidth = Constants.getPx(185, this);
            int layoutHeight = Constants.getPx(defLayoutHeight, this);

            int imageBlockWidth =  (Build.VERSION.SDK_INT >= 18)  ? ConstraintLayout.LayoutParams.WRAP_CONTENT : defLayoutWidth;

            // A single image takes the screen width, or half of it minus Constants.getPx(60) in
            // landscape. Its height is that width minus Constants.getPx(60) divided by 16/9. For
            // example, a width of 1080 with getPx(60) giving 180 yields (1080-180)/1.7778 = 506.
            if (newsThumbImages.size() == 1){
                imagesBlock.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                defLayoutWidth = displayMetrics.widthPixels;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    defLayoutWidth = defLayoutWidth / 2 - Constants.getPx(60, this);

                layoutHeight = (int) ((defLayoutWidth - Constants.getPx(60, this)) / 1.7777777777777778D);
                imageBlockWidth = defLayoutWidth;
            }

            // One RequestBuilder with fit-center and a placeholder is shared by every thumbnail.
            // It is built on the application context, not the activity.
            final RequestOptions requestOptions = new RequestOptions()
                    .fitCenter()
                    .placeholder(R.drawable.rectangle);

            final RequestBuilder<Bitmap> thumbRequest = Glide.with(getApplicationContext())
                    .asBitmap()
                    .apply(requestOptions)
                    .transition(BitmapTransitionOptions.withCrossFade());

            // One intent and one bundle are shared by every tap listener. Each tap overwrites
            // image_pos before starting the viewer.
            final Intent intent = new Intent(this, ImageViewActivity.class);
            final Bundle bundle = new Bundle();
            bundle.putStringArrayList("thumb_images", newsThumbImages);
            bundle.putStringArrayList("sd_images", newsSDImages);
            bundle.putStringArrayList("hd_images", newsHDImages);

            int index = 0;

            for (String thumb : newsThumbImages) {

                final int currImgPos = index;
                final RelativeLayout imageBlock = new RelativeLayout(this);
                RelativeLayout.LayoutParams imageBlockParams = new RelativeLayout.LayoutParams(imageBlockWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                imageBlockParams.addRule(RelativeLayout.CENTER_VERTICAL);
                imagesBlock.addView(imageBlock, imageBlockParams);

                final ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.news_thumb, imageBlock, false);
                // imageParams sizes the grey holder view placed over the thumbnail while it loads.
                // A single image gets 30-unit side margins, and several images get a 6-unit gap on
                // the right.
                final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(defLayoutWidth, layoutHeight);

                if (newsThumbImages.size() == 1) {
                    RelativeLayout.LayoutParams aImageParams = new RelativeLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, (Build.VERSION.SDK_INT < 18) ? layoutHeight : ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    aImageParams.setMargins(Constants.getPx(30, this), 0, Constants.getPx(30, this), 0);
                    imageView.setLayoutParams(aImageParams);
                    imageParams.setMargins(Constants.getPx(30, this), 0, Constants.getPx(30, this), 0);
                } else
                    imageParams.setMargins(0, 0, Constants.getPx(6, this), 0);

                imageBlock.addView(imageView);

                // The grey holder covers the frame until the bitmap arrives and is removed in
                // onResourceReady. A load that never succeeds leaves it in place.
                final View holderView = new View(this);
                holderView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGrey));
                imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageBlock.addView(holderView, imageParams);

                thumbRequest.load(thumb)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                imageBlock.removeView(holderView);
                                imageView.setImageBitmap(resource);

                                // Only portrait or square bitmaps resize the frame. Below API 18
                                // with several images, the width is 140 divided by the integer
                                // ratio height/width. For example 800x400 gives 140/2 = 70, while
                                // 600x400 gives 140/1 = 140.
                                if (resource.getHeight() >= resource.getWidth()){
                                    if (newsThumbImages.size() > 1 && Build.VERSION.SDK_INT < 18){
                                        int width = defLayoutHeight / (resource.getHeight() / resource.getWidth());
                                        imageBlock.getLayoutParams().width = Constants.getPx(width, DetailViewActivity.this);
                                        imageBlock.getLayoutParams().height = Constants.getPx(defLayoutHeight, DetailViewActivity.this);
                                        imageBlock.requestLayout();
                                    } else if (newsThumbImages.size() == 1){
                                        // A lone portrait image gets a fixed frame height of 200
                                        // units, in place of the wrap-content height set earlier.
                                        imageBlock.getLayoutParams().height = Constants.getPx(200, DetailViewActivity.this);
                                        imageBlock.requestLayout();
                                    }
                                }
                            }

                            // Nothing is cleared here, so the ImageView keeps the bitmap set in
                            // onResourceReady.
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bundle.putInt("image_pos", currImgPos);
                        intent.putExtras(bundle);
                        DetailViewActivity.this.startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    }
                });

                index++;
            }
        } else
            hScrollView.setVisibility(View.GONE);
    }

    /**
     * Each entry is a JSON string. An entry is shown only when it has duration, all thumbnail
     * sizes and path, though only thumb144p and path are used. The catch sits outside the loop, so
     * one malformed entry stops the rest.
     */
    private void setNewsVideos() {
        try {
            if (newsVideos != null && newsVideos.size() > 0){
                LinearLayout videoBlock = findViewById(R.id.video_block);

                for (String item : newsVideos) {
                    JSONObject video = new JSONObject(item);

                    if (video.has("duration") && video.has("maxresthumb") && video.has("thumb144p") && video.has("thumb240p") && video.has("thumb360p") && video.has("path")) {
                        RelativeLayout videoRelLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.news_video, videoBlock, false);
                        videoBlock.addView(videoRelLayout);

                        final ImageView videoThumbView = videoRelLayout.findViewById(R.id.news_video_poster);
                        String thumbnailUrl = video.getString("thumb144p");

                        GlideApp.with(getApplicationContext())
                                .load(thumbnailUrl)
                                .placeholder(R.drawable.rectangle)
                                .into(videoThumbView);

                        // The path is captured for the tap, which opens VideoViewActivity with it
                        // as video_url.
                        final String videoPath = video.getString("path");

                        videoRelLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getApplicationContext(), VideoViewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("video_url", videoPath);
                                intent.putExtras(bundle);
                                DetailViewActivity.this.startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            }
                        });
                    }
                }
            }
        } catch (JSONException | NumberFormatException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Adds one tappable card per supported embed. The card opens the service's app or the link,
     * and one exception ends processing of all remaining embeds.
     */
    private void setNewsEmbeds() {
        try {
            if (newsEmbeds != null && newsEmbeds.size() > 0){
                LinearLayout embedBlock = findViewById(R.id.embed_block);

                double embedHeightD =  0;
                int embedWidth = 0;

                try {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // Landscape cards are half the screen width plus Constants.getPx(80), at 16:9.
                    // For example, 1920 wide with getPx(80) giving 240 makes 1200 by 675. A
                    // failure to read the metrics skips every embed.
                    embedWidth = (displayMetrics.widthPixels / 2) + Constants.getPx(80, this);

                    embedHeightD =  embedWidth / 1.7777777777777778D;

                } catch (Exception ex){
                    ex.printStackTrace();
                    return;
                }


                for (String item : newsEmbeds) {
                    JSONObject embed = new JSONObject(item);

                    if (embed.has("source")) {

                        boolean embedSet = false;

                        String network = embed.getString("source"), url = null, thumbUrl = "", embId = "";

                        // url is preferred over watch. An embed with neither keeps url null and is
                        // skipped below, whatever its source.
                        if (embed.has("url"))
                            url = embed.getString("url");
                        else if (embed.has("watch"))
                            url = embed.getString("watch");

                        if (embed.has("id"))
                            embId = embed.getString("id");

                        int playIconId = 0;

                        // source must equal a name exactly. YouTube needs default and mq and uses
                        // mq as its thumbnail, and Instagram needs media_id and thumbnail_url.
                        // Facebook and Twitter get no thumbnail, only their icon.
                        if (network.matches("youtube") && embed.has("default") && embed.has("mq")) {
                            embedSet = true;
                            thumbUrl = embed.getString("mq");
                            playIconId = R.id.youtube_play_ic;

                        } else if (network.matches("instagram") && embed.has("media_id") && embed.has("thumbnail_url")) {
                            embedSet = true;
                            thumbUrl = embed.getString("thumbnail_url");
                            playIconId = R.id.instagram_ic;

                        } else if (network.matches("facebook")) {
                            embedSet = true;
                            playIconId = R.id.facebook_ic;

                        } else if (network.matches("twitter")) {
                            embedSet = true;
                            playIconId = R.id.twitter_ic;
                        }

                        if (embedSet && url != null) {
                            RelativeLayout embedRelLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.news_embed, embedBlock, false);
                            embedBlock.addView(embedRelLayout);

                            final ImageView imageView = embedRelLayout.findViewById(R.id.news_video_poster);

                            // Landscape uses the computed size. Portrait starts at 200 units high
                            // and switches to wrap-content after the thumbnail loads on API 18 and
                            // above, except for Facebook cards.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                embedRelLayout.getLayoutParams().width = embedWidth;
                                embedRelLayout.getLayoutParams().height = (int) embedHeightD;
                            }
                            else
                                embedRelLayout.getLayoutParams().height = Constants.getPx(200, this);

                            embedRelLayout.requestLayout();

                            // An empty thumbUrl, as for Facebook and Twitter, skips the image
                            // load, and the card keeps its layout background.
                            if (!thumbUrl.matches("")) {

                                final int iconViewId = playIconId;

                                        GlideApp.with(getApplicationContext())
                                        .load(thumbUrl)
                                        .placeholder(R.drawable.rectangle)
                                        .into(new DrawableImageViewTarget(imageView) {
                                            @Override
                                            public void onResourceReady(@NonNull Drawable resource, @Nullable final Transition<? super Drawable> transition) {
                                                super.onResourceReady(resource, transition);

                                                if (iconViewId != R.id.facebook_ic){
                                                    if (Build.VERSION.SDK_INT >= 18 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                                        embedRelLayout.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                                                        embedRelLayout.requestLayout();
                                                    }
                                                }
                                            }
                                        });

                            }

                            // The matching icon is shown if the card layout has it. Facebook cards
                            // also get a black image and a black background in place of a
                            // thumbnail.
                            if (playIconId > 0 && embedRelLayout.findViewById(playIconId) != null) {
                                embedRelLayout.findViewById(playIconId).setVisibility(View.VISIBLE);

                                if (playIconId == R.id.facebook_ic){
                                    imageView.setImageResource(R.drawable.black_rect);
                                    embedRelLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
                                }
                            }


                            final int iconViewId = playIconId;
                            final String embedUrl = url;
                            final String embedId = embId;
                            embedRelLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = null;

                                    // YouTube first tries the app scheme with the embed id.
                                    // Instagram and Twitter go through
                                    // Constants.getSocialNetIntent with the app's package name,
                                    // and Facebook through getFacebookIntent.
                                    if (iconViewId == R.id.youtube_play_ic) {
                                        intent = getYoutubeVideoIntent(embedId, embedUrl, 1);

                                    } else if (iconViewId == R.id.instagram_ic) {
                                        intent = Constants.getSocialNetIntent(DetailViewActivity.this, "com.instagram.android", embedUrl);

                                    } else if (iconViewId == R.id.facebook_ic) {
                                        intent = getFacebookIntent(DetailViewActivity.this, embedUrl);

                                    } else if (iconViewId == R.id.twitter_ic) {
                                        intent = Constants.getSocialNetIntent(DetailViewActivity.this, "com.twitter.android", embedUrl);
                                    }

                                    if (intent != null) {
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            // Only YouTube has a fallback. When no app handles the
                                            // scheme, the web link is opened instead, and other
                                            // services just log the error. The transition
                                            // animation runs either way.
                                            if (iconViewId == R.id.youtube_play_ic) {
                                                intent = getYoutubeVideoIntent(embedId, embedUrl, 2);
                                                startActivity(intent);
                                            }
                                            e.printStackTrace();
                                        }
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Both intents are built. tryId 1 returns the vnd.youtube scheme with the id, and any other
     * value returns a plain view of the url.
     */
    private Intent getYoutubeVideoIntent(String embedId, String url, int tryId) {
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + embedId));
        Intent videoFallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        return tryId == 1 ? videoIntent : videoFallbackIntent;
    }

    /**
     * When the Facebook app is installed and enabled, the URL is wrapped in the app's facewebmodal
     * scheme. A missing package keeps the plain web URI.
     */
    private Intent getFacebookIntent(Context context, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Shows the full-version URL as text. A tap goes through openLink, the same path as links
     * inside the body.
     */
    private void setFullVersionLink() {
        if (fullVersionLink.getVisibility() == View.GONE)
            fullVersionLink.setVisibility(View.VISIBLE);

        fullVersionLink.setText(urlToNews);
        fullVersionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(urlToNews);
            }
        });
    }

    /**
     * Sets up the comment area from comment_status, the closed state and subscription. It also
     * installs the add-comment controls, and the first comment page loads only for a non-refresh
     * render.
     */
    private void setNewsComments(int loadMode) {
        commentStatus = (newsBundle.getString("comment_status") != null) ? Integer.valueOf(newsBundle.getString("comment_status")) : 0;

        TextView subscribe = findViewById(R.id.only_for_subscribers);

        // The comment block appears when the item is not closed and comments are open (status 0 or
        // 3), or whenever the user is subscribed.
        if ((newsClosedStatus == 0 && (commentStatus == 0 || commentStatus == 3)) || userSubscribed){
            String subscribeStr = getString(R.string.only_for_subscribers);
            subscribe.setText((Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(subscribeStr, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(subscribeStr));
            subscribe.setMovementMethod(LinkMovementMethod.getInstance());

            commentsBlock.setVisibility(View.VISIBLE);
        }

        // The controls are wired only for subscribers, or when there are comments and the item is
        // not closed. Otherwise the fields used by the comment methods stay unset.
        if (userSubscribed || (numberOfComments != 0 && newsClosedStatus <= 0)) {

            if (userSubscribed)
                subscribe.setVisibility(View.GONE);

            inpMethodM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            mScrollView = findViewById(R.id.nested_scroll_view);

            commentAddFixedBlock = findViewById(R.id.comment_add_fixed_block);

            mCommRecyclerView = findViewById(R.id.comments_list);
            mCommRecyclerView.setNestedScrollingEnabled(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mCommRecyclerView.setHasFixedSize(true);
            mCommRecyclerView.setLayoutManager(layoutManager);

            commentsLoadingBlock = findViewById(R.id.comments_loading_block);
            cannotLoadComments = findViewById(R.id.cannot_load_comments_block);

            commentAddField = findViewById(R.id.comment_add_field);

            TextView commentsTitle = findViewById(R.id.comments_title);
            Group addCommentBlock = findViewById(R.id.comment_add_block);

            commentAddFixedField = findViewById(R.id.comment_add_fixed_field);

            // mod_status defaults to 1. Values 2 and 4 show the premoderation notice, but only
            // when comment_status is not 1 or 2.
            int modStatus = (newsBundle.getString("mod_status") != null) ? Integer.valueOf(newsBundle.getString("mod_status")) : 1;

            boolean commentsVisible = true;

            if (commentStatus == 0 || commentStatus == 3) {
                commentsTitle.setVisibility(View.VISIBLE);

                if (userSubscribed)
                    addCommentBlock.setVisibility(View.VISIBLE);
            }

            if (commentStatus > 0 && commentStatus < 3) {
                subscribe.setVisibility(View.GONE);

                if (commentStatus == 1) {
                    View closedTitle = findViewById(R.id.comment_list_closed);
                    closedTitle.setVisibility(View.VISIBLE);

                } else if (commentStatus == 2) {
                    View disabledTitle = findViewById(R.id.comments_disabled);
                    disabledTitle.setVisibility(View.VISIBLE);
                    mCommRecyclerView.setVisibility(View.GONE);

                    commentsVisible = false;
                }

            } else if (modStatus == 2 || modStatus == 4)
                findViewById(R.id.premoderation).setVisibility(View.VISIBLE);

            // Comments load only if the list was not disabled, the count is above zero and this is
            // not a refresh. A refresh keeps the list already shown.
            if (commentsVisible && numberOfComments > 0 && loadMode != 2) {
                commentsTitle.setVisibility(View.VISIBLE);
                commentsBlock.setVisibility(View.VISIBLE);

                loadAkiComments();
            }

            // Focus on the inline field hands input to the fixed block at the bottom and stops
            // nested scrolling. A signed-out user is sent to AuthActivity instead, and the focus
            // is dropped.
            commentAddField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (AkiApp.getInstance().userAuthed()){
                        if (hasFocus){
                            mScrollView.setNestedScrollingEnabled(false);

                            if (commentAddFixedBlock.getVisibility() == View.GONE) {
                                commentAddFixedBlock.setVisibility(View.VISIBLE);

                                if (commentAddFixedField.requestFocus()) {
                                    commentAddField.clearFocus();
                                    inpMethodM.showSoftInput(commentAddFixedField, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    } else {
                        if (hasFocus){
                            commentAddField.clearFocus();
                            inpMethodM.hideSoftInputFromWindow(commentAddField.getWindowToken(), 0);
                            commentAddFixedBlock.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_authorised_to_add_a_comment), Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                    }
                }
            });

            // Tapping the shadow closes the fixed block and clears any reply target. It is ignored
            // while a comment is being sent.
            findViewById(R.id.comment_add_shadow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentAddLoading.getVisibility() == View.VISIBLE)
                        return;

                    mScrollView.setNestedScrollingEnabled(true);
                    commentAddFixedBlock.setVisibility(View.GONE);
                    commentAddFixedField.clearFocus();
                    commentAddField.clearFocus();
                    inpMethodM.hideSoftInputFromWindow(commentAddFixedField.getWindowToken(), 0);

                    hideReplyBlock();
                }
            });

            // The listeners above read these two views when they fire, which is after these
            // assignments.
            commentAddLoading = findViewById(R.id.comment_add_loading);
            commentAddFixedBtn = findViewById(R.id.comment_add_fixed_btn);

            commentAddFixedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (commentAddLoading.getVisibility() == View.VISIBLE)
                        return;

                    String commentTextStr =  commentAddFixedField.getText().toString();

                    // matches("") is a whole-string test, so only an exactly empty text is
                    // dropped. Whitespace-only text is still sent.
                    if (!commentTextStr.matches("")) {
                        if (Constants.isNetworkAvailable(DetailViewActivity.this))
                            sendCommentToServer(commentTextStr);
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.internet_unavailable), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cannotLoadComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAkiComments();
                }
            });

            try {
                // setRetrievedComments gives this listener to each new adapter, so reply taps come
                // back to onCommentReplyClick.
                mCommentReplyClickListener = this;
            } catch (ClassCastException exc) {
                throw new ClassCastException(this.toString() + " must implement OnListItemClickListener");
            }
        }
    }

    private void setNewsSpecial(int loadMode) throws NullPointerException, JSONException, NumberFormatException, UnknownFormatConversionException {
        // Runs only for special items of type exactly poll. For every other item it returns before
        // touching the layout.
        if (!isSpecial || (specialType == null || !specialType.matches("poll")))
            return;

        // An icon value of exactly check gives checkboxes. Anything else, including a missing key,
        // gives radio buttons.
        int pollIconRes = (newsBundle.getString("icon") != null && newsBundle.getString("icon").matches("check")) ? R.drawable.checkbox_blank : R.drawable.radiobox_blank;

        // AkiApp keeps the id of the poll last voted on and the item chosen there. alreadyVoted
        // below holds only when that poll id is this news id.
        int pollID = AkiApp.getInstance().getPollID();
        int newsIntID = Integer.valueOf(newsId);

        this.votedID = AkiApp.getInstance().getVoteID();

        ArrayList<String> specialParams = (newsBundle.get("special_params") != null) ? newsBundle.getStringArrayList("special_params") : null;

        final String pollInfoMsg = (newsBundle.getString("info_msg") != null) ? newsBundle.getString("info_msg") : "",
                pollInfoUrl = (newsBundle.getString("info_url") != null) ? newsBundle.getString("info_url") : "";

        if (specialParams != null && specialParams.size() > 0) {
            LinearLayout pollBlock;
            ConstraintLayout mainChildLayout = findViewById(R.id.nested_scroll_view_child);

            // A refresh reuses the existing poll block, whose rows toDefaultState removed.
            // Otherwise a new block is inserted just before the image strip.
            if (loadMode == 2 && findViewById(R.id.poll_block) != null)
                pollBlock = findViewById(R.id.poll_block);
            else {
                pollBlock = (LinearLayout) getLayoutInflater().inflate(R.layout.poll, mainChildLayout, false);
                mainChildLayout.addView(pollBlock, mainChildLayout.indexOfChild(hScrollView));
            }

            int poll_displayWidth = 0;

            int[] dimensions = Constants.getScreenDim(this);
            if (dimensions.length == 2 && dimensions[0] > 0 && dimensions[1] > 0)
                poll_displayWidth = dimensions[0];

            // font_size above 10 is used as given, and anything else gives 16 sp. hide_result
            // hides percentages until this user has voted on this poll.
            int poll_textSize = (newsBundle.get("font_size") != null && newsBundle.getInt("font_size") > 10) ? newsBundle.getInt("font_size") : 16;

            boolean poll_hideResult = newsBundle.get("hide_result") != null && newsBundle.getBoolean("hide_result");

            boolean alreadyVoted = false;

            if (pollID > 0 && pollID == newsIntID)
                alreadyVoted = true;

            int index = 1;

            for (String item : specialParams) {
                JSONObject param = new JSONObject(item);

                if (param.has("item_id") && param.has("title")) {
                    final int voteID = param.getInt("item_id");

                    // Each row's view id is the server item_id, which lets changePollItemState
                    // find the row. The tag holds its 1-based position among accepted items.
                    RelativeLayout pollLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.poll_group, pollBlock, false);
                    pollLayout.setId(voteID);
                    pollLayout.setTag(index);

                    TextView pollTitle = pollLayout.findViewById(R.id.poll_title);
                    pollTitle.setText(param.getString("title"));
                    pollTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, poll_textSize);
                    pollBlock.addView(pollLayout);

                    TextView pollPercent = pollLayout.findViewById(R.id.poll_percent);

                    // Percentages need valid screen dimensions and a percent key. The bar width is
                    // ceil(percent/100 × screen width), so 37.5 on a 1080 screen gives 405. An
                    // integer num adds a count, as in "37.5% (12)".
                    if (dimensions.length == 2 && dimensions[0] > 0 && dimensions[1] > 0 && param.has("percent") && (!poll_hideResult || alreadyVoted)) {
                        View pollPercentBg = pollLayout.findViewById(R.id.poll_percent_bg);
                        double percent = param.getDouble("percent");
                        int percentWidth = (int) Math.ceil((percent / 100F) * poll_displayWidth);
                        pollPercentBg.getLayoutParams().width = percentWidth;
                        pollPercentBg.requestLayout();

                        pollPercent.setText(percent + "%" + ((param.has("num") && param.get("num") instanceof Integer) ? String.format(Locale.getDefault(), " (%1$d)", param.getInt("num")) : ""));
                        pollPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, poll_textSize);

                    } else
                        pollPercent.setVisibility(View.GONE);

                    // Only the checkbox style replaces the icon. Radio rows keep the icon they
                    // were inflated with.
                    if (pollIconRes != R.drawable.radiobox_blank) {
                        ImageView pollIcon = pollLayout.findViewById(R.id.poll_icon);
                        pollIcon.setImageResource(pollIconRes);
                    }

                    // When this user already voted here, the stored choice is marked again on
                    // every render, including refreshes.
                    if (alreadyVoted && this.votedID == voteID)
                        changePollItemState(voteID, pollIconRes, true);


                    pollLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A new vote opens the confirm dialog. If the user has not voted
                                // on this poll, the reason is shown instead: a toast, the sign-in
                                // screen, or the info panel. The info panel is added once and
                                // shown again if hidden. A user who has already voted on this poll
                                // gets no response. The vote state is read on each tap, so a vote
                                // just sent on this screen counts.
                                if ((votedID == 0 || AkiApp.getInstance().getPollID() != newsIntID) && AkiApp.getInstance().canUserVote() && AkiApp.getInstance().userAuthed()) {
                                    showPollDialog(voteID, pollTitle.getText().toString(), pollIconRes != R.drawable.radiobox_blank ? R.drawable.checkbox_marked : R.drawable.radiobox_marked);

                                } else if (votedID == 0 || AkiApp.getInstance().getPollID() != newsIntID) {
                                    if (!AkiApp.getInstance().canUserVote())
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_poll), Toast.LENGTH_SHORT).show();

                                    else if (!AkiApp.getInstance().userAuthed()) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_authorised_to_poll), Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                                    } else if (pollInfoMsg != null && !pollInfoMsg.matches("") && pollBlock.findViewById(R.id.poll_info) == null) {
                                        LinearLayout pollInfoLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.poll_info, pollBlock, false);
                                        ((TextView) pollInfoLayout.findViewById(R.id.info_msg)).setText(pollInfoMsg);

                                        if (pollInfoUrl != null && !pollInfoUrl.matches(""))
                                            pollInfoLayout.findViewById(R.id.info_link).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pollInfoUrl));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            });

                                        pollBlock.addView(pollInfoLayout);

                                    } else if (pollBlock.findViewById(R.id.poll_info) != null && pollBlock.findViewById(R.id.poll_info).getVisibility() == View.GONE)
                                        pollBlock.findViewById(R.id.poll_info).setVisibility(View.VISIBLE);
                                }
                            } catch (NullPointerException exc) {
                                exc.printStackTrace();
                            }
                        }
                    });

                    index++;
                }
            }

            // A positive total_votes adds a totals row at the top of the block. A non-numeric
            // value throws NumberFormatException to the caller.
            int pollTotalVotes = (newsBundle.getString("total_votes") != null)
                    ? Integer.valueOf(newsBundle.getString("total_votes"))
                    : 0;

            if (pollTotalVotes > 0) {
                LinearLayout totalsResultLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.poll_total, pollBlock, false);
                TextView totalNum = totalsResultLayout.findViewById(R.id.total_votes_num);
                totalNum.setText(String.valueOf(pollTotalVotes));
                pollBlock.addView(totalsResultLayout, 0);
            }
        }
    }

    /**
     * Marks or unmarks one poll row. The icon set follows pollIconRes: either radio id gives radio
     * icons, and anything else gives checkboxes. A missing row or block is only logged.
     */
    private void changePollItemState(int itemId, int pollIconRes, boolean checked) {
        try {
            LinearLayout pollBlock = findViewById(R.id.poll_block);
            // Looking up by itemId works because setNewsSpecial gave each row its item_id as its
            // view id. An id with no row yields null, and the exception is caught.
            RelativeLayout pollLayout = pollBlock.findViewById(itemId);
            TextView pollTitle = pollLayout.findViewById(R.id.poll_title);

            int radioIcon = (checked) ? R.drawable.radiobox_marked : R.drawable.radiobox_blank;
            int checkboxIcon = (checked) ? R.drawable.checkbox_marked : R.drawable.checkbox_blank;

            pollTitle.setTextColor(ContextCompat.getColor(this, ((checked) ? R.color.colorPrimary : R.color.radio_text_color)));

            ImageView pollIcon = pollLayout.findViewById(R.id.poll_icon);
            pollIcon.setImageResource((pollIconRes == R.drawable.radiobox_blank || pollIconRes == R.drawable.radiobox_marked) ? radioIcon : checkboxIcon);

        } catch (NullPointerException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Asks to confirm one choice in a non-cancellable dialog. The row in the list is marked
     * straight away, and only Vote or Cancel closes the dialog.
     */
    private void showPollDialog(final int voteId, String title, final int pollIconRes) throws NullPointerException {

        // Any info panel left from an earlier tap is hidden while the dialog is up.
        if (findViewById(R.id.poll_info) != null)
            findViewById(R.id.poll_info).setVisibility(View.GONE);


        LinearLayout pollDialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.poll_dialog, null, false);

        RelativeLayout pollLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.poll_group, pollDialogLayout, false);
        ((TextView) pollLayout.findViewById(R.id.poll_title)).setText(title);
        ((TextView) pollLayout.findViewById(R.id.poll_title)).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

        ((ImageView) pollLayout.findViewById(R.id.poll_icon)).setImageResource(pollIconRes);
        pollLayout.findViewById(R.id.poll_percent_bg).setVisibility(View.GONE);
        pollLayout.findViewById(R.id.poll_percent).setVisibility(View.GONE);
        pollLayout.setPadding(Constants.getPx(20, this), 0, Constants.getPx(20, this), 0);

        // The dialog shows a copy of the row at child index 1, marked and without its percentage,
        // above the layout's own buttons.
        pollDialogLayout.addView(pollLayout, 1);

        changePollItemState(voteId, pollIconRes, true);


        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(pollDialogLayout)
                .create();

        dialog.show();


        pollDialogLayout.findViewById(R.id.poll_vote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // votedID is set before sending because sendVote posts it as voted_id.
                votedID = voteId;

                try{
                    sendVote(pollIconRes, dialog);

                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        });

        pollDialogLayout.findViewById(R.id.poll_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel unmarks the row and resets votedID to 0, which lets a later tap open the
                // dialog again.
                changePollItemState(voteId, pollIconRes, false);
                dialog.dismiss();
                votedID = 0;
            }
        });
    }

    /**
     * Swaps the dialog buttons for a progress view and posts the vote. The reply is handled on the
     * main thread, where the marked row, the stored vote and the message are updated.
     */
    private void sendVote(final int pollIconRes, final AlertDialog dialog) throws IOException {

        try {

            final LinearLayout actionButtons = dialog.findViewById(R.id.poll_action_buttons);
            final RelativeLayout progressBar = dialog.findViewById(R.id.progress_bar_block);
            actionButtons.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);


            final String voteUrl = Constants.formatApiUrl("https://news.example/app.php?v=%1$s&p=46&aki_vote", this, 0);

            OkHttpClient httpClient = AkiApp.getInstance().getClient();

            String deviceId = AkiApp.getInstance().getDevIDHash();
            String instanceId = AkiApp.getInstance().getInstanceId();

            // The form carries the poll id, the chosen item and AkiApp's device hash, instance id
            // and device token fields. Sign-in fields are added when the user is signed in, and
            // getDeviceInfo adds more before building.
            FormBody.Builder reqBuilder = new FormBody.Builder()
                    .add("poll_id", String.valueOf(newsId))
                    .add("voted_id", String.valueOf(votedID))
                    .add("did", deviceId)
                    .add("iid", (instanceId == null) ? "" : instanceId)
                    .add("ate", AkiApp.getInstance().getDeviceToken())
                    .add("ned", String.valueOf(AkiApp.getInstance().getDeviceTokenID()))
                    .add("vote_md", "1009");

            if (AkiApp.getInstance().userAuthed()) {
                String userLogin = AkiApp.getInstance().getUserLogin();
                String token = AkiApp.getInstance().getUserToken();

                reqBuilder.add("ln", userLogin)
                        .add("te", token)
                        .add("md", "1005");
            }


            RequestBody body = AkiApp.getInstance().getDeviceInfo(reqBuilder).build();

            Request request = new Request.Builder()
                    .url(voteUrl)
                    .post(body)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showPollResultMsg(dialog, getString(R.string.cannot_send_vote), false, pollIconRes);
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    // A non-2xx status goes through the same failure path, which shows the
                    // cannot-send message and unmarks the row.
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("Unexpected error: " + response));
                        return;
                    }

                    // The body is read here, off the main thread. A failed read is a failed vote.
                    final ResponseBody result = response.body();
                    final String resultStr;
                    try {
                        resultStr = (result != null) ? result.string() : null;
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            boolean voteSent = false;
                            String voteResultMsg = getString(R.string.cannot_send_vote);

                            try {
                                if (result != null) {
                                    if (resultStr != null) {
                                        JSONObject voteResult = Constants.getJSONObj(resultStr);

                                        // A Boolean success of true counts as sent. A non-empty
                                        // msg replaces the default message.
                                        if (voteResult.has("success")) {
                                            if ((voteResult.get("success") instanceof Boolean) && voteResult.getBoolean("success"))
                                                voteSent = true;

                                            if (voteResult.has("msg") && !voteResult.getString("msg").matches(""))
                                                voteResultMsg = voteResult.getString("msg");

                                            // err is read as a count defaulting to 1. With a
                                            // positive vote_id and that count above zero, the mark
                                            // moves from the local choice to the server's. For
                                            // example, votedID 5 with vote_id 7 unmarks 5 and
                                            // marks 7.
                                            int numVotes = voteResult.has("err") ? voteResult.getInt("err") : 1;

                                            if (voteResult.has("vote_id") && voteResult.getInt("vote_id") > 0 && numVotes > 0){
                                                changePollItemState(votedID, pollIconRes, false);
                                                votedID = voteResult.getInt("vote_id");
                                                changePollItemState(votedID, pollIconRes, true);
                                                voteSent = true;
                                            }

                                            // After a sent vote, AkiApp stops the user voting
                                            // again and remembers this poll and item. These are
                                            // the values setNewsSpecial and the row taps read.
                                            if (voteSent) {
                                                AkiApp.getInstance().setUserCanVote(false);
                                                AkiApp.getInstance().setUserVote(Integer.valueOf(newsId), votedID);
                                            }
                                        }
                                    }
                                }

                            } catch (NullPointerException | JSONException exc){
                                exc.printStackTrace();
                            }

                            showPollResultMsg(dialog, voteResultMsg, voteSent, pollIconRes);
                        }
                    });
                }
            });

        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog and shows the message. A failed vote also unmarks the chosen row and
     * resets votedID to 0.
     */
    private void showPollResultMsg(AlertDialog dialog, String message, boolean voteSent, int pollIconRes) {
        if (dialog.isShowing())
            dialog.dismiss();

        if (!voteSent) {
            changePollItemState(votedID, pollIconRes, false);
            votedID = 0;
        }

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Only subscribers can reply. The tapped comment's login, user id and comment id go into the
     * reply block's views and tags, where sendCommentToServer reads them. A tap while the fixed
     * block is open does nothing.
     */
    @Override
    public void onCommentReplyClick(JSONObject commentJSONObj) {
        if (userSubscribed) {
            if (commentAddFixedBlock.getVisibility() == View.GONE) {

                try {
                    commentAddField.clearFocus();
                    commentAddFixedBlock.setVisibility(View.VISIBLE);

                    Group replyToBlock = findViewById(R.id.reply_to_comment_block);
                    TextView replyToLogin = findViewById(R.id.reply_to_login);
                    TextView replyComment = findViewById(R.id.reply_to_comment);

                    replyToBlock.setVisibility(View.VISIBLE);
                    replyToLogin.setText(commentJSONObj.getString("login"));
                    replyToLogin.setTag(commentJSONObj.getString("user_id"));
                    replyComment.setTag(commentJSONObj.getString("id"));

                    if (commentAddFixedField.requestFocus())
                        inpMethodM.showSoftInput(commentAddFixedField, InputMethodManager.SHOW_IMPLICIT);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            commentAddField.clearFocus();
            commentAddFixedBlock.clearFocus();
            commentAddFixedBlock.setVisibility(View.GONE);
            Toast.makeText(DetailViewActivity.this, getResources().getString(R.string.subscribe_to_add_comment), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports one view with the news id and key in the URL and the device token fields in the
     * form. Sign-in fields and the special flags are added when they apply, and the response is
     * closed unread.
     */
    private void sendNewsView() {
        try {
            String sendViewUrl = Constants.formatApiUrl("https://news.example/app.php?v=%1$s&up=%2$s&k=%3$s&p=46", this, 0, newsId, newsKey);

            OkHttpClient httpClient = AkiApp.getInstance().getClient();
            // A client is built from the shared client's builder, so it takes the same settings.
            OkHttpClient client = httpClient.newBuilder().build();
            FormBody.Builder reqBuilder = new FormBody.Builder();

            reqBuilder.add("ate", AkiApp.getInstance().getDeviceToken());
            reqBuilder.add("ned", String.valueOf(AkiApp.getInstance().getDeviceTokenID()));

            if (isSpecial)
                reqBuilder.add("is_special", "1")
                        .add("special_type", (specialType != null) ? specialType : "");

            if (AkiApp.getInstance().userAuthed()) {
                String userLogin = AkiApp.getInstance().getUserLogin();
                String token = AkiApp.getInstance().getUserToken();
                String userId = AkiApp.getInstance().getUserID();

                reqBuilder.add("ln", userLogin)
                        .add("te", token)
                        .add("ud", userId)
                        .add("md", "1005");
            }

            RequestBody body = reqBuilder.build();
            Request request = new Request.Builder()
                    .url(sendViewUrl)
                    .post(body)
                    .build();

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

        } catch (final NullPointerException ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * true shows the loaded content and enables share and reload. false shows the loading block
     * and hides them. Both clear the failure block, and invalidateOptionsMenu rebuilds the menu
     * with the new hideMenuItem value.
     */
    private void showHidePostLoadingBlocks(boolean show) {
        fullVersionLink.setVisibility((show ? View.VISIBLE : View.GONE));
        hScrollView.setVisibility((show ? View.VISIBLE : View.GONE));
        cannotPostLoadNews.setVisibility(View.GONE);
        postLoadingBlock.setVisibility((!show ? View.VISIBLE : View.GONE));

        hideMenuItem = !show;
        invalidateOptionsMenu();
    }

    private void showCannotPostLoadBlock() {
        postLoadingBlock.setVisibility(View.GONE);
        cannotPostLoadNews.setVisibility(View.VISIBLE);
    }

    /**
     * Called from OkHttp's thread. The flag is cleared there, while the spinner is stopped on the
     * main thread.
     */
    private void stopRetrievingState() {
        retrievingNewsItem = false;

        if (swipeLayout.isRefreshing())
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(false);
                }
            });
    }

    /**
     * Fetches the full item. from carries loadMode, and the result goes to setNewsItem with that
     * mode, with null on any failure. A cancelled call is passed on as mode 3 so its result is
     * dropped.
     */
    private void retrieveNewsItem(final int loadMode) {
        try {
            retrievingNewsItem = true;

            final String newsItemUrl = Constants.formatApiUrl("https://news.example/app.php?v=%1$s&p=46&aki_news_item", this, 0);

            OkHttpClient httpClient = AkiApp.getInstance().getClient();

            FormBody.Builder reqBuilder = new FormBody.Builder()
                    .add("aki_p_n_id", newsId)
                    .add("news_md", "1004")
                    .add("from", String.valueOf(loadMode));

            if (isSpecial)
                reqBuilder.add("is_special", "1")
                            .add("special_type", (specialType != null) ? specialType : "");

            if (AkiApp.getInstance().userAuthed()) {
                String userLogin = AkiApp.getInstance().getUserLogin();
                String token = AkiApp.getInstance().getUserToken();

                reqBuilder.add("ln", userLogin)
                        .add("te", token)
                        .add("md", "1005");
            }

            RequestBody body = reqBuilder.build();
            Request request = new Request.Builder()
                    .url(newsItemUrl)
                    .post(body)
                    .build();

            // The call is stored before enqueueing so that cleanFinish can cancel it.
            mGetNewsCall = httpClient.newCall(request);
            mGetNewsCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    stopRetrievingState();
                    setNewsItem(loadMode, null);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    stopRetrievingState();
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("Unexpected error: " + response));
                        return;
                    }

                    ResponseBody result = null;

                    try {
                        if (mGetNewsCall.isCanceled()) {
                            setNewsItem(3, null);
                            return;
                        }

                        // The body is read here off the main thread. The finally block closes it
                        // whether the read succeeded or threw.
                        result = response.body();
                        if (result != null)
                            setNewsItem(loadMode, result.string());

                    } catch (Exception exc) {
                        stopRetrievingState();
                        setNewsItem(loadMode, null);
                        exc.printStackTrace();

                    } finally {
                        if (result != null)
                            result.close();
                    }
                }
            });

        } catch (RuntimeException exc) {
            stopRetrievingState();
            exc.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. A valid reply replaces newsBundle and renders it. A failed first
     * load shows the retry block, and a failed refresh keeps the current content.
     */
    private void setNewsItem(final int loadMode, final String jsonString) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadMode == 3)
                        return;

                    // For a refresh, the spinner set on the reload item by onOptionsItemSelected
                    // is removed before the result is checked, so it also goes away on failure.
                    if (loadMode == 2 && mainMenu != null && mainMenu.findItem(R.id.action_share) != null)
                        mainMenu.findItem(R.id.action_reload).setActionView(null);

                    if (jsonString != null) {
                        JSONObject newsBundleJSON = Constants.getJSONObj(jsonString);

                        // The reply counts only when it parses to a non-empty object with id and
                        // title.
                        if (newsBundleJSON.length() > 0 && newsBundleJSON.has("id") && newsBundleJSON.has("title")) {

                            if (loadMode != 2)
                                showHidePostLoadingBlocks(true);

                            // Special items are rebuilt with Constants.SPECIAL_RECYCLER_ITEM and
                            // others with 1.
                            newsBundle = Constants.getNewsItem(newsBundleJSON, (isSpecial) ? Constants.SPECIAL_RECYCLER_ITEM : 1);

                            // A refresh clears the generated media and poll rows first, so setNews
                            // does not add them a second time.
                            if (loadMode == 2)
                                toDefaultState();

                            setNews(loadMode);
                            return;
                        }
                    }

                    if (loadMode != 2)
                        showCannotPostLoadBlock();

                } catch (NullPointerException | NumberFormatException | JSONException exc) {
                    exc.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes the children added by the image, video, embed and poll setters. The ad banner and
     * the comment list stay as they are.
     */
    private void toDefaultState() {
        ((LinearLayout) findViewById(R.id.video_block)).removeAllViews();
        ((LinearLayout) findViewById(R.id.embed_block)).removeAllViews();
        imagesBlock.removeAllViews();

        if (isSpecial && findViewById(R.id.poll_block) != null)
            ((LinearLayout) findViewById(R.id.poll_block)).removeAllViews();
    }

    /**
     * Traces: first load failed with no adapter (false, 0) shows the error block. First load
     * succeeded (true, 0) shows the list. A pending request (false, 1) shows only the loading
     * block, and (true, 1) hides both blocks.
     */
    private void showBlockStates(boolean retrieved, int listUpdate) {

        cannotLoadComments.setVisibility((listUpdate == 0 && !retrieved && commentRecyclerAdapter == null) ? View.VISIBLE : View.GONE);

        if (listUpdate == 0 && retrieved && mCommRecyclerView.getVisibility() == View.GONE)
            mCommRecyclerView.setVisibility(View.VISIBLE);

        commentsLoadingBlock.setVisibility((listUpdate == 1 && !retrieved) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the comment count, then fetches the first page only when no adapter exists yet. With
     * an adapter the existing list is shown, and with no network the error block appears unless
     * comments are already shown.
     */
    private void loadAkiComments() {

        commentNumView.setVisibility(View.VISIBLE);
        commentNumView.setText(String.valueOf(numberOfComments));

        if (Constants.isNetworkAvailable(this)) {
            commentsLoadingBlock.setVisibility(View.VISIBLE);

            if (!(mCommRecyclerView != null && commentRecyclerAdapter != null)) {
                commLoading = true;
                retrieveComments(0);

            } else
                showBlockStates(true, 0);
        } else
            showBlockStates(false, 0);
    }

    private void retrieveComments(final int listUpdate) {
        try {
            showBlockStates(false, 1);

            // A page request adds the adapter's last comment date as next. The first load has no
            // next.
            String getCommentsUrl = (listUpdate == 1) ?
                    Constants.formatApiUrl("https://news.example/app.php?v=%1$s&next=%2$s&aki_comms&p=46", this, 0, commentRecyclerAdapter.getLastCommentDate()) :
                    Constants.formatApiUrl("https://news.example/app.php?v=%1$s&p=46&aki_comms", this, 0);

            OkHttpClient httpClient = AkiApp.getInstance().getClient();

            FormBody.Builder reqBuilder = new FormBody.Builder()
                    .add("aki_n_id", newsId)
                    .add("comment_md", "1003");

            if (isSpecial)
                reqBuilder.add("is_special", "1")
                        .add("special_type", (specialType != null) ? specialType : "");

            RequestBody body = reqBuilder.build();
            Request request = new Request.Builder()
                    .url(getCommentsUrl)
                    .post(body)
                    .build();

            // The body string, or null, goes to setRetrievedComments, and onFailure passes null
            // the same way.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    setRetrievedComments(listUpdate, null);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("Unexpected error: " + response));
                        return;
                    }

                    ResponseBody result = response.body();
                    final String resultStr = (result != null) ? result.string() : null;

                    setRetrievedComments(listUpdate, resultStr);
                }
            });

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void setRetrievedComments(final int listUpdate, final String jsonString) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A failed request or a missing body is shown as a failed first load. Like an empty
                // or unreadable page, it ends the load, so paging can start again.
                if (jsonString == null) {
                    commLoading = false;
                    showBlockStates(false, 0);
                    return;
                }

                try {
                    JSONArray commArr = new JSONArray(jsonString);

                    if (commArr.length() > 0) {
                        showBlockStates(true, listUpdate);

                        // A page is appended only when it is a page request, an adapter exists and
                        // commLoading is set. New items go after the existing ones, the range is
                        // announced and the list scrolls to the first new item.
                        if (listUpdate == 1 && commentRecyclerAdapter != null && commLoading) {
                            int prevSize = commentRecyclerAdapter.getItemCount();

                            commentRecyclerAdapter.addItems(commentRecyclerAdapter.getItems(), Constants.asArray(commArr));

                            commentRecyclerAdapter.notifyItemRangeInserted(prevSize, commentRecyclerAdapter.getItemCount() - prevSize);
                            mCommRecyclerView.scrollToPosition(prevSize);

                            commLoading = false;

                        } else {

                            // Any other non-empty reply builds a new adapter for the list, with
                            // commentStatus passed to it.
                            commentRecyclerAdapter = new CommentRecyclerAdapter(Constants.asArray(commArr), commentStatus);

                            mCommRecyclerView.setAdapter(commentRecyclerAdapter);
                            commentRecyclerAdapter.notifyDataSetChanged();

                            commentRecyclerAdapter.setOnItemTapListener(mCommentReplyClickListener);

                            hasComments = true;
                            commLoading = false;

                            mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                @Override
                                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                    // Paging needs more than 10 comments in total, fewer loaded
                                    // than that total and no request in flight. It starts when the
                                    // scroll reaches the exact bottom: scrollY equal to the child
                                    // height minus the view height.
                                    if (commentRecyclerAdapter != null && (numberOfComments > 10 && commentRecyclerAdapter.getItemCount() < numberOfComments) && !commLoading) {
                                        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                                            if (Constants.isNetworkAvailable(DetailViewActivity.this)) {
                                                commLoading = true;
                                                new EventHandler().loadData();

                                            } else
                                                Toast.makeText(getApplicationContext(), getString(R.string.internet_unavailable), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });

                            // When the server returns more comments than the count said, the count
                            // and its label are raised to match.
                            if (commentRecyclerAdapter.getItemCount() > numberOfComments){
                                numberOfComments = commentRecyclerAdapter.getItemCount();

                                commentNumView.setText(String.valueOf(numberOfComments));
                            }
                        }

                    } else {
                        commLoading = false;
                        showBlockStates(false, 0);
                    }

                } catch (JSONException | IndexOutOfBoundsException exc) {
                    commLoading = false;
                    showBlockStates(false, 0);
                    exc.printStackTrace();
                }
            }
        });
    }

    /**
     * loadData asks for the next page, called from the scroll-change listener above.
     */
    private class EventHandler extends RecyclerView.OnScrollListener {
        private void loadData() {
            retrieveComments(1);
        }
    }

    /**
     * A pull during a running fetch only stops the spinner. Otherwise a refresh in mode 2 starts,
     * and stopRetrievingState ends the spinner when it returns.
     */
    @Override
    public void onRefresh() {
        if (retrievingNewsItem)
            swipeLayout.setRefreshing(false);

        else {
            if (Constants.isNetworkAvailable(this))
                retrieveNewsItem(2);
            else {
                swipeLayout.setRefreshing(false);
                Toast.makeText(this, getString(R.string.internet_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Puts the form into its sending state, collects the reply target and posts the comment. The
     * reply goes to setSentCommentResponse, and a failure shows the cannot-add message.
     */
    private void sendCommentToServer(final String commentTextStr) {
        try {
            commentAddLoading.setVisibility(View.VISIBLE);
            commentAddFixedBtn.setVisibility(View.GONE);
            commentAddFixedField.clearFocus();
            commentAddField.clearFocus();
            inpMethodM.hideSoftInputFromWindow(commentAddFixedField.getWindowToken(), 0);

            // Without a visible reply block the comment goes out as a top-level one, with empty
            // login and "0" ids.
            String repliedToUserLogin = "",
                    repliedToUserId = "0",
                    repliedToCommentId = "0";

            if (findViewById(R.id.reply_to_comment_block).getVisibility() == View.VISIBLE) {
                TextView replyToLogin = findViewById(R.id.reply_to_login);
                TextView replyToComment = findViewById(R.id.reply_to_comment);

                repliedToUserLogin = replyToLogin.getText().toString();
                repliedToUserId = replyToLogin.getTag().toString();
                repliedToCommentId = replyToComment.getTag().toString();
            }

            try {
                // A missing text or news id restores the send button with the error message
                // instead of sending.
                if (commentTextStr == null || newsId == null) {
                    showCommentResponseMsg(getResources().getString(R.string.cannot_add_a_comment));
                    return;
                }

                String userLogin = AkiApp.getInstance().getUserLogin();
                String userToken = AkiApp.getInstance().getUserToken();

                String sendCommUrl = Constants.formatApiUrl("https://news.example/app.php?v=%1$s&p=46&add_comm", this, 0);

                OkHttpClient httpClient = AkiApp.getInstance().getClient();
                OkHttpClient client = httpClient.newBuilder().build();
                FormBody.Builder reqBuilder = new FormBody.Builder()
                        .add("aki_news_id", newsId)
                        .add("comment_text", commentTextStr)
                        .add("user_login", userLogin)
                        .add("user_token", userToken)
                        .add("reply_comment_id", repliedToCommentId)
                        .add("reply_user_id", repliedToUserId)
                        .add("reply_user_login", repliedToUserLogin);

                if (isSpecial)
                    reqBuilder.add("is_special", "1")
                            .add("special_type", (specialType != null) ? specialType : "");

                RequestBody body = reqBuilder.build();
                Request request = new Request.Builder()
                        .url(sendCommUrl)
                        .post(body)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showCommentResponseMsg(getResources().getString(R.string.cannot_add_a_comment));
                            }
                        });
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException("Unexpected error: " + response));
                            return;
                        }

                        ResponseBody result = response.body();
                        final String resultStr = (result != null) ? result.string() : null;

                        setSentCommentResponse(resultStr);
                    }
                });

            } catch (ArrayIndexOutOfBoundsException | NullPointerException ex) {
                ex.printStackTrace();
            }
        } catch (NullPointerException | ClassCastException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. It picks the message to show and updates the form and list on
     * success. It ends with showCommentResponseMsg, which restores the send button.
     */
    private void setSentCommentResponse(final String jsonString) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String commentResponseMsg = getResources().getString(R.string.cannot_add_a_comment);

                if (jsonString != null) {
                    try {
                        JSONObject jsonResponse = new JSONObject(jsonString);

                        // A success that is not a boolean throws JSONException, and the default
                        // error message is kept.
                        if (jsonResponse.length() > 0 && jsonResponse.has("success")) {
                            if (jsonResponse.has("message") && !jsonResponse.getString("message").matches(""))
                                commentResponseMsg = jsonResponse.getString("message");

                            if (jsonResponse.getBoolean("success")) {

                                commentAddFixedField.setText("");

                                if (!mScrollView.isNestedScrollingEnabled())
                                    mScrollView.setNestedScrollingEnabled(true);

                                commentAddFixedBlock.setVisibility(View.GONE);
                                hideReplyBlock();

                                commentResponseMsg = getResources().getString(R.string.successfully_added_a_comment);

                                boolean onPreMod = false;

                                // pre_mod equal to 0 is reported as held for premoderation, which
                                // leaves the count and the list unchanged.
                                if (jsonResponse.has("pre_mod") && jsonResponse.getInt("pre_mod") == 0) {
                                    onPreMod = true;
                                    commentResponseMsg = getResources().getString(R.string.on_pre_moderation);
                                }

                                if (!onPreMod) {
                                    numberOfComments += 1;

                                    // With a list on screen and new_comment in the reply, the new
                                    // comments are put before the existing ones. Otherwise
                                    // loadAkiComments runs, and it fetches only when no adapter
                                    // exists.
                                    if (hasComments && jsonResponse.has("new_comment") && commentRecyclerAdapter != null) {
                                        commentNumView.setText(String.valueOf(numberOfComments));

                                        JSONArray jsonComments = jsonResponse.getJSONArray("new_comment");
                                        commentRecyclerAdapter.addItems(Constants.asArray(jsonComments), commentRecyclerAdapter.getItems());

                                        showBlockStates(true, 0);

                                        commentRecyclerAdapter.notifyDataSetChanged();

                                    } else
                                        loadAkiComments();

                                    AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en),  getString(R.string.comment_en), newsTitle.getText().toString());
                                }
                            } else if (jsonResponse.has("closed"))
                                commentResponseMsg = getResources().getString(R.string.comments_have_been_disabled);
                        }
                    } catch (JSONException | NullPointerException exc) {
                        exc.printStackTrace();
                    }
                }

                showCommentResponseMsg(commentResponseMsg);
            }
        });
    }

    /**
     * Ends the sending state that sendCommentToServer started, whatever the outcome.
     */
    private void showCommentResponseMsg(String commentResponseMsg) {
        commentAddLoading.setVisibility(View.GONE);
        commentAddFixedBtn.setVisibility(View.VISIBLE);

        Toast.makeText(getApplicationContext(), commentResponseMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Resets the reply login to the nickname placeholder with tag 0. The comment id tag stays, but
     * sendCommentToServer reads the tags only while the block is visible.
     */
    public void hideReplyBlock() {
        Group replyToBlock = findViewById(R.id.reply_to_comment_block);

        TextView replyToLogin = findViewById(R.id.reply_to_login);

        replyToBlock.setVisibility(View.GONE);
        replyToLogin.setText(getResources().getText(R.string.nickname));
        replyToLogin.setTag(0);
    }

    private String stripHtml(String html) {
        // Only <p>…</p> pairs are kept, matched lazily and without crossing line breaks. Their
        // inner HTML is joined with Constants.NEW_LINE and then converted to plain text by
        // Html.fromHtml.
        Pattern paragraphPattern = Pattern.compile("<p>(.+?)</p>");
        Matcher mtch = paragraphPattern.matcher(html);

        StringBuilder text = new StringBuilder();

        while(mtch.find())
            text.append(mtch.group(1)).append(Constants.NEW_LINE);

        return (Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(text.toString()).toString();
    }

    /**
     * Offers share options from a string array resource. Without thumbnails the photo entry is
     * absent, so the copy-link entry moves from index 3 to index 2.
     */
    private void showShareNewsDialog() {
        boolean imagesAvail = newsThumbImages != null && newsThumbImages.size() > 0;

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                imagesAvail ? R.array.share_news_type : R.array.share_news_type_no_pic,
                android.R.layout.simple_list_item_single_choice);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogTitle = View.inflate(this, R.layout.share_news_title, null);
        builder.setCustomTitle(dialogTitle);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent shareInt = new Intent();
                boolean showIntent = false,
                        imageSend = false;

                String newsTitleStr = newsTitle.getText().toString();
                StringBuilder shareText = new StringBuilder();
                String shareType = getString(R.string.link);

                // 0 shares title and link, and 1 adds the body text stripped by stripHtml. With
                // images, 2 shares image URLs and 3 copies the link. Without images, 2 copies the
                // link.
                if (which == 0) {
                    shareText = new StringBuilder(newsTitleStr + Constants.NEW_LINE + urlToNews);
                    showIntent = true;

                } else if (which == 1) {
                    String newsText = stripHtml(newsTextStr);

                    shareText = new StringBuilder(newsTitleStr + Constants.NEW_LINE
                            + urlToNews + Constants.NEW_LINE + Constants.NEW_LINE
                            + newsText);

                    shareType = getString(R.string.text);
                    showIntent = true;

                } else if (which == 2 && imagesAvail) {
                    showIntent = true;

                    if (newsThumbImages != null && newsThumbImages.size() > 0) {
                        shareType = getString(R.string.photo);
                        imageSend = true;
                    }

                } else if (((which == 2 && !imagesAvail) || which == 3 && imagesAvail)) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.copy_en), urlToNews));
                    Toast.makeText(getApplicationContext(), getString(R.string.link_was_copied), Toast.LENGTH_SHORT).show();

                    AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.copy_en),  getString(R.string.link_was_copied), shareType);
                }

                if (showIntent) {
                    if (imageSend) {
                        // HD images are shared when present and at least as many as the SD images.
                        // Otherwise SD is used when present, then thumbnails. For example, 3 HD
                        // and 4 SD shares the 4 SD URLs.
                        List<String> imagesList = (newsHDImages != null && newsHDImages.size() > 0 && (newsSDImages == null || newsHDImages.size() >= newsSDImages.size())) ?
                                newsHDImages : (newsSDImages != null && newsSDImages.size() > 0) ?
                                newsSDImages : newsThumbImages;

                        for (String image : imagesList) {
                            shareText.append(image).append(Constants.NEW_LINE);
                        }
                    }

                    shareInt.setAction(Intent.ACTION_SEND);
                    shareInt.setType("text/plain");
                    shareInt.putExtra(Intent.EXTRA_TEXT, shareText.toString());

                    startActivity(Intent.createChooser(shareInt, getResources().getString(R.string.share_news_title)));

                    AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en),  getString(R.string.share), shareType);
                }
            }
        });
        builder.show();
    }

    /**
     * Sets the body WebView to a fitted, zoomless view with JavaScript and file access off, and
     * sends link taps through AkiWebViewClient.
     */
    private void setupNewsTextWebView() {
        final WebSettings settings = textWebView.getSettings();
        // Initial scale 1, overview mode and a wide viewport together fit the whole page width
        // into the view.
        textWebView.setInitialScale(1);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);

        // Load cache if available
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Blocking network images keeps remote images out of the body. Automatic loading stays on
        // for images that need no network.
        settings.setBlockNetworkImage(true);

        settings.setLoadsImagesAutomatically(true);

        settings.setGeolocationEnabled(false);
        settings.setNeedInitialFocus(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        textWebView.setWebViewClient(new AkiWebViewClient());
    }

    /**
     * Both overloads send the link to handleUri. The older one covers devices before API 24, and
     * the request-based one runs from API 24.
     */
    private class AkiWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUri(Uri.parse(url));
        }

        @RequiresApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }

        /**
         * Returning true stops the WebView from opening the link itself, so the body page stays in
         * place.
         */
        private boolean handleUri(Uri uri) {
            openLink(uri.toString());
            return true;
        }
    }

    /**
     * The URL is handed over through Constants.setOpenLinkData, not as an extra on the intent that
     * starts OpenLinkActivity.
     */
    private void openLink(String newsLink) {
        Intent intent = new Intent(getApplicationContext(), OpenLinkActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("news_url", newsLink);
        Constants.setOpenLinkData(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inner_news_actions, menu);
        mainMenu = menu;

        // While hideMenuItem is set, share and reload are hidden. invalidateOptionsMenu in
        // showHidePostLoadingBlocks runs this method again with the new value.
        if (hideMenuItem) {
            try {
                mainMenu.findItem(R.id.action_share).setVisible(false);
                mainMenu.findItem(R.id.action_reload).setVisible(false);

            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                cleanFinish(true);
                return true;
            }

            if (id == R.id.action_reload) {
                // A reload during a fetch only shows a toast. Otherwise the item's action view
                // becomes a spinner, which setNewsItem removes when the refresh returns.
                if (retrievingNewsItem){
                    Toast.makeText(this, getString(R.string.already_retrieving_news), Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (Constants.isNetworkAvailable(this)) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        item.setActionView(inflater.inflate(R.layout.toolbar_progress_bar, null));
                        retrieveNewsItem(2);
                    }
                }
                else
                    Toast.makeText(this, getString(R.string.internet_unavailable), Toast.LENGTH_SHORT).show();
                return true;
            }

            if (id == R.id.action_share) {
                showShareNewsDialog();
                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes through cleanFinish with animation, so an item fetch still in flight is cancelled
     * first.
     */
    @Override
    public void onBackPressed() {
        cleanFinish(true);
    }

    private void cleanFinish(boolean withAnimation) {
        try {
            // Cancelling makes the fetch callback see isCanceled and pass mode 3, so no view is
            // updated after leaving.
            if (mGetNewsCall != null && mGetNewsCall.isExecuted())
                mGetNewsCall.cancel();

            if (withAnimation)
                AkiApp.getInstance().finishWithAnimation(this);
            else
                finish();

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // finish runs here whether or not the steps above threw.
        finish();
    }
}
