/*
 * Exercises the news detail screen under Robolectric against StubServer. Each test builds
 * MainActivity and waits for a feed tab to fill. The open helper then taps an item and builds
 * DetailViewActivity from the intent that tap started. The served helper reads the same item from
 * the server's p=46 feed, so each assertion compares the screen with what the server holds. The
 * counted helper reads the server's per-item view tally from its stats. The share, clipboard and
 * assertOpensLink helpers inspect what the screen sends out, while menu, text and children read
 * its views.
 */
package org.alrelia;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.alrelia.ui.AkiRecyclerAdapter;
import org.alrelia.utils.Constants;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Built afresh before every test; open taps feed items in this activity and reads the intent
     * it started.
     */
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // setup() runs create, start and resume, so the first feed request is made here, after the
        // server has started.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tappedFeedItemShowsTheServersItemAndItsViewIsCounted() throws Exception {
        // Both values are read before the item is opened, so the later wait can compare the tally
        // against this baseline plus one.
        JSONObject served = served("1003");
        int counted = counted("1003");
        // The real-time tab holds short data: the rest comes from aki_news_item.
        DetailViewActivity detail = open(0, "1003");

        assertEquals(served.getString("title"), text(detail, R.id.detail_news_title));
        assertEquals(Constants.formatToYesterdayOrToday(served.getString("timestamp")), text(detail, R.id.detail_news_date));
        assertEquals(served.getString("project"), text(detail, R.id.project_name));
        WebView web = detail.findViewById(R.id.detail_news_text);
        // The shadow WebView renders nothing, so the body is checked through the data of the last
        // loadDataWithBaseURL call.
        assertEquals(served.getString("text"), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(served.getString("cnt_view"), text(detail, R.id.view_number));
        // One child view per thumb and one per embed is expected, so the counts must equal the
        // served array lengths.
        assertEquals(served.getJSONArray("thumbs").length(), children(detail, R.id.images_block));
        assertEquals(served.getJSONArray("embed").length(), children(detail, R.id.embed_block));
        assertEquals(served.getString("url"), text(detail, R.id.news_url));
        // The server records the view asynchronously, so this polls until the tally has grown by
        // exactly one.
        StubServer.waitFor(() -> counted("1003") == counted + 1);

        // A tap on the url text and a link followed inside the WebView both go through
        // OpenLinkActivity, with the target stored under news_url.
        detail.findViewById(R.id.news_url).performClick();
        assertOpensLink(detail, served.getString("url"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://museum.example/felt");
        assertOpensLink(detail, "https://museum.example/felt");

        // Reload fetches the item again: the count now holds this view, the strip is not doubled.
        detail.onOptionsItemSelected(menu(detail).findItem(R.id.action_reload));
        // The served item was fetched before this view, so its cnt_view lacks it; for example, a
        // served "41" becomes an expected "42".
        String views = String.valueOf(Integer.parseInt(served.getString("cnt_view")) + 1);
        StubServer.waitFor(() -> views.equals(text(detail, R.id.view_number)));
        // An unchanged child count shows that reload replaces the thumbnail strip rather than
        // appending a second copy.
        assertEquals(served.getJSONArray("thumbs").length(), children(detail, R.id.images_block));
    }

    @Test
    public void paidItemsShowTeaserOrArchiveWithTheSubscribePromptToANonSubscriber() throws Exception {
        JSONObject served = served("1004");
        // Item 1004 in tab 0 is paid and shows a teaser with a fading gradient; item 1006 in tab 1
        // shows as an archive view instead of the text.
        DetailViewActivity closed = open(0, "1004");
        assertEquals(served.getString("closed_short"), text(closed, R.id.detail_news_closed_short));
        WebView web = closed.findViewById(R.id.detail_news_text);
        assertEquals(served.getString("text"), shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, closed.findViewById(R.id.closed_news_gradient).getVisibility());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.subscribe_btn).getVisibility());

        DetailViewActivity archive = open(1, "1006");
        assertEquals(View.VISIBLE, archive.findViewById(R.id.detail_news_archive_view).getVisibility());
        assertEquals(View.GONE, archive.findViewById(R.id.detail_news_text).getVisibility());
        assertEquals(View.VISIBLE, archive.findViewById(R.id.subscribe_btn).getVisibility());
    }

    @Test
    public void shareSendsLinkTextOrPhotosAndCopiesTheLink() throws Exception {
        JSONObject served = served("1010");
        DetailViewActivity detail = open(1, "1010");
        String title = served.getString("title"), url = served.getString("url"), nl = Constants.NEW_LINE;

        // Choice 0 sends the title and url joined by Constants.NEW_LINE.
        assertEquals(title + nl + url, share(detail, 0));
        String text = share(detail, 1);
        // Choice 1 adds a blank line and the article text after the link, so only the start of the
        // message is checked.
        assertTrue(text, text.startsWith(title + nl + url + nl + nl + "The hall shows forty felt carpets"));
        String photos = share(detail, 2);
        // Choice 2 sends photo links, and every entry of the served hd list must appear in the
        // sent text.
        for (int i = 0; i < served.getJSONArray("hd").length(); i++) {
            assertTrue(photos, photos.contains(served.getJSONArray("hd").getString(i)));
        }
        // Choice 3 starts no activity; it copies the link, which clipboard then checks through its
        // toast and the primary clip.
        assertEquals(null, share(detail, 3));
        assertEquals(url, clipboard(detail));

        // Without images there is no photo choice: the third one copies the link.
        DetailViewActivity noImages = open(1, "1011");
        assertEquals(null, share(noImages, 2));
        assertEquals(served("1011").getString("url"), clipboard(noImages));
    }

    @Test
    public void aFailedFetchShowsTheRetryOnFirstLoadAndEndsTheReloadSpinner() throws Exception {
        // The tab is filled while the server still answers, so the outage below only affects the
        // detail fetch.
        StubServer.waitFor(() -> StubServer.feedList(main, 0) != null && StubServer.feedList(main, 0).getChildCount() > 0);
        DetailViewActivity detail;
        // unavailable() returns an AutoCloseable, so the outage lasts only until the try block
        // ends.
        try (AutoCloseable down = StubServer.unavailable()) {
            // CommentsTest.open is used because the local open waits for news_url text, which
            // never arrives while the fetch fails.
            detail = CommentsTest.open(main, 0, "1003");
            StubServer.waitFor(() -> detail.findViewById(R.id.cannot_post_load_news).getVisibility() == View.VISIBLE);
        }
        // The server is back by now, so retry fills the screen, and news_url text signals that.
        detail.findViewById(R.id.retry_post_load).performClick();
        StubServer.waitFor(() -> text(detail, R.id.news_url).length() > 0);

        try (AutoCloseable down = StubServer.unavailable()) {
            // Reload puts a spinner action view on the menu item; the failed fetch must remove it
            // again, even though nothing loads.
            detail.onOptionsItemSelected(menu(detail).findItem(R.id.action_reload));
            assertNotNull(menu(detail).findItem(R.id.action_reload).getActionView());
            StubServer.waitFor(() -> menu(detail).findItem(R.id.action_reload).getActionView() == null);
        }
    }

    @Test
    public void photoShareOfAnItemWithHdImagesAndNoSdListSendsTheHdUrls() throws Exception {
        JSONObject served = served("1010");
        // The bundle is built as the tab-1 feed would build it; dropping "images" leaves only the
        // hd list.
        Bundle item = Constants.getNewsItem(served, 1);
        item.remove("images");
        // Storing the item under its id lets the activity start from a bare id extra without a
        // feed tap.
        AkiApp.getInstance().setDetailNewsItem("1010", item);
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class,
                new Intent().putExtra("id", "1010")).setup().get();
        String photos = share(detail, 2);
        assertTrue(photos, photos.contains(served.getJSONArray("hd").getString(0)));
    }

    /** Taps the item in feed tab "tab" and builds the detail screen from the intent it starts. */
    private DetailViewActivity open(int tab, String id) throws Exception {
        StubServer.waitFor(() -> StubServer.feedList(main, tab) != null && StubServer.feedList(main, tab).getChildCount() > 0);
        RecyclerView list = StubServer.feedList(main, tab);
        JSONArray items = ((AkiRecyclerAdapter) list.getAdapter()).getItems();
        int position = 0;
        while (!id.equals(items.getJSONObject(position).optString("id"))) {
            position++;
        }
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();

        // getNextStartedActivity removes the intent from the shadow's queue, so each tap's intent
        // is read once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, intent).setup().get();
        StubServer.waitFor(() -> text(detail, R.id.news_url).length() > 0);
        return detail;
    }

    /** The item as the server serves it in full (its latest feed). */
    private static JSONObject served(String id) throws Exception {
        // Fetches the feed again on every call and throws an AssertionError when the id is absent.
        JSONArray feed = new JSONArray(StubServer.get("p=46"));
        for (int i = 0; i < feed.length(); i++) {
            if (id.equals(feed.getJSONObject(i).optString("id"))) {
                return feed.getJSONObject(i);
            }
        }
        throw new AssertionError("not served: " + id);
    }

    private static int counted(String id) {
        try {
            // optInt yields 0 for an item with no views yet; checked exceptions are wrapped so the
            // method can run inside waitFor lambdas.
            return new JSONObject(StubServer.get("stats")).getJSONObject("views").optInt(id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Picks a share choice; returns the text sent through the chooser, or null if none started. */
    private static String share(DetailViewActivity detail, int which) {
        detail.onOptionsItemSelected(menu(detail).findItem(R.id.action_share));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        if (chooser == null) {
            return null;
        }
        // The sent text is read from the ACTION_SEND intent wrapped inside the chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String clipboard(DetailViewActivity detail) {
        // The copy toast is asserted first, then the first item of the primary clip is returned.
        assertEquals(detail.getString(R.string.link_was_copied), ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void assertOpensLink(DetailViewActivity detail, String url) {
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(OpenLinkActivity.class.getName(), next.getComponent().getClassName());
        // The url is read from Constants.getOpenLinkData(), not from the started intent.
        assertEquals(url, Constants.getOpenLinkData().getString("news_url"));
    }

    private static Menu menu(DetailViewActivity detail) {
        // Menu items are looked up on the toolbar menu, which is where the activity's reload and
        // share items live.
        return ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(DetailViewActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static int children(DetailViewActivity detail, int id) {
        return ((ViewGroup) detail.findViewById(id)).getChildCount();
    }
}
