package org.alrelia;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.alrelia.akipressad.AdItem;
import org.alrelia.akipressad.AkipressAd;
import org.alrelia.ui.AkiRecyclerAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void screenAdsAndTheFeedBannerShowAndAreReported() throws Exception {
        int bannerShows = shows("9001"), closed = skips("9101", "1"), timedOut = skips("9103", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // After the first feed load: the fullscreen ad (target 1) with its close icon and countdown.
        View zone = main.findViewById(R.id.akipress_admob);
        StubServer.waitFor(() -> zone.getVisibility() == View.VISIBLE && zone.findViewById(R.id.akipress_admob_close_icon) != null);
        assertNotNull(zone.findViewById(R.id.akipress_admob_timer_view));
        zone.findViewById(R.id.akipress_admob_close_icon).performClick();
        // The close is reported as a skip and the next ad (target 3, a banner) shows.
        StubServer.waitFor(() -> skips("9101", "1") > closed);
        StubServer.waitFor(() -> zone.getVisibility() == View.VISIBLE && zone.findViewById(R.id.akipress_admob_close_icon) != null);
        assertNull(zone.findViewById(R.id.akipress_admob_timer_view));

        // The feed's ad item shows its banner on its colour and its show is reported.
        RecyclerView.ViewHolder banner = feedBanner(main);
        ImageView image = banner.itemView.findViewById(R.id.banner_image);
        StubServer.waitFor(() -> image.getDrawable() != null && shows("9001") > bannerShows);
        assertEquals(0xFFF5F5DC, ((ColorDrawable) image.getBackground()).getColor());

        // Open type 2: the tap opens the item's detail with the ad, which shows there as a banner.
        banner.itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(9001, ((AdItem) intent.getParcelableExtra(AkipressAd.DETAIL_AD_ITEM)).getId());
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        ImageView detailBanner = detail.findViewById(R.id.akipress_admob_zone2).findViewById(R.id.banner_image);
        StubServer.waitFor(() -> detailBanner.getDrawable() != null);

        // The detail's fullscreen ad (target 2) skips itself when its countdown ends; then target 4.
        View detailZone = detail.findViewById(R.id.akipress_admob);
        StubServer.waitFor(() -> detailZone.findViewById(R.id.akipress_admob_timer_view) != null);
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StubServer.waitFor(() -> skips("9103", "2") > timedOut);
        StubServer.waitFor(() -> detailZone.getVisibility() == View.VISIBLE && detailZone.findViewById(R.id.akipress_admob_image) != null);
        assertNull(detailZone.findViewById(R.id.akipress_admob_timer_view));
    }

    @Test
    public void shownFeedAdIdsAreSentSoTheNextLoadServesTheNextAd() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        feedBanner(first);
        // Stored only once the server confirms the show.
        StubServer.waitFor(() -> AkiApp.getInstance().getSharedPref().getString("pref_showed_ad_ids", "").contains("9001"));

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView.ViewHolder banner = feedBanner(next);
        // Ad 9002 has open type 1: the tap opens its URL.
        banner.itemView.performClick();
        assertEquals("https://shop.example/sale", shadowOf(next).getNextStartedActivity().getDataString());
    }

    @Test
    public void aScreenAdWhosePictureFailsLeavesNoBlankOverlay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View zone = main.findViewById(R.id.akipress_admob);
        // Closed once its show is stored for target 1, so the next request asks for another ad.
        StubServer.waitFor(() -> zone.findViewById(R.id.akipress_admob_close_icon) != null
                && AkiApp.getInstance().getSharedPref().getString("pref_showed_ad_ids", "").contains("\"1\":\"9101\""));
        zone.findViewById(R.id.akipress_admob_close_icon).performClick();
        StubServer.waitFor(() -> zone.getVisibility() == View.VISIBLE && zone.findViewById(R.id.akipress_admob_close_icon) != null);

        // The next screen ad, 9105, is a JPEG the stand-in cannot make (404), and no next target follows it.
        AkiApp.getInstance().getAkipressAd(main, main.findViewById(R.id.root_constraint_layout), AkipressAd.FULLSCREEN_TARGET, AkipressAd.NO_TARGET, "0_0");
        StubServer.waitFor(() -> zone.findViewById(R.id.akipress_admob_close_icon) == null && zone.findViewById(R.id.akipress_admob_image) != null);
        assertEquals(View.GONE, zone.getVisibility());
    }

    /** The ad row of the first tab, scrolled into view. */
    private static RecyclerView.ViewHolder feedBanner(MainActivity activity) throws Exception {
        StubServer.waitFor(() -> StubServer.feedList(activity, 0) != null && StubServer.feedList(activity, 0).getChildCount() > 0);
        RecyclerView list = StubServer.feedList(activity, 0);
        JSONArray items = ((AkiRecyclerAdapter) list.getAdapter()).getItems();
        int pos = 0;
        while (!"ad".equals(items.getJSONObject(pos).optString("special_type"))) {
            pos++;
        }
        final int adPos = pos;
        StubServer.waitFor(() -> {
            list.scrollBy(0, 100);
            return list.findViewHolderForAdapterPosition(adPos) != null;
        });
        return list.findViewHolderForAdapterPosition(adPos);
    }

    private static int shows(String id) {
        try {
            return new JSONObject(StubServer.get("stats")).getJSONObject("shows").optInt(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int skips(String id, String from) {
        try {
            JSONArray skips = new JSONObject(StubServer.get("stats")).getJSONArray("skips");
            int n = 0;
            for (int i = 0; i < skips.length(); i++) {
                if (id.equals(skips.getJSONObject(i).getString("ad_id")) && from.equals(skips.getJSONObject(i).getString("skip_from"))) {
                    n++;
                }
            }
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
