/*
 * Tests paging in MainActivity's second feed tab and its periodic check for newer items. The first
 * test scrolls to the bottom so the adapter loads the next page, then removes the two top items.
 * It then advances the main looper three minutes so the check counts those items, and a tap
 * restores them. The second test destroys the activity and counts requests carrying a "tm" query
 * parameter to show that no check runs afterward.
 */
package org.alrelia;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.alrelia.ui.AkiRecyclerAdapter;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedPagingTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void latestTabAppendsTheNextPageAndPrependsTheCountedNewerItems() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Both tabs must have adapters before the test reads tab 1's adapter.
        StubServer.waitFor(() -> StubServer.feedList(activity, 0) != null && StubServer.feedList(activity, 0).getAdapter() != null
                && StubServer.feedList(activity, 1) != null && StubServer.feedList(activity, 1).getAdapter() != null);
        RecyclerView list = StubServer.feedList(activity, 1);
        AkiRecyclerAdapter adapter = (AkiRecyclerAdapter) list.getAdapter();

        // Scrolling to the bottom puts the server's next page in place of the trailing footer.
        JSONArray next = new JSONArray(StubServer.get("next=" + adapter.getLastNewsDate()));
        int before = adapter.getItemCount();
        // A one-element array lets the anonymous observer add to the count.
        int[] inserted = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });
        // Scrolling to the last row, the footer, triggers the page load.
        list.scrollToPosition(before - 1);
        // The footer is swapped for the page plus a new footer, a net gain of the page length; for
        // example, 21 rows and a 10-item page give 31.
        StubServer.waitFor(() -> adapter.getItemCount() == before + next.length());
        // The list is told of the added rows only: the page and a new footer.
        assertEquals(next.length() + 1, inserted[0]);
        assertEquals(next.getJSONObject(0).getString("title"), adapter.getItemAt(before - 1).getString("title"));

        // The list as it was before the two newest items came out: the 3-minute check counts them,
        // and a tap on the count puts them back on top.
        int first = adapter.getItemAt(0).has("special") ? 1 : 0;
        String newest = adapter.getItemAt(first).getString("title");
        // Removing twice at the same index takes out the two newest items.
        adapter.remove(first);
        adapter.remove(first);
        // The new-items block sits in the layout two parents above the list.
        View block = ((View) list.getParent().getParent()).findViewById(R.id.new_news_block);
        // Advancing three minutes runs the scheduled check, which finds the two removed items on
        // the server.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMinutes(3));
        StubServer.waitFor(() -> block.isShown());
        assertEquals("2", ((TextView) block.findViewById(R.id.number_of_new_news)).getText().toString());

        block.performClick();
        StubServer.waitFor(() -> newest.equals(adapter.getItemAt(first).optString("title")));
        // Restoring adds back only the two items, so the count matches the count after paging.
        assertEquals(before + next.length(), adapter.getItemCount());
    }

    @Test
    public void theNewItemsCheckEndsWithTheLatestTabsView() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StubServer.waitFor(() -> StubServer.feedList(controller.get(), 1) != null && StubServer.feedList(controller.get(), 1).getAdapter() != null);
        AtomicInteger checks = new AtomicInteger();
        // Installed after the tabs are ready; only requests with a tm parameter, those of the
        // new-items check, are counted.
        StubServer.intercept(chain -> {
            if (chain.request().url().queryParameter("tm") != null) {
                checks.incrementAndGet();
            }
            return chain.proceed(chain.request());
        });
        // After destroy the looper is advanced past one check interval, and the wait for running
        // calls to end lets any started check be counted.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        StubServer.waitFor(() -> AkiApp.getInstance().getClient().dispatcher().runningCallsCount() == 0);
        assertEquals(0, checks.get());
    }
}
