/*
 * Exercises OpenLinkActivity, the in-app browser, under Robolectric. open() hands it a link
 * through Constants.setOpenLinkData and builds it, and loaded() reads the URL the WebView shadow
 * last loaded. Tests type into the address bar and send the GO editor action, click menu items
 * through ShadowActivity, and call the WebChromeClient's file chooser and the WebViewClient's URL
 * override directly. They then check what is loaded, what is on the clipboard and the intents the
 * activity starts. One test turns off the network through the ConnectivityManager shadow.
 */
package org.alrelia;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import org.alrelia.utils.Constants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The link that open() hands over; several tests expect it back as the loaded page or as the
     * link opened outside the app.
     */
    private static final String LINK = "https://portal.example/news/1001";

    /** Opens the browser the way DetailViewActivity.openLink hands it a link. */
    private static OpenLinkActivity open() {
        Bundle bundle = new Bundle();
        bundle.putString("news_url", LINK);
        // The bundle is stored statically before the activity is built, because the activity reads
        // it during setup.
        Constants.setOpenLinkData(bundle);
        return Robolectric.buildActivity(OpenLinkActivity.class).setup().get();
    }

    private static String loaded(Activity activity) {
        // Null while nothing has been loaded, as in the offline test.
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static void go(OpenLinkActivity activity, String typed) {
        EditText bar = activity.findViewById(R.id.address_bar);
        // Focusing first matches real typing, and lets the test check that GO takes focus away
        // again.
        bar.requestFocus();
        bar.setText(typed);
        // The GO action is what makes the activity load the typed address.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void browserShowsTheLinkAndDrivesItsAddressBarAndMenu() {
        OpenLinkActivity activity = open();
        EditText bar = activity.findViewById(R.id.address_bar);
        assertEquals(LINK, bar.getText().toString());
        assertEquals(LINK, loaded(activity));

        go(activity, "https://news.example/page");
        assertEquals("https://news.example/page", loaded(activity));
        // After a load the bar gives up focus.
        assertFalse(bar.hasFocus());

        // Clean empties the bar; the back key while typing leaves it and puts the page URL back.
        bar.requestFocus();
        activity.findViewById(R.id.clean).performClick();
        assertEquals("", bar.getText().toString());
        // Sent as a pre-IME key event through the decor view, the way the back key arrives while
        // the keyboard is up; it must restore the current page URL that Clean had erased.
        activity.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(bar.hasFocus());
        assertEquals("https://news.example/page", bar.getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://news.example/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadow.clickMenuItem(R.id.action_share);
        // Share is wrapped in a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://news.example/page", share.getStringExtra(Intent.EXTRA_TEXT));
        shadow.clickMenuItem(R.id.action_chrome);
        Intent outside = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // Opening outside uses the page that is loaded now, not the link that was first handed
        // over.
        assertEquals(Uri.parse("https://news.example/page"), outside.getData());

        activity.findViewById(R.id.close_activity).performClick();
        // The close button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedAddressWithoutSchemeGetsHttp() {
        OpenLinkActivity activity = open();
        go(activity, "news.example/page");
        assertEquals("http://news.example/page", loaded(activity));
    }

    @Test
    public void offlineShowsUnavailableAndItsReloadLoadsTheHandedLink() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that the later reload can restore it; setting null makes
        // the device look offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OpenLinkActivity activity = open();
        View unavailable = activity.findViewById(R.id.internet_unavailable);
        assertEquals(View.VISIBLE, unavailable.getVisibility());
        // Offline, the activity shows its unavailable view and loads nothing.
        assertNull(loaded(activity));
        // Nothing is loaded yet: open outside falls back to the handed link.
        shadowOf(activity).clickMenuItem(R.id.action_chrome);
        assertEquals(Uri.parse(LINK), shadowOf(activity).getNextStartedActivity().getData());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, reload hides the unavailable view and loads the handed link.
        activity.findViewById(R.id.reload_btn).performClick();
        assertEquals(View.GONE, unavailable.getVisibility());
        assertEquals(LINK, loaded(activity));
    }

    @Test
    public void fileChooserAsksForStorageThenOffersCameraAndGallery() {
        OpenLinkActivity activity = open();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
        // One-element array so the lambda can record what the chooser finally delivers.
        Uri[][] chosen = {null};
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;

        // Without storage permission, the first call only requests WRITE_EXTERNAL_STORAGE and
        // starts no chooser.
        web.getWebChromeClient().onShowFileChooser(null, callback, null);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web.getWebChromeClient().onShowFileChooser(null, callback, null);
        // The chooser is started for a result, and its extras carry a gallery pick and two capture
        // intents.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent[] cameras = (Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The capture intents come in a fixed order, image first and then video.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameras[0].getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cameras[1].getAction());

        Uri picked = Uri.parse("content://media/external/images/1");
        // A picked item arrives as the result's data URI and is passed to the callback as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void aCameraPhotoIsSentWithoutTheEmptyVideoFile() throws Exception {
        OpenLinkActivity activity = open();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri[][] chosen = {null};
        shadowOf((WebView) activity.findViewById(R.id.web_view)).getWebChromeClient()
                .onShowFileChooser(null, value -> chosen[0] = value, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Index 0 is the image capture intent, whose output file URI is read next.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing three bytes makes the photo file non-empty, as after a real capture.
        Files.write(new File(photo.getPath()).toPath(), new byte[]{1, 2, 3});

        // A null data intent means a camera result, so the activity sends the capture file with
        // content and leaves out the video file that is still empty.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void aPhoneLinkWithNoAppForItIsConsumed() {
        OpenLinkActivity activity = open();
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, the same as on a device without a phone app.
        shadowOf(activity.getApplication()).checkActivities(true);
        WebView web = activity.findViewById(R.id.web_view);
        // The tel: link is handled by the override (true), and the activity neither crashes nor
        // closes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+996312000000"));
        assertFalse(activity.isFinishing());
    }
}
