/*
 * Robolectric tests of the picture viewer. One path runs from a tapped feed item, through the
 * detail activity's thumbnails, into ImageViewActivity. There it checks which page is current, how
 * the HD image replaces the preview, the storage-permission request, saving to public storage or
 * to the app's files folder, and sharing through FileProvider. Other tests build ImageViewActivity
 * straight from intent lists of thumbnail, SD and HD addresses, to check which address each page
 * gets and how the page count is chosen.
 */
package org.alrelia;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.alrelia.ui.AkiRecyclerAdapter;
import org.alrelia.ui.ImageViewPager;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * The same values as PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, used in the
     * arrays passed to onRequestPermissionsResult.
     */
    private static final int GRANTED = 0, DENIED = -1;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    /** MainActivity, then a tap on the latest tab's item with this id: the detail it starts. */
    static DetailViewActivity openDetail(String id) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The items are searched on the latest tab, tab 1, so it must have laid-out rows first.
        StubServer.waitFor(() -> StubServer.feedList(main, 1) != null
                && StubServer.feedList(main, 1).getChildCount() > 0);
        RecyclerView list = StubServer.feedList(main, 1);
        JSONArray items = ((AkiRecyclerAdapter) list.getAdapter()).getItems();
        int pos = 0;
        // A linear search for the id; if the id is absent, getJSONObject throws once pos passes
        // the end.
        while (!id.equals(items.getJSONObject(pos).optString("id"))) {
            pos++;
        }
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Robolectric records the intent the click started instead of launching it, so the detail
        // activity is built from that intent.
        Intent detail = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DetailViewActivity.class, detail).setup().get();
    }

    private static ImageViewActivity open(Intent intent) throws Exception {
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        ImageViewPager pager = viewer.findViewById(R.id.image_pager);
        // Each page's image view has an id equal to its page index, so the current page's view is
        // found by that index. Loading is done once that view holds a drawable.
        StubServer.waitFor(() -> viewer.findViewById(pager.getCurrentItem()) != null
                && ((ImageView) viewer.findViewById(pager.getCurrentItem())).getDrawable() != null);
        return viewer;
    }

    @Test
    public void thumbnailOpensThePagerWhoseImageIsSavedAndShared() throws Exception {
        // A device's storage: mounted, with the public Pictures folder under its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public directory is set to the storage root, so the Pictures folder resolves under
        // it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        DetailViewActivity detail = openDetail("1001");
        ViewGroup thumbs = detail.findViewById(R.id.images_block);
        // Two thumbnails are awaited; the image inside the second one is tapped, so the pager must
        // open on page 1.
        StubServer.waitFor(() -> thumbs.getChildCount() == 2);
        ((ViewGroup) thumbs.getChildAt(1)).getChildAt(0).performClick();

        Intent started = shadowOf(detail).getNextStartedActivity();
        ImageViewActivity viewer = open(started);
        ImageViewPager pager = viewer.findViewById(R.id.image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The HD picture (1280x720) replaces the 4:3 thumbnail preview.
        StubServer.waitFor(() -> {
            Drawable shown = ((ImageView) viewer.findViewById(1)).getDrawable();
            // Integer maths checks for a 16:9 picture: a 1280x720 drawable gives 1280*9/16 = 720,
            // equal to its height, while a 160x120 4:3 preview gives 90, not 120.
            return shown.getIntrinsicWidth() * 9 / 16 == shown.getIntrinsicHeight();
        });

        // Without the storage permission the save asks for it and runs once it is granted.
        assertFalse(viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_image)));
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant comes back with the same request code, 2, and it is this callback that
        // performs the save and shows the toast.
        viewer.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{GRANTED});
        assertEquals(viewer.getString(R.string.image_saved_to_sd), ShadowToast.getTextOfLatestToast());
        // The media scanner's path is the file that was written, and it must sit in an app-named
        // folder under Pictures.
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                viewer.getString(R.string.app_name)), saved.getParentFile());
        try (FileInputStream in = new FileInputStream(saved)) {
            // The first two bytes read big-endian must be 0xFFD8, the JPEG start-of-image marker.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }

        // FileProvider keeps the folders of its first use for the whole JVM: share in one test only.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("org.alrelia.provider", uris.get(0).getAuthority());
        // FileProvider's default query gives the display name in column 0 and the size in column
        // 1, so the size must equal the length of that named file in the saved folder.
        try (Cursor file = viewer.getContentResolver().query(uris.get(0), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new File(saved.getParentFile(), file.getString(0)).length(), file.getLong(1));
        }

        viewer.onBackPressed();
        // Back from the viewer finishes it.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void savingWithoutPermissionOrExternalStorage() throws Exception {
        String server = StubServer.start();
        // One 4:3 image serves as both the thumbnail and the SD list.
        ArrayList<String> images = new ArrayList<>(Arrays.asList(server + "/img/red-160x120.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putStringArrayListExtra("thumb_images", images).putStringArrayListExtra("sd_images", images)
                .putExtra("image_pos", 0);
        ImageViewActivity viewer = open(intent);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_image));
        // A denied result shows the permission message and saves nothing.
        viewer.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{DENIED});
        assertEquals(viewer.getString(R.string.external_storage_permission_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        // Robolectric's storage is not mounted: the picture goes to the app's files folder.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission already held, the save runs at once, with no request, and writes to
        // getFilesDir because storage is not mounted.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_image));
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(viewer.getFilesDir(), saved.getParentFile());
    }

    @Test
    public void pagesShowHdElseSdElseThumbnail() {
        // The lists differ in length on purpose. Page 0 has HD "h0". Page 1's HD entry is null, so
        // SD "s1" is used. Page 2 has no HD entry and an empty SD entry, so it falls back to
        // thumbnail "t2".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putStringArrayListExtra("thumb_images", new ArrayList<>(Arrays.asList("t0", "t1", "t2")))
                .putStringArrayListExtra("sd_images", new ArrayList<>(Arrays.asList("s0", "s1", "")))
                .putStringArrayListExtra("hd_images", new ArrayList<>(Arrays.asList("h0", null)));
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter)
                ((ImageViewPager) viewer.findViewById(R.id.image_pager)).getAdapter();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pages.getCount(); i++) {
            // getItem builds a fresh page fragment, whose "img_url" argument is the chosen
            // address.
            urls.add(pages.getItem(i).getArguments().getString("img_url"));
        }
        assertEquals(Arrays.asList("h0", "s1", "t2"), urls);
    }

    @Test
    public void withoutThumbnailsTheSdListSetsThePages() {
        // With no thumbnail list, the SD list's two entries set the page count, and image_pos 1
        // opens the second page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class)
                .putStringArrayListExtra("sd_images", new ArrayList<>(Arrays.asList("s0", "s1")))
                .putExtra("image_pos", 1);
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        ImageViewPager pager = viewer.findViewById(R.id.image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
