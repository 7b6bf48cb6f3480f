/*
 * Turns a JSONArray of feed entries into RecyclerView rows of four kinds: regular news rows with
 * an optional thumbnail, poll rows, ad banner rows and a footer with a progress bar.
 * getItemViewType picks the kind for a position, first from the specialItemsPos map and then by
 * treating the last element as the footer when withFooter is set. onCreateViewHolder inflates the
 * matching layout and onBindViewHolder fills it from the JSON object at the same position. Binding
 * that last position also asks the bottom-reached listener for more data. Ad rows load their image
 * through Glide and report one show per adapter. Clicks go to a shared item listener, or open a
 * link for some ads.
 */
package org.alrelia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.text.ParseException;
import java.util.List;

import org.alrelia.R;
import org.alrelia.akipressad.AdItem;
import org.alrelia.akipressad.AkipressAd;
import org.alrelia.utils.AppInterface;
import org.alrelia.utils.Constants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every position, special and footer ones included, is backed by one element of dataArr. A row's
 * kind comes from specialItemsPos, the footer rule or the default.
 */
@SuppressWarnings("ALL")
public class AkiRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing array read by position. setItems and addItems with direction 2 replace it, and so
     * does remove on builds older than KitKat. Other edits change it in place.
     */
    private JSONArray dataArr;
    /**
     * May be null. When it is, the constructor skips Glide and animation setup, and holders fall
     * back to zero-size thumbnail params. Regular rows also skip the now-reading text, and ad
     * links are not opened.
     */
    private Activity activity;
    /**
     * Tab number passed with clicks on regular rows. It is compared with TOP_NEWS_TAB_NUM to show
     * view counts and with NOW_READING_TAB_NUM to suppress thumbnails.
     */
    private int which;
    private boolean withFooter;
    /**
     * Set each time a footer holder is created, so it holds the most recently inflated footer, or
     * null before any.
     */
    private View footerView;
    /**
     * A single animation instance shared by every row's now-reading view. It stays null when
     * activity is null.
     */
    private Animation alphaAnim;
    private AppInterface.OnBottomReachedListener onBottomReachedListener;
    /**
     * Once true, sendAdShowInfo does nothing, so an adapter instance sends at most one show
     * report. Nothing in this class sets it back to false after construction.
     */
    private boolean showInfoSend;
    /**
     * Maps a position to a view type for poll and ad rows. Positions missing from the map are
     * regular rows or the footer.
     */
    private SparseIntArray specialItemsPos;
    /**
     * Shared Glide request carrying the placeholder. When it is null, each thumbnail builds its
     * own request with the same placeholder.
     */
    private RequestBuilder<Drawable> requestBuilder;
    private AppInterface.OnListItemClickListener mListItemClickListener;
    /**
     * Ad of the most recently bound banner, or the value given to setAdItem. Regular and poll rows
     * pass it with their clicks.
     */
    private AdItem adItem;

    /**
     * dataArr and specialItemsPos are dereferenced elsewhere without null checks, so both must be
     * non-null. withFooter means the last array element stands in for the footer row.
     */
    public AkiRecyclerAdapter(Activity activity, JSONArray dataArr, SparseIntArray specialItemsPos, boolean withFooter, int which) {
        this.activity = activity;
        this.dataArr = dataArr;
        this.specialItemsPos = specialItemsPos;
        this.withFooter = withFooter;
        this.which = which;
        showInfoSend = false;
        // A NullPointerException here is only printed. requestBuilder and alphaAnim then stay
        // null, and later code works around that through its own null check and through
        // setAnimation(null).
        try {
            if (this.activity != null) {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.rectangle);
                // Glide is given the application context, so these requests are not tied to the
                // activity's lifecycle.
                requestBuilder = Glide.with(this.activity.getApplicationContext())
                        .asDrawable()
                        .apply(requestOptions);
                alphaAnim = AnimationUtils.loadAnimation(this.activity, R.anim.fade_in_out);
            }
        }catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // View types: 1 = poll, 3 = ad banner, 2 = footer, anything else = regular item
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch inflates without attaching (false), because RecyclerView attaches the row
        // itself.
        View view;
        if (viewType == Constants.TYPE_SPECIAL_POLL) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_item, parent, false);
            return new RecyclerViewHolderPoll(view);
        } else if (viewType == Constants.TYPE_SPECIAL_AD){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_banner_item, parent, false);
            return new RecyclerViewHolderAd(view);
        }
        else if (viewType == Constants.TYPE_FOOTER){
            // Each footer holder overwrites the field, so getFooterView returns the newest footer
            // view.
            footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
            return new RecyclerViewHolderFooter(footerView);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);
            return new ViewHolder(view);
        }
    }

    /**
     * Dispatches on the holder's class and fills it from the JSON object at position. JSON,
     * date-parse, number-format and null errors are printed and leave the row partly bound. After
     * the branch, binding the last position may fire onBottomReached.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            try {
                JSONObject currentItem;
                final ViewHolder holderTyped = ((ViewHolder) holder);
                    // getJSONObject throws JSONException when the element is not an object, which
                    // skips the rest of this row.
                    currentItem = dataArr.getJSONObject(position);
                    if(currentItem.has("title")) {
                        holderTyped.title.setText(currentItem.getString("title"));
                    }
                    // Only an integer value of exactly 1 shows the badge. A non-numeric value
                    // makes getInt throw.
                    if (currentItem.has("closed") && currentItem.getInt("closed") == 1){
                        holderTyped.newsClosedView.setVisibility(View.VISIBLE);
                    }else{
                        // Holders are reused, so a badge left visible for a closed item would
                        // otherwise show on the next item bound here.
                        if (holderTyped.newsClosedView.getVisibility() == View.VISIBLE){
                            holderTyped.newsClosedView.setVisibility(View.GONE);
                        }
                    }
                    // Counts are read as strings and re-rendered from the parsed number. For
                    // example, "007" shows as "7", and "0" hides the view. A non-numeric value
                    // throws NumberFormatException, which is caught below.
                    if (which == Constants.TOP_NEWS_TAB_NUM && currentItem.has("cnt_view")){
                        if (Integer.valueOf(currentItem.getString("cnt_view")) > 0){
                            holderTyped.numberOfView.setVisibility(View.VISIBLE);
                            holderTyped.numberOfView.setText(String.valueOf(Integer.valueOf(currentItem.getString("cnt_view"))));
                        }else{
                            holderTyped.numberOfView.setVisibility(View.GONE);
                        }
                    }else{
                        if (holderTyped.numberOfView.getVisibility() == View.VISIBLE){
                            holderTyped.numberOfView.setVisibility(View.GONE);
                        }
                    }
                    // Unlike view counts, comment counts are shown on every tab. A missing key
                    // hides the view.
                    if(currentItem.has("cnt_comm")) {
                        if (Integer.valueOf(currentItem.getString("cnt_comm")) > 0) {
                            holderTyped.numberOfComments.setVisibility(View.VISIBLE);
                            holderTyped.numberOfComments.setText(String.valueOf(Integer.valueOf(currentItem.getString("cnt_comm"))));
                        }else{
                            holderTyped.numberOfComments.setVisibility(View.GONE);
                        }
                    }else{
                        holderTyped.numberOfComments.setVisibility(View.GONE);
                    }
                    // matches("") is true only for an empty string and matches("0") only for
                    // exactly "0", so either value hides the date. formatToYesterdayOrToday can
                    // throw the ParseException caught below.
                    if (currentItem.has("timestamp") && !currentItem.getString("timestamp").matches("") && !currentItem.getString("timestamp").matches("0")){
                        if(holderTyped.date.getVisibility() == View.GONE)
                            holderTyped.date.setVisibility(View.VISIBLE);
                        holderTyped.date.setText(Constants.formatToYesterdayOrToday(currentItem.getString("timestamp")));
                    }else{
                        if (holderTyped.date.getVisibility() == View.VISIBLE) {
                            holderTyped.date.setVisibility(View.GONE);
                        }

                    }

                    // The count is read as an int for the zero check and as a string for the
                    // formatted text. For example, online 4 shows the now_reading text with "4"
                    // inserted.
                    if (currentItem.has("online") && activity != null){
                        int onlineNum = currentItem.getInt("online");
                        holderTyped.nowReadingNumView.setText(String.format(activity.getString(R.string.now_reading), currentItem.getString("online")));
                        if (onlineNum == 0) {
                            holderTyped.nowReadingNumView.setVisibility(View.GONE);
                        }else{
                            // Every visible now-reading view gets the same shared animation
                            // object.
                            holderTyped.nowReadingNumView.setAnimation(alphaAnim);
                            if (holderTyped.nowReadingNumView.getVisibility() == View.GONE)
                                holderTyped.nowReadingNumView.setVisibility(View.VISIBLE);
                        }

                    }

                    String thumbUrl = null;
                    // The presence check is on "images" but the URL comes from "thumb". getString
                    // throws when "thumb" is missing, and the catch below then skips the
                    // thumbnail.
                    boolean hasThumb = (currentItem.has("images") && which != Constants.NOW_READING_TAB_NUM);
                    if (hasThumb) {
                        thumbUrl = currentItem.getString("thumb");
                    }

                    // The target resizes the view through the load. While loading it uses the
                    // fixed placeholder params, and once an image arrives it uses the fixed-width,
                    // wrap-height params.
                    if (thumbUrl != null && !thumbUrl.isEmpty()) {
                        DrawableImageViewTarget drawableImageViewTarget = new DrawableImageViewTarget(holderTyped.thumb) {
                            @Override
                            public void onLoadStarted(@Nullable Drawable placeholder) {
                                super.onLoadStarted(placeholder);
                                holderTyped.thumb.setLayoutParams(holderTyped.layoutParamsThumbPlaceholder);
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                super.onResourceReady(resource, transition);
                                holderTyped.thumb.setLayoutParams(holderTyped.layoutParamsHasThumb);
                            }
                        };
                        if (requestBuilder != null) {
                            requestBuilder
                                    .load(thumbUrl)
                                    .into(drawableImageViewTarget);
                        }else{
                            // Fallback used when the shared builder was never created. It applies
                            // the same placeholder per request.
                            GlideApp.with(holderTyped.thumb.getContext())
                                    .load(thumbUrl)
                                    .placeholder(R.drawable.rectangle)
                                    .into(drawableImageViewTarget);
                        }
                    } else {
                        // A load still running for the row's previous item is cancelled, so its
                        // image and size do not land on this row.
                        GlideApp.with(holderTyped.thumb.getContext()).clear(holderTyped.thumb);
                        // Zero-size params collapse the thumbnail so the title can take the row's
                        // width.
                        holderTyped.thumb.setLayoutParams(holderTyped.layoutParamsNoThumb);
                    }
            } catch (JSONException | ParseException | IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }
        } else if (holder instanceof RecyclerViewHolderPoll){
            JSONObject currentItem;
            final RecyclerViewHolderPoll holderTyped = ((RecyclerViewHolderPoll) holder);

            try {
                currentItem = dataArr.getJSONObject(position);
                if(currentItem.has("title")) {
                    holderTyped.title.setText(currentItem.getString("title"));
                }
                // Besides an empty value, the literal strings "null" and "false" also hide the
                // description.
                if (currentItem.has("short")
                        && !currentItem.getString("short").matches("")
                        && !currentItem.getString("short").matches("null")
                        && !currentItem.getString("short").matches("false")){
                    holderTyped.shortDesc.setText(currentItem.getString("short"));
                    holderTyped.shortDesc.setVisibility(View.VISIBLE);
                }else{
                    holderTyped.shortDesc.setVisibility(View.GONE);
                }
                // Poll rows show view counts on every tab, unlike regular rows.
                if(currentItem.has("cnt_view")) {
                    if (Integer.valueOf(currentItem.getString("cnt_view")) > 0) {
                        holderTyped.numberOfView.setVisibility(View.VISIBLE);
                        holderTyped.numberOfView.setText(String.valueOf(Integer.valueOf(currentItem.getString("cnt_view"))));
                    }else{
                        holderTyped.numberOfView.setVisibility(View.GONE);
                    }
                }
                if(currentItem.has("cnt_comm")) {
                    if (Integer.valueOf(currentItem.getString("cnt_comm")) > 0) {
                        holderTyped.numberOfComments.setVisibility(View.VISIBLE);
                        holderTyped.numberOfComments.setText(String.valueOf(Integer.valueOf(currentItem.getString("cnt_comm"))));
                    }
                }
                if (currentItem.has("timestamp") && !currentItem.getString("timestamp").matches("") && !currentItem.getString("timestamp").matches("0")){
                    if(holderTyped.date.getVisibility() == View.GONE)
                        holderTyped.date.setVisibility(View.VISIBLE);
                    holderTyped.date.setText(Constants.formatToYesterdayOrToday(currentItem.getString("timestamp")));
                }else{
                    if (holderTyped.date.getVisibility() == View.VISIBLE) {
                        holderTyped.date.setVisibility(View.GONE);
                    }

                }
                // The info block and separator are hidden when date, views and comments are all
                // gone, and shown otherwise.
                if (holderTyped.date.getVisibility() == View.GONE
                        && holderTyped.numberOfView.getVisibility() == View.GONE
                        && holderTyped.numberOfComments.getVisibility() == View.GONE){
                    holderTyped.infoBlock.setVisibility(View.GONE);
                    holderTyped.separatorView.setVisibility(View.GONE);
                }else{
                    holderTyped.infoBlock.setVisibility(View.VISIBLE);
                    holderTyped.separatorView.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException | JSONException | ParseException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (holder instanceof RecyclerViewHolderAd){
            JSONObject currentItem;
            final RecyclerViewHolderAd holderTyped = ((RecyclerViewHolderAd) holder);
            try {
                currentItem = dataArr.getJSONObject(position);
                // The field holds the ad of the most recently bound banner, which the other rows
                // pass on with their clicks. Each banner holder keeps its own ad for its click and
                // its image.
                adItem = getAdItem(currentItem);
                final AdItem bannerAd = holderTyped.adItem = adItem;
                // optString yields an empty string when "ad_ids" is absent. The value is only
                // forwarded to the show report.
                final String showedAdIds = currentItem.optString("ad_ids");
                // getAdItem returns null for an empty object or one without "id". The return also
                // skips the bottom-reached check at the end of this method.
                if (adItem == null){
                   holderTyped.adRootLayout.setVisibility(View.GONE);
                   return;
                }
                if (holderTyped.adRootLayout.getVisibility() == View.GONE){
                    holderTyped.adRootLayout.setVisibility(View.VISIBLE);
                }
                // Only 6 or 8 characters are accepted, and "#" is prefixed for Color.parseColor.
                // For example, "FF8800" becomes "#FF8800", and 8 characters are read as alpha plus
                // RGB. Invalid hex throws IllegalArgumentException, which is caught below.
                if (adItem.getBgColor() != null
                        && !adItem.getBgColor().matches("")
                        && (adItem.getBgColor().length() == 6
                        || adItem.getBgColor().length() == 8)) {
                    holderTyped.adImageBlock.setBackgroundColor(Color.parseColor("#" + adItem.getBgColor()));
                }
                // The old drawable is cleared so a reused holder does not show the previous banner
                // while the new one loads.
                holderTyped.adImageBlock.setImageDrawable(null);
                if (adItem.getType() == AdItem.AdType.JPEG
                        || adItem.getType() == AdItem.AdType.JPG
                        || adItem.getType() == AdItem.AdType.PNG){
                    GlideApp.with(holderTyped.adImageBlock.getContext())
                            .load(adItem.getPath())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false leaves failure handling to Glide. Nothing is
                                    // shown and no show is reported.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Posted to the main looper so the image view is only touched
                                    // on the UI thread, whatever thread the listener runs on. The
                                    // request goes through submit() with no view target, so this
                                    // listener is the only path that puts the ad image on screen,
                                    // and only while the holder still shows this ad.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (holderTyped.adItem == bannerAd) {
                                                holderTyped.adImageBlock.setImageDrawable(resource);
                                            }
                                        }
                                    });
                                    // The report needs a Context. The activity is preferred, with
                                    // the banner view's context used when the activity is null.
                                    sendAdShowInfo(bannerAd, showedAdIds, activity != null ? activity : holderTyped.adImageBlock.getContext());
                                    // Returning false lets Glide finish its usual handling of the
                                    // result.
                                    return false;
                                }
                            })
                            .submit();
                }
                else if (adItem.getType() == AdItem.AdType.GIF){
                    // GIFs go to a view target, but the overrides below decide when the drawable
                    // is set and started.
                    GlideApp.with(holderTyped.adImageBlock.getContext())
                            .asGif()
                            .load(adItem.getPath())
                            .into(new ImageViewTarget<GifDrawable>(holderTyped.adImageBlock) {
                                @Override
                                public void onResourceReady(@NonNull GifDrawable resource, @Nullable Transition<? super GifDrawable> transition) {
                                    // A holder rebound to another ad meanwhile keeps that one.
                                    if (holderTyped.adItem != bannerAd) {
                                        return;
                                    }
                                    holderTyped.adImageBlock.setImageDrawable(resource);
                                    resource.start();
                                    sendAdShowInfo(bannerAd, showedAdIds, activity != null ? activity : holderTyped.adImageBlock.getContext());
                                }

                                // ImageViewTarget normally sets placeholders and results through
                                // this method. Leaving it empty means the view changes only in
                                // onResourceReady above.
                                @Override
                                protected void setResource(@Nullable GifDrawable resource) { }
                            });
                }

            } catch (NullPointerException | JSONException | ClassCastException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (holder instanceof RecyclerViewHolderFooter){
            ((RecyclerViewHolderFooter) holder).progressBar.getIndeterminateDrawable().setColorFilter(-16746125, PorterDuff.Mode.SRC_IN);
        }

        // This fires every time the last position is bound, including when scrolling back to it.
        // For example, with 21 elements and a footer, binding position 20 calls
        // onBottomReached(20).
        if (position == dataArr.length() - 1 && withFooter && onBottomReachedListener != null){
            onBottomReachedListener.onBottomReached(position);
        }
    }

    /**
     * A banner object counts as an ad only when it is non-empty and has "id". AdItem's constructor
     * may throw JSONException, which is passed to the caller.
     */
    private AdItem getAdItem(JSONObject bannerItem) throws JSONException {
        return bannerItem.length() > 0
                && bannerItem.has("id") ? new AdItem(AkipressAd.FEED_TARGET, bannerItem) : null;
    }

    /**
     * Replaces the ad that regular and poll rows pass with their clicks, until the next banner
     * bind overwrites it.
     */
    public void setAdItem(AdItem adItem) {
        this.adItem = adItem;
    }

    /**
     * Returns null, after printing the error, when the element cannot be read as a JSON object.
     */
    public JSONObject getItemAt(int position){
        try {
            return dataArr.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // Footer and special rows are counted too, since each one has its own array element.
        return dataArr.length();
    }

    @Override
    public int getItemViewType(int position) {
        // The special map wins over the footer rule. For example, with {5→3}, position 5 is an ad
        // row even when it is last. Stored values below zero are ignored because of the -1
        // default.
        try{
            if (specialItemsPos.get(position, -1) > -1){
                return specialItemsPos.get(position);
            }
            if (isPositionFooter(position)) return Constants.TYPE_FOOTER;
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return Constants.TYPE_ITEM;
    }

    /**
     * The flag is set before the report is built, so a report that throws is not retried.
     * Constructing AkipressAd is the whole report: the instance is not kept.
     */
    private void sendAdShowInfo(final AdItem adItem, final String showedAdIds, final Context context) {
        if (!showInfoSend) {
            try{
                setShowInfoSend(true);
                new AkipressAd(context, adItem.getId(), showedAdIds, adItem.getShowedTime(), AkipressAd.FEED_TARGET, AkipressAd.NO_TARGET);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public View getFooterView(){
        return footerView;
    }

    /**
     * False for an empty array. Otherwise it is true only for the last element when withFooter is
     * set.
     */
    private boolean isPositionFooter (int position){
        return dataArr.length() > 0 && position == dataArr.length()-1 && withFooter;
    }

    public SparseIntArray getSpecialItemsPos() {
        return specialItemsPos;
    }

    /**
     * Only the reference is replaced. Rows already on screen keep their type until they are
     * rebound.
     */
    public void setSpecialItemsPos(SparseIntArray specialItemsPos){
        this.specialItemsPos = specialItemsPos;
    }

    /**
     * Holder for regular news rows. It keeps three prebuilt layout-param sets that
     * onBindViewHolder swaps on the thumbnail as a load starts and finishes.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView numberOfView;
        private TextView numberOfComments;
        private TextView date;
        private ImageView thumb;
        private TextView nowReadingNumView;
        private ImageView newsClosedView;
        private LinearLayout.LayoutParams layoutParamsNoThumb;
        private LinearLayout.LayoutParams layoutParamsHasThumb;
        private LinearLayout.LayoutParams layoutParamsThumbPlaceholder ;

        ViewHolder(View itemView) {
            super(itemView);
            try{
                title = (TextView) itemView.findViewById(R.id.title);
                numberOfView = (TextView) itemView.findViewById(R.id.view_number);
                numberOfComments = (TextView) itemView.findViewById(R.id.comment);
                date = (TextView) itemView.findViewById(R.id.date);
                thumb = (ImageView) itemView.findViewById(R.id.thumb);
                nowReadingNumView = (TextView) itemView.findViewById(R.id.now_reading_num);
                newsClosedView = (ImageView) itemView.findViewById(R.id.news_closed);

                // Zero width and height hide the thumbnail. Without an activity, all three fields
                // share this instance, so thumbnails never take space.
                layoutParamsNoThumb = new LinearLayout.LayoutParams(0, 0);
                if (activity != null) {
                    // Widths and margins are passed through Constants.getPx with the activity. The
                    // sizes are 120 wide with a 7 left margin, and the placeholder is also 90
                    // high.
                    layoutParamsHasThumb = new LinearLayout.LayoutParams(Constants.getPx(120, activity), ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParamsHasThumb.setMargins(Constants.getPx(7, activity), 0, 0, 0);
                    layoutParamsThumbPlaceholder = new LinearLayout.LayoutParams(Constants.getPx(120, activity), Constants.getPx(90, activity));
                    layoutParamsThumbPlaceholder.setMargins(Constants.getPx(7, activity), 0, 0, 0);
                }else{
                    layoutParamsHasThumb = layoutParamsNoThumb;
                    layoutParamsThumbPlaceholder = layoutParamsNoThumb;
                }
                // Binding the click in the constructor means each holder keeps one listener across
                // every item it shows.
                itemView.setOnClickListener(this);
            }catch (ClassCastException|NullPointerException e){
                e.printStackTrace();
            }
        }

        /**
         * Passes the current element, the tab number and the adapter-wide ad. If
         * getAdapterPosition returns NO_POSITION during a pending layout, the lookup throws
         * JSONException, which is printed.
         */
        @Override
        public void onClick(View view) {
            if (mListItemClickListener != null){
                try{
                    mListItemClickListener.onListItemClick(dataArr.getJSONObject(getAdapterPosition()), which, adItem);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holder for poll rows. infoBlock and separatorView are hidden together when the row has no
     * date, views or comments.
     */
    private class RecyclerViewHolderPoll extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView title;
        private TextView numberOfView;
        private TextView numberOfComments;
        private TextView shortDesc;
        private TextView date;
        private RelativeLayout infoBlock;
        private View separatorView;

        RecyclerViewHolderPoll(View itemView) {
            super(itemView);
            try{
                title = (TextView) itemView.findViewById(R.id.title);
                shortDesc = (TextView) itemView.findViewById(R.id.short_desc);
                numberOfView = (TextView) itemView.findViewById(R.id.view_number);
                numberOfComments = (TextView) itemView.findViewById(R.id.comment);
                date = (TextView) itemView.findViewById(R.id.date);
                infoBlock = (RelativeLayout) itemView.findViewById(R.id.info_block);
                separatorView = itemView.findViewById(R.id.separator);
                itemView.setOnClickListener(this);
            }catch (ClassCastException|NullPointerException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            if (mListItemClickListener != null){
                try {
                    // Poll clicks pass SPECIAL_RECYCLER_ITEM in place of the tab number.
                    mListItemClickListener.onListItemClick(dataArr.getJSONObject(getAdapterPosition()), Constants.SPECIAL_RECYCLER_ITEM, adItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holder for ad banners. It keeps its own ad so clicks and late image loads follow the ad it
     * currently shows.
     */
    private class RecyclerViewHolderAd extends RecyclerView.ViewHolder implements View.OnClickListener{

        private ConstraintLayout adRootLayout;
        private ImageView adImageBlock;
        /**
         * Set on each bind and compared by identity in the Glide callbacks to drop results for an
         * ad this holder no longer shows.
         */
        private AdItem adItem;

        RecyclerViewHolderAd(View itemView) {
            super(itemView);
            try{
                adRootLayout = (ConstraintLayout) itemView.findViewById(R.id.banner_item_root);
                adImageBlock =  (ImageView) itemView.findViewById(R.id.banner_image);
                itemView.setOnClickListener(this);
            } catch (ClassCastException|NullPointerException e){
                e.printStackTrace();
            }
        }

        /**
         * Open type 1 opens the ad URL with ACTION_VIEW in a new task. An empty URL, "#", or a
         * null activity does nothing. Type 2 forwards the row and this holder's ad to the
         * listener. Any other type is ignored.
         */
        @Override
        public void onClick(View view) {
            try {
                if (adItem != null) {
                    if (adItem.getOpenType() == 1
                            && adItem.getUrl() != null
                            && !adItem.getUrl().matches("")
                            && !adItem.getUrl().matches("#")
                            && activity != null) {
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.getUrl()));
                        linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(linkIntent);
                    } else if (adItem.getOpenType() == 2 && mListItemClickListener != null) {
                        mListItemClickListener.onListItemClick(dataArr.getJSONObject(getAdapterPosition()), Constants.SPECIAL_RECYCLER_ITEM, adItem);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Footer holder. Its progress bar is tinted on each bind.
     */
    private class RecyclerViewHolderFooter extends RecyclerView.ViewHolder{

        private ProgressBar progressBar;

        RecyclerViewHolderFooter(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.footer_progress_bar);
        }
    }

    /**
     * Called from onBindViewHolder when the last position is bound with a footer enabled.
     */
    public void setOnBottomReachedListener(AppInterface.OnBottomReachedListener onBottomReachedListener){
        this.onBottomReachedListener = onBottomReachedListener;
    }

    /**
     * Only sendAdShowInfo sets this, to true before sending.
     */
    private void setShowInfoSend(boolean showInfoSend){
        this.showInfoSend = showInfoSend;
    }

    /**
     * Shared by all three clickable holder kinds.
     */
    public void setOnItemTapListener(AppInterface.OnListItemClickListener listItemClickListener){
        this.mListItemClickListener = listItemClickListener;
    }

    /**
     * With a footer, the last element is the footer's slot, so the date comes from the one before
     * it. For example, with 11 elements it comes from index 9. A missing timestamp or an
     * unreadable index, such as -1 with a single element, gives "0".
     */
    public String getLastNewsDate(){
        try {
            if (withFooter){
                return dataArr.getJSONObject(dataArr.length() - 2).has("timestamp")
                        ? dataArr.getJSONObject(dataArr.length() - 2).getString("timestamp")
                        : "0";
            }
            return dataArr.getJSONObject(dataArr.length()-1).has("timestamp")
                    ? dataArr.getJSONObject(dataArr.length()-1).getString("timestamp")
                    : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "0";
    }
    /**
     * Returns the timestamp of the first position not in specialItemsPos. If every position is
     * special, it falls back to index 0. A missing "timestamp" makes getString throw, which gives
     * "0".
     */
    public String getFirstNewsDate(){
        try {
            if (specialItemsPos.size() > 0){
                for (int i = 0; i < dataArr.length(); i++){
                    if (specialItemsPos.get(i, -1) == -1){
                        return dataArr.getJSONObject(i).getString("timestamp");
                    }
                }
            }
            return dataArr.getJSONObject(0).getString("timestamp");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Returns the live array, so changes made through it affect the adapter directly.
     */
    public JSONArray getItems(){
        return dataArr;
    }

    /**
     * Replaces the reference without notifying RecyclerView.
     */
    public void setItems(JSONArray dataArr){
        this.dataArr = dataArr;
    }

    /**
     * Overwrites the element at position. The platform JSONArray fills any gap with nulls when
     * position is past the end. No change is notified.
     */
    public void setItem(JSONObject item, int position) throws JSONException {
        dataArr.put(position, item);
    }

    /**
     * direction 2 passes the incoming items to concatArray ahead of the current ones. Any other
     * value appends them one by one at the end.
     */
    public void addItems(JSONArray dataArr, int direction) throws JSONException {
        if (direction == 2){
            this.dataArr = Constants.concatArray(dataArr, this.dataArr);
        } else{
            // Items are appended to the same array object in their incoming order.
            for (int i = 0; i < dataArr.length(); i++){
                this.dataArr.put(dataArr.get(i));
            }
        }
    }
    /**
     * On KitKat and later, JSONArray.remove deletes in place. Older builds rebuild a new array
     * from Constants.asList without that position. Either way notifyItemRemoved follows, but
     * specialItemsPos keeps its old positions.
     */
    public void remove(int position) throws JSONException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dataArr.remove(position);
        } else {
            List<JSONObject> list = Constants.asList(dataArr);
            list.remove(position);
            JSONArray remainingItems = new JSONArray();
            for (JSONObject jsonObject : list){
                remainingItems.put(jsonObject);
            }
            dataArr = remainingItems;
        }
        // Tells RecyclerView to animate the removal and shift the rows after position.
        notifyItemRemoved(position);
    }
}
