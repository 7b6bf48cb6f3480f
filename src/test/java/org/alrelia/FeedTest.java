/*
 * Robolectric tests of the news feed against the stub server that each test starts first. They
 * open MainActivity and check its tabs and rows, pull a page to refresh while the server or
 * network is down, recreate the activity, and switch offline to a cached list. The last test binds
 * an AkiRecyclerAdapter by hand inside SearchActivity and rebinds holders to mimic recycling.
 * Helpers find a tab's list through StubServer.feedList and its PageFragment by the "which"
 * argument. Each asynchronous result is awaited through StubServer.waitFor with a condition.
 */
package org.alrelia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.alrelia.ui.AkiRecyclerAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Before
    public void startServer() throws Exception {
        // Each test class calls this in its @Before; ad() also calls it to get the base address it
        // prefixes to image paths.
        StubServer.start();
    }

    @Test
    public void mainActivityShowsTheServedFeedInItsTabs() throws Exception {
        // Reads what the server will serve before the activity asks for it, so the shown rows can
        // be compared with it.
        JSONArray served = new JSONArray(StubServer.get("real_time"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        String[] names = activity.getResources().getStringArray(R.array.tabs_default_real_time);
        // Three tabs are expected, and each tab's text must equal the default real-time tab name
        // at the same index.
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }

        // feedList can still return null, or a list with no adapter, before the first page's
        // fragment has loaded, so both are checked before children are awaited.
        StubServer.waitFor(() -> StubServer.feedList(activity, 0) != null
                && StubServer.feedList(activity, 0).getAdapter() != null);
        RecyclerView list = StubServer.feedList(activity, 0);
        StubServer.waitFor(() -> list.getChildCount() > 0);
        // The adapter's items also cover rows that are not laid out, so every title is checked
        // there; only the first title is checked against the texts of the rendered views.
        String shown = ((AkiRecyclerAdapter) list.getAdapter()).getItems().toString();
        for (int i = 0; i < served.length(); i++) {
            assertTrue(shown.contains(served.getJSONObject(i).getString("title")));
        }
        assertTrue(StubServer.texts(list).contains(served.getJSONObject(0).getString("title")));
    }

    @Test
    public void aFailedPullEndsWithTheToastAndTheNextPullLoads() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A pull needs a page that has already loaded once, so that a later change of adapter can
        // be told apart.
        StubServer.waitFor(() -> shown(activity, 0));
        RecyclerView list = StubServer.feedList(activity, 0);
        String failed = activity.getString(R.string.cannot_refresh_news_feed);

        // A pull that meets a server error, then one with no connection: each ends with the toast.
        try (AutoCloseable down = StubServer.unavailable()) {
            // The failed pull runs while the handle from unavailable is open; closing it at the
            // end of the try block ends the server error.
            page(activity, 0).onRefresh();
            StubServer.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        }
        // Without the reset, the first failure's toast would satisfy the next wait before the
        // second pull had finished.
        ShadowToast.reset();
        String server = System.getProperty("alrelia.server");
        // Nothing listens on port 1 of localhost, so the pull meets a connection failure. The
        // saved address is put back in finally so that the later pull, and the tests after this
        // one, reach the stub again.
        System.setProperty("alrelia.server", "http://127.0.0.1:1");
        try {
            page(activity, 0).onRefresh();
            StubServer.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("alrelia.server", server);
        }
        // Back online, the next pull loads the feed again.
        RecyclerView.Adapter<?> before = list.getAdapter();
        page(activity, 0).onRefresh();
        // A loaded pull shows up as a new adapter instance, so the comparison is by identity with
        // the adapter captured before the pull.
        StubServer.waitFor(() -> list.getAdapter() != before);
    }

    @Test
    public void afterARecreateTheShownPagesTakeTheTabReselectAndTheAdGoing() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both the top and latest pages must have loaded before the recreate, so that the
        // recreated activity's pages are the ones under test.
        StubServer.waitFor(() -> shown(controller.get(), 0) && shown(controller.get(), 1));
        MainActivity activity = controller.recreate().get();
        StubServer.waitFor(() -> shown(activity, 0) && shown(activity, 1));

        RecyclerView list = StubServer.feedList(activity, 0);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Scrolls to the last row and waits until the first fully visible position is past 0.
        // Selecting tab 0 again, which is already selected, must then bring the list back to
        // position 0.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        StubServer.waitFor(() -> layout.findFirstCompletelyVisibleItemPosition() > 0);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(0).select();
        StubServer.waitFor(() -> layout.findFirstCompletelyVisibleItemPosition() == 0);

        // Offline, the top tab shows its list kept without an ad: the shared ad goes, and the
        // latest tab drops its ad row, and that row only.
        AkiRecyclerAdapter latest = (AkiRecyclerAdapter) StubServer.feedList(activity, 1).getAdapter();
        // Waits until the latest tab's first item is an ad row, marked by special_type "ad".
        StubServer.waitFor(() -> "ad".equals(latest.getItemAt(0).optString("special_type")));
        // The count and the title at position 1 are kept to check the removal. With 10 items, for
        // example, the list must end with 9, and the old second item must now be first.
        int count = latest.getItemCount();
        String next = latest.getItemAt(1).getString("title");
        // A one-element array lets the anonymous observer add to a total that the test reads
        // afterwards; every onItemRangeRemoved call adds its item count to it.
        int[] removed = {0};
        latest.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int n) {
                removed[0] += n;
            }
        });
        // commit writes the cached top list at once, so it is in place before the offline tab
        // loads it.
        AkiApp.getInstance().getSharedPref().edit().putString("aki_cached_top_news", StubServer.get("top")).commit();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity service reports the device as offline when
        // tab 2 is selected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.getTabAt(2).select();
        StubServer.waitFor(() -> shown(activity, 2));
        // Exactly one item removed in total, together with the count and the new first title,
        // proves that only the ad row went.
        assertEquals(1, removed[0]);
        assertEquals(count - 1, latest.getItemCount());
        assertEquals(next, latest.getItemAt(0).getString("title"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void reboundRowsPollsAndBannersShowOnlyTheirNewItem() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        JSONArray top = new JSONArray(StubServer.get("top"));
        JSONObject news = top.getJSONObject(0);
        // Walks the top items until one has a thumb; if none has one, getJSONObject throws once
        // the index passes the end.
        for (int i = 0; !news.has("thumb"); i++) {
            news = top.getJSONObject(i);
        }
        JSONObject poll = new JSONObject().put("special", 1).put("type", "poll").put("title", "Poll")
                .put("short", "Say which").put("cnt_view", "90").put("timestamp", news.getString("timestamp"));
        // Rows 0 and 1 are the same news item, row 2 is the poll, and rows 3 and 4 are two
        // different ads.
        JSONArray rows = new JSONArray().put(news).put(news).put(poll).put(ad(9901, "olive")).put(ad(9902, "purple"));
        // The keys 2, 3 and 4 match the indices of the poll and the two ad rows; rows 0 and 1 have
        // no entry.
        SparseIntArray special = new SparseIntArray();
        special.put(2, 1);
        special.put(3, 3);
        special.put(4, 3);
        AkiRecyclerAdapter adapter = new AkiRecyclerAdapter(activity, rows, special, false, 2);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper runs the pending layout, so that holders exist for every position
        // before they are looked up.
        shadowOf(activity.getMainLooper()).idle();

        // A news row rebound, while its thumb loads, to an item with no thumb and no views.
        rebind(list, 0, new JSONObject(news.toString()).put("cnt_view", "0").put("images", null));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // cnt_view "0" must hide the view count of a rebound news row.
        assertEquals(View.GONE, row.findViewById(R.id.view_number).getVisibility());
        ImageView thumb = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumb);
        // Row 1's thumb height becoming WRAP_CONTENT, with both banners holding a drawable, marks
        // the image loads as done.
        StubServer.waitFor(() -> thumb.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                && banner(list, 3).getDrawable() != null && banner(list, 4).getDrawable() != null);
        shadowOf(activity.getMainLooper()).idle();
        // The thumb load started for row 0's old item must not resize the rebound row, whose item
        // has no images, so its width stays 0.
        assertEquals(0, row.findViewById(R.id.thumb).getLayoutParams().width);

        // A poll row: one with no text, views or date, then the first one again.
        rebind(list, 2, new JSONObject().put("special", 1).put("type", "poll").put("title", "Poll").put("cnt_view", "0"));
        View pollRow = list.findViewHolderForAdapterPosition(2).itemView;
        // A poll with no short text hides its description, and with no views or date it hides the
        // whole info block.
        assertEquals(View.GONE, pollRow.findViewById(R.id.short_desc).getVisibility());
        assertEquals(View.GONE, pollRow.findViewById(R.id.info_block).getVisibility());
        // Rebinding the full poll must show both views again, so a bind has to set visibility in
        // both directions.
        rebind(list, 2, poll);
        assertEquals(View.VISIBLE, pollRow.findViewById(R.id.view_number).getVisibility());
        assertEquals(View.VISIBLE, pollRow.findViewById(R.id.info_block).getVisibility());

        // Two banners: a tap opens the tapped one's link.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Row 3 holds the olive ad, so its tap must start a view intent for that ad's url.
        assertEquals("https://olive.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // A banner rebound while its image loads keeps the image of the ad it shows.
        Bitmap olive = ((BitmapDrawable) banner(list, 3).getDrawable()).getBitmap();
        // Row 3 briefly takes the teal ad and then returns to olive, starting a teal load it no
        // longer wants. Row 4 then takes teal, and after that load lands, row 3 must still hold
        // the very same olive bitmap object.
        rebind(list, 3, ad(9903, "teal"));
        rebind(list, 3, ad(9901, "olive"));
        rebind(list, 4, ad(9903, "teal"));
        StubServer.waitFor(() -> banner(list, 4).getDrawable() != null);
        shadowOf(activity.getMainLooper()).idle();
        assertSame(olive, ((BitmapDrawable) banner(list, 3).getDrawable()).getBitmap());

        // A banner row with no ad is hidden.
        rebind(list, 4, new JSONObject().put("special", 1).put("special_type", "ad"));
        // An ad item with no ad_ids or banner hides the banner root of its row.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.banner_item_root).getVisibility());
    }

    /**
     * The id doubles as the ad_ids string, and the colour picks both the stub's banner image path
     * and the link that a tap opens.
     */
    private static JSONObject ad(int id, String colour) throws Exception {
        return new JSONObject().put("id", id).put("special", 1).put("special_type", "ad").put("ad_ids", String.valueOf(id))
                .put("extension", "png").put("banner_sd", StubServer.start() + "/img/" + colour + "-640x160.png")
                .put("open_type", 1).put("url", "https://" + colour + ".example/");
    }

    /** Binds the row's holder again to the given item, as a recycled holder is. */
    private static void rebind(RecyclerView list, int position, JSONObject item) throws Exception {
        // setItem replaces the item before the direct onBindViewHolder call reuses the existing
        // holder; no change is notified, so the same views are bound again, as they are for a
        // recycled holder.
        AkiRecyclerAdapter adapter = (AkiRecyclerAdapter) list.getAdapter();
        adapter.setItem(item, position);
        adapter.onBindViewHolder(list.findViewHolderForAdapterPosition(position), position);
    }

    private static ImageView banner(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.banner_image);
    }

    private static boolean shown(MainActivity activity, int which) {
        // Both checks are needed because a page's list exists before its adapter is set.
        return StubServer.feedList(activity, which) != null && StubServer.feedList(activity, which).getAdapter() != null;
    }

    private static PageFragment page(MainActivity activity, int which) {
        // The pages are child fragments of the container fragment; each one's "which" argument
        // gives its tab index, and null is returned when no page has that index.
        for (Fragment page : activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("which") == which) {
                return (PageFragment) page;
            }
        }
        return null;
    }
}
