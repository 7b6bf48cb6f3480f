package org.alrelia;

import com.google.android.material.tabs.TabLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.alrelia.ui.AkiRecyclerAdapter;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void mainActivityShowsTheServedFeedInItsTabs() throws Exception {
        JSONArray served = new JSONArray(StubServer.get("real_time"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        String[] names = activity.getResources().getStringArray(R.array.tabs_default_real_time);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }

        StubServer.waitFor(() -> StubServer.feedList(activity, 0) != null
                && StubServer.feedList(activity, 0).getAdapter() != null);
        RecyclerView list = StubServer.feedList(activity, 0);
        StubServer.waitFor(() -> list.getChildCount() > 0);
        String shown = ((AkiRecyclerAdapter) list.getAdapter()).getItems().toString();
        for (int i = 0; i < served.length(); i++) {
            assertTrue(shown.contains(served.getJSONObject(i).getString("title")));
        }
        assertTrue(StubServer.texts(list).contains(served.getJSONObject(0).getString("title")));
    }
}
