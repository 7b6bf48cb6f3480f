/*
 * Shows one tab of a news feed in a RecyclerView. It loads JSON arrays of items over HTTP with
 * OkHttp, caches them in SharedPreferences, and falls back to that cache when offline or when
 * auto-refresh is off. onCreateView picks the data source: an adapter the app object kept from an
 * earlier view of this tab, a network load, or the cache. getNews builds the request and posts the
 * response to the main thread, where setNews either builds a new adapter or, on the last-news tab,
 * appends older or prepends newer pages. The loading flag is shared by swipe, menu, retry, banner,
 * bottom-reached and periodic-check entry points so loads do not overlap, and a static ad item is
 * shared by all instances, with a listener told when it changes.
 */
package org.alrelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.akipressad.AkipressAd;
import org.alrelia.ui.AkiRecyclerAdapter;
import org.alrelia.utils.AppInterface;
import org.alrelia.utils.BadgeUtils;
import org.alrelia.utils.Constants;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host context must implement OnListItemClickListener, which onAttach checks. The tab index is
 * read from the "which" argument. The instance also serves as its own swipe-refresh listener and
 * tab-reselect listener.
 */
public class PageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AppInterface.OnTabListener {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private AkiRecyclerAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    private ProgressBar mNewsLoadingBar;
    private LinearLayout mErrorBlock;
    private AppInterface.OnListItemClickListener mListItemClickListener;
    private AppBarLayout appBarLayout;
    /**
     * loading is set before each request and cleared in setNews or showCacheItems; the handlers
     * check it to skip a second load. cachedItemsShown marks that the list holds cached items,
     * which blocks paging at the bottom and makes a banner tap do a full reload instead of
     * fetching a newer page.
     */
    private boolean loading = false, cacheEnabled = true, cachedItemsShown = false;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private OrientationEventListener orientationEventListener;
    /**
     * which is this tab's index from the arguments. lastNewsCnt is the count of newer items from
     * the last periodic check; while it is above zero, the next setNews on the last-news tab
     * clears it and resets the banner.
     */
    private int which, lastNewsCnt = 0, realTimeTab = Constants.NOW_READING_TAB_NUM, lastNewsTab = Constants.LAST_NEWS_TAB_NUM;
    private LinearLayout newNewsBlock;
    private TextView numberOfNewNews;
    private ImageView newNewsRefreshIcon;
    private ProgressBar newNewsProgressBar;
    private Handler newNewsCheckHandler;
    /**
     * Static, so every tab instance sees the same ad item. getSpecialItems sets or clears it, and
     * addAdToAdapter copies it into tabs other than the first.
     */
    private static JSONObject feedAdItemObj;
    /**
     * Set by the host and told through onNotifyAdapter each time getSpecialItems changes
     * feedAdItemObj.
     */
    private AppInterface.FeedListener feedListener;

    public static PageFragment newInstance() {
        return new PageFragment();
    }

    public void setFeedListener(AppInterface.FeedListener feedListener) {
        this.feedListener = feedListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tab indices start as realTimeTab 0 and lastNewsTab 1. If the default tab is 1, tab 1 becomes
        // the real-time tab and last news moves to tab 0. Example: default 1 gives realTimeTab 1
        // and lastNewsTab 0.
        if (AkiApp.getInstance().getDefaultTab() == lastNewsTab) {
            realTimeTab = lastNewsTab;
            lastNewsTab = 0;
        }
        // Needed so that onOptionsItemSelected receives the refresh action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is created in onCreateView, so this relies on the view being created before
        // the fragment resumes.
        orientationEventListener.enable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter and first visible position are stored in the app object under this tab
        // index, so the next onCreateView for this tab can reuse them without a network load.
        AkiApp.getInstance().setNewsAdapter(which, mAdapter);
        AkiApp.getInstance().setLastFirstVisiblePositions(which, getFirstVisibleItemPos());
        orientationEventListener.disable();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_page, container, false);
        // Taken from the activity rather than the fragment view; it is used to expand the app bar
        // when the error block appears.
        appBarLayout = getActivity().findViewById(R.id.app_bar_layout);

        mSwipeLayout = view.findViewById(R.id.swipe_layout);
        mSwipeLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(AkiApp.getInstance(), R.color.colorPrimaryDark));
        mSwipeLayout.setColorSchemeResources(android.R.color.white);
        mSwipeLayout.setOnRefreshListener(this);

        mRecyclerView = view.findViewById(R.id.main_recycler);
        mRecyclerView.setHasFixedSize(true);
        // Smooth scrolls use a custom scroller that takes 100 divided by the screen dpi
        // milliseconds per pixel. Example: at 480 dpi that is about 0.21 ms per pixel, so 1000
        // pixels take about 208 ms.
        mLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(AkiApp.getInstance()) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return 100f / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        mRecyclerView.setLayoutManager(mLayoutManager);

        try {
            // With no arguments the NullPointerException is caught and which keeps its default of
            // 0.
            which = getArguments().getInt("which");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The stored adapter is taken and its slot cleared, so it is reused only once; a later
        // view creation needs another onPause to store one again.
        if (AkiApp.getInstance().getNewsAdapter(which) != null) {
            mAdapter = AkiApp.getInstance().getNewsAdapter(which);
            AkiApp.getInstance().setNewsAdapter(which, null);
        }

        mErrorBlock = view.findViewById(R.id.error_block);

        ImageView retryButton = view.findViewById(R.id.retry_image_btn);

        mNewsLoadingBar = view.findViewById(R.id.news_loading_bar);
        mNewsLoadingBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadFragment();
            }
        });

        sharedPref = AkiApp.getInstance().getSharedPref();

        boolean refresh = sharedPref.getBoolean(getString(R.string.pref_refresh), true);
        // The real-time tab never caches; other tabs cache unless the preference is off. The
        // editor exists only when caching is on, and cacheNewsItems touches it only then.
        cacheEnabled = which != realTimeTab && sharedPref.getBoolean(getString(R.string.pref_cache), true);
        if (cacheEnabled) {
            editor = sharedPref.edit();
        }

        // Order of choice: online with a kept adapter reuses it and restores its position; online
        // without one loads from the network if the refresh preference is on, else shows the
        // cache; offline always shows the cache.
        if (Constants.isNetworkAvailable(AkiApp.getInstance())) {
            if (mAdapter != null) {
                showStateBlocks(false, 2, 0);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                mAdapter.setOnItemTapListener(mListItemClickListener);
                scrollToLastFirstVisiblePosition();

            } else {
                if (refresh) {
                    loading = true;
                    getNews(0);
                } else {
                    showCacheItems();
                }
            }
        } else showCacheItems();

        newNewsBlock = view.findViewById(R.id.new_news_block);
        // Only the last-news tab wires the new-items banner and starts the periodic count check.
        if (which == lastNewsTab) {
            newNewsRefreshIcon = view.findViewById(R.id.new_news_refresh_icon);
            newNewsProgressBar = view.findViewById(R.id.new_news_progress_bar);
            newNewsBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (loading) {
                        return;
                    }
                    if (Constants.isNetworkAvailable(AkiApp.getInstance())) {
                        if (cachedItemsShown) {
                            reloadFragment();
                        } else {
                            loading = true;
                            newNewsRefreshIcon.setVisibility(View.GONE);
                            newNewsProgressBar.setVisibility(View.VISIBLE);
                            // Fewer than 20 newer items are fetched as a newer page (direction 2)
                            // and prepended; 20 or more reload the whole list. Example: a count of
                            // 7 calls getNews(2), while 20 or 25 call getNews(0).
                            getNews(lastNewsCnt < 20 ? 2 : 0);
                        }
                    } else {
                        showHideNewNewsBlock(false);
                    }
                }
            });
            numberOfNewNews = view.findViewById(R.id.number_of_new_news);

            // This handler is bound to the thread running onCreateView. The task reschedules
            // itself, so the first check comes after 3 minutes and then repeats every 3 minutes
            // until onDestroyView. Checks are skipped while offline or loading.
            newNewsCheckHandler = new Handler();
            newNewsCheckHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Constants.isNetworkAvailable(AkiApp.getInstance().getApplicationContext()) && !loading) {
                            countNewNewsNum();
                        }
                        newNewsCheckHandler.postDelayed(this, Constants.LAST_NEWS_CHECK_INTERVAL); //check for new news every 3 min
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }, Constants.LAST_NEWS_CHECK_INTERVAL);
        }

        // Saves the first fully visible position on every orientation reading, so the position
        // survives a rotation. It is enabled in onResume and disabled in onPause.
        orientationEventListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int i) {
                AkiApp.getInstance().setLastFirstVisiblePositions(which, getFirstVisibleItemPos());
            }
        };

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The new-item check belongs to this view; a new view starts its own.
        if (newNewsCheckHandler != null) {
            newNewsCheckHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onRefresh() {
        // A swipe during a running load is dropped and its spinner hidden, leaving the current
        // load as the only one.
        if (loading) {
            mSwipeLayout.setRefreshing(false);
            return;
        }
        if (mSwipeLayout.isEnabled()) {
            mSwipeLayout.setRefreshing(true);
            reloadFragment();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Both a failed cast and a null context end in a ClassCastException that names the
            // host.
            mListItemClickListener = (AppInterface.OnListItemClickListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement OnListItemClickListener");
        } catch (NullPointerException e) {
            throw new ClassCastException(context.toString() + " must implement OnListItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a reattached fragment does not take the list for cached data.
        if (cachedItemsShown) {
            cachedItemsShown = false;
        }
        mListItemClickListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_refresh:
                // Returning false while loading leaves the menu event unconsumed and starts no
                // second load.
                if (loading) {
                    return false;
                }
                reloadFragment();
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Setting the same adapter again makes the RecyclerView rebind its views for the new
        // configuration; then the position saved by the orientation listener is restored.
        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
            scrollToLastFirstVisiblePosition();
        }
    }

    /**
     * Returns 0 when there is no adapter or the list is empty; otherwise it can return
     * RecyclerView.NO_POSITION (-1) when no item is fully visible.
     */
    private int getFirstVisibleItemPos() {
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        } else return 0;
    }

    /**
     * Scrolls only when the saved position is above 0, then stores 0 so the jump happens once.
     * Example: a saved 12 with 30 items scrolls to 12 and stores 0; a saved 0 does nothing.
     */
    private void scrollToLastFirstVisiblePosition() {
        int lastPosition;
        try {
            lastPosition = AkiApp.getInstance().getLastFirstVisiblePosition(which);
            if (mAdapter != null && mAdapter.getItemCount() > 0 && lastPosition > 0) {
                mRecyclerView.getLayoutManager().scrollToPosition(lastPosition);
                AkiApp.getInstance().setLastFirstVisiblePositions(which, 0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void reloadFragment() {
        // Online: hide the banner and start a full load. Offline: stop the swipe spinner and show
        // the cache, which falls back to the error block when caching is off or the cache is
        // empty.
        if (Constants.isNetworkAvailable(getActivity())) {
            showHideNewNewsBlock(false);
            loading = true;
            getNews(0);
        } else {
            if (mSwipeLayout.isRefreshing()) {
                mSwipeLayout.setRefreshing(false);
            }
            showCacheItems();
        }
    }

    /**
     * The loading parameter shadows the field. status 2 means data or a normal state, and 1 means
     * an error. direction 0 is a full load, 1 loads the next (older) page and 2 loads newer items.
     */
    private void showStateBlocks(boolean loading, int status, int direction) {
        try {
            // Returns early once detached, since getResources and the views are not usable then.
            if (!isAdded()) {
                return;
            }
            // The center progress bar shows only at the start of a full load that the swipe
            // spinner is not already showing; every other call hides it.
            if ((loading && direction == 0 && !mSwipeLayout.isRefreshing()) && status == 2) {
                mNewsLoadingBar.setVisibility(View.VISIBLE);
            } else {
                if (mNewsLoadingBar.getVisibility() == View.VISIBLE) {
                    mNewsLoadingBar.setVisibility(View.GONE);
                }
            }

            // Any state except a failed full load shows the list and hides the error block.
            if (!(status == 1 && direction == 0)) {
                if (mErrorBlock.getVisibility() == View.VISIBLE) {
                    mErrorBlock.setVisibility(View.GONE);
                }
                if (mRecyclerView.getVisibility() == View.GONE) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed full load with no adapter shows the error block and expands the app
                // bar. With an adapter, the old items stay on screen and a toast says the refresh
                // failed; the real-time tab also rebinds its adapter.
                if (loading) {
                    if (mSwipeLayout.isRefreshing()) {
                        mSwipeLayout.setRefreshing(false);
                    }
                    if (mAdapter == null) {
                        mErrorBlock.setVisibility(View.VISIBLE);
                        appBarLayout.setExpanded(true, true);
                        if (mRecyclerView.getVisibility() == View.VISIBLE) {
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    } else {
                        if (which == realTimeTab) {
                            mRecyclerView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(AkiApp.getInstance(), this.getResources().getString(R.string.cannot_refresh_news_feed), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A failed full load reported with loading false still shows the list rather
                    // than the error block.
                    if (mErrorBlock.getVisibility() == View.VISIBLE) {
                        mErrorBlock.setVisibility(View.GONE);
                    }
                    if (mRecyclerView.getVisibility() == View.GONE) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Only the end of a full load stops the swipe spinner; calls made at the start of a
            // load leave it running.
            if (!loading && direction == 0) {
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }

        } catch (NullPointerException | IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Picks the URL by tab and direction, fills the form fields and sends the request
     * asynchronously. Each outcome reaches setNews on the main thread, with null for network
     * failures and error statuses. Older (1) and newer (2) pages append the date of the adapter's
     * last or first item, so they need an adapter; a NullPointerException from that is caught
     * below before any request is sent.
     */
    private void getNews(final int direction) {
        try {
            // Default URL for a full load of the last-news tab and for any tab not matched below;
            // formatApiUrl fills the %1$s slot.
            String url = Constants.formatApiUrl("https://news-portal.example/app.php?v=%1$s&p=46", AkiApp.getInstance(), 0);

            if (which == realTimeTab) {
                url = Constants.formatApiUrl("https://news-portal.example/app.php?v=%1$s&p=46&real_time", AkiApp.getInstance(), 0);
            } else if (which == lastNewsTab) {
                if (direction == 1) {
                    url = Constants.formatApiUrl("https://news-portal.example/app.php?v=%1$s&p=46&next=", AkiApp.getInstance(), 0) + mAdapter.getLastNewsDate();
                } else if (direction == 2) {
                    url = Constants.formatApiUrl("https://news-portal.example/app.php?v=%1$s&p=46&prev=", AkiApp.getInstance(), 0) + mAdapter.getFirstNewsDate();
                }
            } else if (which == Constants.TOP_NEWS_TAB_NUM) {
                url = Constants.formatApiUrl("https://news-portal.example/app.php?v=%1$s&p=46&top", AkiApp.getInstance(), 0);
            }
            // Shows the loading state before sending; for direction 0 with no swipe running this
            // is the center progress bar.
            showStateBlocks(true, 2, direction);

            if (direction == 1) {
                // An older-page load shows the adapter's footer spinner, which setNews hides
                // again.
                showHideFooterBlock(true);
            }
            OkHttpClient client = AkiApp.getInstance().getClient();

            FormBody.Builder builder = new FormBody.Builder();

            // Only the first tab asks for special items and ads. It sends the shown ad ids and
            // times read from JSON preferences under the feed target key, with the given defaults
            // when nothing is stored.
            if (isFirstTab()) {

                builder.add("accept_special", "1");

                String target = String.valueOf(AkipressAd.FEED_TARGET);
                String ids = getAdPrefValue(target, R.string.pref_showed_ad_ids, "0");
                String times = getAdPrefValue(target, R.string.pref_showed_ad_time, target + ":0");
                builder
                        .add("accept_ad", "1")
                        .add("target", target)
                        .add("ad_ids", ids)
                        .add("showed_ad_time", times);
            }
            // Signed-in users add the ln, te and md fields to the same form.
            if (AkiApp.getInstance().userAuthed()) {
                String username = AkiApp.getInstance().getUserLogin(),
                        userToken = AkiApp.getInstance().getUserToken();
                builder
                        .add("ln", username)
                        .add("te", userToken)
                        .add("md", "1005");
            }

            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            // enqueue runs the call on OkHttp's worker threads, so both callbacks post to a
            // main-looper Handler before touching views or fields.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setNews(direction, null);
                        }
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        // An error status ends the load as a failed request does.
                        response.close();
                        onFailure(call, new IOException("Unexpected code " + response));
                    } else {
                        try {
                            final ResponseBody body = response.body();
                            // The body is read on the worker thread and only the string crosses to
                            // the main thread. A null body posts null, which setNews treats as a
                            // failure.
                            final String responseString = body != null ? body.string() : null;
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setNews(direction, responseString);
                                    } catch (Exception e) {
                                        // Any exception thrown by setNews shows the failure state
                                        // for this direction.
                                        showStateBlocks(true, 1, direction);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread. A null res means failure. An empty array changes nothing, except on
     * the first tab with no items, where it shows the error block. Otherwise a paged last-news
     * load extends the adapter, and every other case builds a new adapter.
     */
    private void setNews(int direction, String res) {

        // A positive count from the periodic check is cleared here whatever the direction, and the
        // banner is reset to its icon and hidden; only when there is no count does an older-page
        // response hide the footer spinner.
        if (which == lastNewsTab) {
            if (lastNewsCnt > 0) {
                lastNewsCnt = 0;
                newNewsRefreshIcon.setVisibility(View.VISIBLE);
                newNewsProgressBar.setVisibility(View.GONE);
                showHideNewNewsBlock(false);
            } else if (direction == 1) {
                showHideFooterBlock(false);
            }
        }

        JSONArray newsItems;
        if (res != null) {
            // Data arrived, so the loading indicators and any error block are cleared before
            // parsing.
            showStateBlocks(false, 2, direction);
            try {
                newsItems = new JSONArray(res);
                if (newsItems.length() > 0) {
                    // Empty placeholder item appended after the news items
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(new JSONObject());
                    // Paging applies only on the last-news tab with an adapter and the loading
                    // flag still set; otherwise the response is handled as a first load and
                    // replaces the adapter.
                    if (which == lastNewsTab && direction > 0 && mAdapter != null && loading) { /* On Pagination (Next or Previous) */
                        loading = false;
                        // pos is where changes start. Example: with 21 items (20 news plus the
                        // placeholder), an older page sets pos 20; the placeholder at 20 is
                        // removed and the new items plus a new placeholder are added from there.
                        int pos = (direction == 1) ? mAdapter.getItemCount() - 1 : 0;
                        if (direction == 1) {
                            mAdapter.remove(mAdapter.getItemCount() - 1);
                            mAdapter.addItems(Constants.concatArray(newsItems, jsonArray), direction);
                        } else if (direction == 2) {
                            // With special items present, the adapter is reset to its normal items
                            // only. jsonArray, holding the placeholder and the special items
                            // placed at their old indices, is joined before the new items and
                            // added with direction 2.
                            if (mAdapter.getSpecialItemsPos().size() > 0) {
                                SparseIntArray specialItemsPos = mAdapter.getSpecialItemsPos();
                                JSONArray newNewsItems = new JSONArray();
                                JSONObject nObj;
                                boolean posSet = false;

                                // Move Special Items to the Top
                                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                                    nObj = mAdapter.getItemAt(i);
                                    // Let's check if it's a special Item
                                    if (specialItemsPos.get(i, -1) > -1) {
                                        // Is JSonObject valid?
                                        if (nObj != null && nObj.length() > 0 && nObj.has("special") && (nObj.has("type") || nObj.has("special_type"))) {
                                            // Keep the special item at the same index
                                            jsonArray.put(i, nObj);
                                        }
                                    } else {
                                        // Set the Position
                                        if (!posSet) {
                                            // pos becomes the index of the first normal item,
                                            // where the changed range starts.
                                            pos = i;
                                            posSet = true;
                                        }
                                        // Save Only Normal Items, Ignore Special Items
                                        newNewsItems.put(nObj);
                                    }
                                }
                                mAdapter.setItems(newNewsItems);
                                mAdapter.addItems(Constants.concatArray(jsonArray, newsItems), direction);
                            } else {
                                mAdapter.addItems(newsItems, direction);
                            }
                        } else {
                            mAdapter.addItems(newsItems, direction);
                        }

                        if (direction == 1) {
                            // The animator is removed for the insert so the appended page does not
                            // animate in, then a default animator is put back.
                            mRecyclerView.setItemAnimator(null);
                            mAdapter.notifyItemRangeInserted(pos, mAdapter.getItemCount() - pos);
                            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        } else if (direction == 2) {
                            // Newer items rebind from pos on, and the list jumps to the top so
                            // they are seen.
                            mAdapter.notifyItemRangeChanged(pos, mAdapter.getItemCount());
                            mLayoutManager.scrollToPositionWithOffset(0, 0);
                        }

                        // The grown list replaces the cached copy.
                        cacheNewsItems();
                    } else { /* First Load */
                        // Tabs other than the first put the shared ad item at the front of their
                        // list when one is known.
                        if (!isFirstTab() && feedAdItemObj != null && feedAdItemObj.length() > 0) {
                            newsItems = Constants.concatArray(new JSONArray().put(feedAdItemObj), newsItems);
                        }
                        // Only the last-news tab gets the trailing placeholder and paging. Special
                        // positions are read from the new items, which can also update the shared
                        // ad item.
                        mAdapter = new AkiRecyclerAdapter(getActivity(), (which == lastNewsTab) ? Constants.concatArray(newsItems, jsonArray) : newsItems, getSpecialItems(newsItems, 1), which == lastNewsTab, getWhichTab());
                        mRecyclerView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        mAdapter.setOnItemTapListener(mListItemClickListener);
                        cacheNewsItems();
                        // Reaching the bottom starts an older-page load unless a load is running.
                        // Offline, or while cached items are shown, the footer is hidden and the
                        // loading state cleared instead.
                        mAdapter.setOnBottomReachedListener(new AppInterface.OnBottomReachedListener() {
                            @Override
                            public void onBottomReached(int position) {
                                try {
                                    if (!loading) {
                                        if (Constants.isNetworkAvailable(AkiApp.getInstance()) && !cachedItemsShown) {
                                            loading = true;
                                            new EventHandler().loadData();
                                        } else {
                                            showHideFooterBlock(false);
                                            showStateBlocks(false, 2, 0);
                                        }
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Reset badge, send info to the api, etc.
                        if (isFirstTab()) {
                            if (AkiApp.getInstance() != null && getActivity() != null) {
                                AkiApp.getInstance().setNotCount(0);
                                BadgeUtils.clearBadge(AkiApp.getInstance());
                                // Send User Device info to the Api about the Device Status
                                AkiApp.getInstance().sendUserDeviceInfo();

                                // Request Ad
                                if (getActivity().findViewById(R.id.root_constraint_layout) != null && getActivity().findViewById(R.id.akipress_admob) != null) {
                                    // The fullscreen and bottom-feed ads are requested only when
                                    // both views exist in the activity.
                                    AkiApp.getInstance().getAkipressAd(AkiApp.getInstance(), getActivity().findViewById(R.id.root_constraint_layout), AkipressAd.FULLSCREEN_TARGET, AkipressAd.BOTTOM_FEED_TARGET, "0_0");
                                }
                            }
                        }
                    }

                } else {
                    if (isFirstTab() && (mAdapter == null || mAdapter.getItemCount() == 0)) {
                        showStateBlocks(true, 1, direction);
                        loading = false;
                        return;
                    }
                }
                loading = false;
            } catch (JSONException | NullPointerException | NetworkOnMainThreadException | IndexOutOfBoundsException e) {
                // Parse and adapter errors end the load as a failure.
                loading = false;
                showStateBlocks(true, 1, direction);
                e.printStackTrace();
            }
        } else {
            loading = false;
            showStateBlocks(true, 1, direction);
        }
    }

    /**
     * True when this tab is the default tab, or when no default is set (-1) and this is the
     * real-time tab.
     */
    private boolean isFirstTab() {
        return (AkiApp.getInstance().getDefaultTab() == which || (AkiApp.getInstance().getDefaultTab() == -1 && which == realTimeTab));
    }

    private int getWhichTab() {
        // 1 for the last news tab, 2 for the top news tab, 0 otherwise
        return (which == lastNewsTab) ? Constants.LAST_NEWS_TAB_NUM : (which == Constants.TOP_NEWS_TAB_NUM) ? Constants.TOP_NEWS_TAB_NUM : Constants.NOW_READING_TAB_NUM;
    }

    private SparseIntArray getSpecialItems(JSONArray newsItems, int withAds) {
        // withAds == 1 when the items come from the API
        // Collect the positions of all special items
        SparseIntArray specialItems = new SparseIntArray();
        // Returns a map from list index to special type. adFound tracks whether the list held any
        // ad; without one, a stored ad item is cleared below.
        boolean adFound = false;
        JSONObject obj;
        try {
            for (int i = 0; i < newsItems.length(); i++) {
                obj = newsItems.getJSONObject(i);
                // Only items whose special value parses to 1 are special.
                if (obj.has("special") && Integer.valueOf(obj.getString("special")) == 1) {
                    // Check Type
                    if (obj.has("type") && obj.getString("type").matches("poll")) {
                        // Poll Type: Update User Vote Option
                        AkiApp.getInstance().setUserCanVote(obj.has("can_vote") && obj.get("can_vote") instanceof Boolean && obj.getBoolean("can_vote"));

                        // Stores the user's vote for this poll when both ids are present.
                        if (obj.has("id") && obj.has("vote_id"))
                            AkiApp.getInstance().setUserVote(obj.getInt("id"), obj.getInt("vote_id"));

                        // p_poll equal to 1 overrides the values set above: voting is allowed and
                        // the stored vote is reset to 0 and 0.
                        if (obj.has("p_poll") && obj.get("p_poll") instanceof Integer && obj.getInt("p_poll") == 1) {
                            AkiApp.getInstance().setUserCanVote(true);
                            AkiApp.getInstance().setUserVote(0, 0);
                        }
                        specialItems.put(i, Constants.TYPE_SPECIAL_POLL);
                    } else {
                        // Ad item
                        if (obj.has("special_type") && obj.getString("special_type").matches("ad")) {
                            // The ad is taken when none is stored, or when this is the first tab's
                            // API data, so the first tab's fresh ad replaces an older one. Each
                            // change notifies the listener.
                            if (feedAdItemObj == null || feedAdItemObj.length() == 0 || (isFirstTab() && withAds == 1)) {
                                feedAdItemObj = obj;
                                setAdOnAllTabs();
                            }
                            adFound = true;
                            specialItems.put(i, Constants.TYPE_SPECIAL_AD);
                        }
                    }
                }
            }

            // A list with no ad clears a stored ad item that has special_type and notifies the
            // listener.
            if (!adFound && feedAdItemObj != null && feedAdItemObj.has("special_type")) {
                feedAdItemObj = null;
                setAdOnAllTabs();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return specialItems;
    }

    private void setAdOnAllTabs() {
        if (feedListener != null) {
            feedListener.onNotifyAdapter();
        }
    }

    /**
     * Called from outside the class when the shared ad changes; the first tab is never changed
     * here. With an ad, every recorded special position gets the ad item; with none recorded, it
     * is added with direction 2 and the positions are recomputed. With no ad, every recorded
     * special item is removed.
     */
    void addAdToAdapter() {
        if (!isFirstTab() && mAdapter != null) {
            try {
                if (feedAdItemObj != null) {
                    JSONArray jsonArray = new JSONArray().put(feedAdItemObj);
                    if (mAdapter.getSpecialItemsPos().size() > 0) {
                        SparseIntArray specialItemsPos = mAdapter.getSpecialItemsPos();
                        for (int i = 0; i < specialItemsPos.size(); i++) {
                            if (specialItemsPos.get(specialItemsPos.keyAt(i), -1) > -1) {
                                mAdapter.setItem(feedAdItemObj, specialItemsPos.keyAt(i));
                                mAdapter.notifyItemChanged(specialItemsPos.keyAt(i));
                            }
                        }
                    } else {
                        mAdapter.addItems(jsonArray, 2);
                        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
                        // Store Item Positions
                        mAdapter.setSpecialItemsPos(getSpecialItems(mAdapter.getItems(), 2));
                    }
                } else {
                    if (mAdapter.getSpecialItemsPos().size() > 0) {
                        SparseIntArray specialItemsPos = mAdapter.getSpecialItemsPos();
                        // From the last position down, so the earlier ones stay in place; remove()
                        // announces each removal.
                        for (int i = specialItemsPos.size() - 1; i >= 0; i--) {
                            mAdapter.remove(specialItemsPos.keyAt(i));
                        }

                        mAdapter.setSpecialItemsPos(new SparseIntArray());
                        // The adapter's own ad item is cleared as well.
                        mAdapter.setAdItem(null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server how many items are newer than the first item's date. The banner is hidden
     * first and shown again on a positive integer, with the text capped at 20+. Example: a
     * response of 35 shows "20+" and stores 35, so a banner tap does a full reload. A non-numeric
     * response is caught and leaves the count unchanged.
     */
    private void countNewNewsNum() {
        try {
            showHideNewNewsBlock(false);
            if (mAdapter != null) {
                String url = "https://news-portal.example/app.php?p=46&tm=" + mAdapter.getFirstNewsDate();

                OkHttpClient client = AkiApp.getInstance().getClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failures are only logged; the handler reschedules the next check either
                        // way.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("Unexpected code " + response);
                        } else {
                            String res;
                            try {
                                final ResponseBody body = response.body();
                                res = body != null ? body.string() : null;

                                if (res == null) return;

                                final String responseString = res;

                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Runs on the main thread because the count is read by
                                            // the banner's click handler and by setNews.
                                            lastNewsCnt = Integer.parseInt(responseString);
                                            if (lastNewsCnt > 0) {
                                                String displayText;
                                                displayText = String.valueOf(lastNewsCnt);
                                                if (lastNewsCnt > 20) {
                                                    displayText = "20+";
                                                }

                                                numberOfNewNews.setText(displayText);

                                                showHideNewNewsBlock(true);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (NullPointerException | NetworkOnMainThreadException e) {
            e.printStackTrace();
        }

    }

    /**
     * Showing the banner also switches it from its spinner back to the refresh icon, undoing the
     * state a banner tap set.
     */
    private void showHideNewNewsBlock(boolean show) {
        try {
            if (show && newNewsProgressBar.getVisibility() == View.VISIBLE) {
                newNewsRefreshIcon.setVisibility(View.VISIBLE);
                newNewsProgressBar.setVisibility(View.GONE);
            }
            newNewsBlock.setVisibility((show) ? View.VISIBLE : View.GONE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a real change: a visible footer is collapsed to height 0 and hidden, and a gone
     * footer is set to FOOTER_HEIGHT in pixels and shown. Repeated calls with the same value do
     * nothing.
     */
    private void showHideFooterBlock(boolean show) {
        try {
            if (mAdapter == null || mAdapter.getFooterView() == null) {
                return;
            }

            View fView = mAdapter.getFooterView();

            if ((fView.getVisibility() == View.VISIBLE && !show)) {
                ViewGroup.LayoutParams params = fView.getLayoutParams();
                params.height = Constants.getPx(show ? Constants.FOOTER_HEIGHT : 0, AkiApp.getInstance());
                fView.setLayoutParams(params);
                fView.setVisibility((show ? View.VISIBLE : View.GONE));
            } else if ((fView.getVisibility() == View.GONE && show)) {
                ViewGroup.LayoutParams params = fView.getLayoutParams();
                params.height = Constants.getPx(show ? Constants.FOOTER_HEIGHT : 0, AkiApp.getInstance());
                fView.setLayoutParams(params);
                fView.setVisibility((show ? View.VISIBLE : View.GONE));
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the adapter's full item list as a JSON string. The last-news tab uses its own key and
     * every other caching tab uses the top-news key. apply writes in the background. Nothing is
     * written while detached, when the listener is null. cachedItemsShown is cleared because the
     * list now holds fresh data.
     */
    private void cacheNewsItems() {
        if (cacheEnabled) {
            try {
                if (mListItemClickListener == null || mAdapter == null) {
                    return;
                }

                JSONArray items = mAdapter.getItems();
                int res = (which == lastNewsTab) ? R.string.aki_cached_last_news : R.string.aki_cached_top_news;
                editor.putString(getString(res), items.toString());
                editor.apply();
                cachedItemsShown = false;
            } catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends any load state and shows the saved list. If caching is off, or the cache is empty or
     * unreadable, the error block shows. Cached items already on screen are left as they are.
     */
    private void showCacheItems() {
        loading = false;
        if (!cacheEnabled) {
            showStateBlocks(true, 1, 0);
            return;
        }
        showStateBlocks(false, 2, 0);
        if (cachedItemsShown) {
            return;
        }
        try {
            int res = which == lastNewsTab ? R.string.aki_cached_last_news : R.string.aki_cached_top_news;
            JSONArray cachedItems = new JSONArray(sharedPref.getString(getString(res), "[]"));
            if (cachedItems.length() > 0) {
                // Cached items build an adapter without paging. The last-news cache ends with the
                // placeholder added at load time, so its last item is removed.
                mAdapter = new AkiRecyclerAdapter(getActivity(), cachedItems, getSpecialItems(cachedItems, 2), false, getWhichTab());
                mRecyclerView.setAdapter(mAdapter);

                if (which == lastNewsTab) {
                    mAdapter.remove(mAdapter.getItemCount() - 1);
                }

                mAdapter.notifyDataSetChanged();
                mAdapter.setOnItemTapListener(mListItemClickListener);
                cachedItemsShown = true;
            } else {
                showStateBlocks(true, 1, 0);
            }
        } catch (JSONException e) {
            showStateBlocks(true, 1, 0);
            e.printStackTrace();
        }
    }

    /**
     * Reads a JSON object stored as a string preference and returns the value under key. When the
     * key is absent, parsing fails or the preferences are not set, defaultVal is returned.
     */
    private String getAdPrefValue(String key, int prefKeyRes, String defaultVal) {
        try {
            if (sharedPref != null) {
                JSONObject jsonObject = Constants.getJSONObj(sharedPref.getString(getResources().getString(prefKeyRes), "{}"));
                if (jsonObject.has(key)) {
                    return jsonObject.getString(key);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultVal;
    }

    /**
     * loadData starts an older-page load; the bottom-reached listener calls it.
     */
    private class EventHandler extends RecyclerView.OnScrollListener {

        private void loadData() {
            getNews(1);
        }
    }

    @Override
    public void onTabReselected() {
        // Scroll to Top
        if (mAdapter != null && mRecyclerView != null && mLayoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
            // When more than 3 items exist and the first fully visible item is past index 3, the
            // list first jumps to index 3, so the slow custom smooth scroll covers only a short
            // distance. Example: at position 50 it jumps to 3, then animates to 0; at position 2
            // it only animates.
            int firstPos = (mAdapter.getItemCount() > 3 && mLayoutManager.findFirstCompletelyVisibleItemPosition() > 3) ? 3 : 0;
            if (firstPos > 0) {
                mRecyclerView.scrollToPosition(firstPos);
            }
            mRecyclerView.smoothScrollToPosition(0);
        }
    }
}
