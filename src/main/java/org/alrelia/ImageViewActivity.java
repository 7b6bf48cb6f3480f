/*
 * Shows a news item's images in a swipeable pager and lets the user save or share the visible one.
 * onCreate reads up to three URL lists and a start position from the launching intent, then
 * attaches a state-saving pager adapter whose pages take a URL from getImageUrl plus a thumbnail
 * URL. Save and share go through a storage permission check first. When the permission is missing,
 * the chosen menu id waits in pendingMenuItemId and runs from onRequestPermissionsResult once
 * granted. Both actions find the visible image by looking up a view whose id equals the pager's
 * current position.
 */
package org.alrelia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.io.File;
import java.util.ArrayList;

import org.alrelia.ui.ImageViewPager;
import org.alrelia.utils.Constants;
import org.alrelia.utils.MarshMallowPermission;

/**
 * Full-screen pager over one news item's images. Page count follows the thumbnail list, or
 * without it the SD or HD list. Each page's image view id equals its position, so menu actions
 * can find the visible image.
 */
public class ImageViewActivity extends AppCompatActivity {

    private ImageViewPager mPager;

    /**
     * Lists of URLs indexed by page position. Each list stays null when its intent extra is
     * absent, and its entries may be null or empty.
     */
    private ArrayList<String> newsThumbImages, newsSDImages, newsHDImages;

    /**
     * Menu item id kept across the permission dialog, so the same action can run after the grant.
     */
    private int pendingMenuItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        Toolbar imageViewToolBar = findViewById(R.id.image_toolbar);
        setSupportActionBar(imageViewToolBar);
        ActionBar actionBar = getSupportActionBar();
        // A NullPointerException here, for example from an intent without extras, is caught and
        // logged, so the activity still opens without pages.
        try{
            //show back button
            actionBar.setDisplayHomeAsUpEnabled(true);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(this,android.R.color.black));
            }

            // Each list is read only if its extra is present, so an absent list stays null and is
            // skipped by getCount and getImageUrl.
            if(getIntent().hasExtra("thumb_images"))
                newsThumbImages = getIntent().getStringArrayListExtra("thumb_images");
            if(getIntent().hasExtra("sd_images"))
                newsSDImages = getIntent().getStringArrayListExtra("sd_images");
            if(getIntent().hasExtra("hd_images"))
                newsHDImages = getIntent().getStringArrayListExtra("hd_images");
            // getInt returns 0 when image_pos is missing, so the pager then opens on the first
            // page.
            int image_pos = getIntent().getExtras().getInt("image_pos");

            mPager = findViewById(R.id.image_pager);
            mPager.setAdapter(new AkiPagerAdapter(getSupportFragmentManager()));
            // Called after setAdapter so the start position refers to pages the adapter already
            // provides.
            mPager.setCurrentItem(image_pos);

        } catch (NullPointerException | ExceptionInInitializerError e){
            if(e instanceof ExceptionInInitializerError)
                actionBar.setTitle(R.string.toolbar_title);
            e.printStackTrace();
        }

        // Sits outside the try, so the screen name is sent even when the setup above failed.
        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.image_view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_view_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                // An empty grantResults array counts as a denial, so the explanatory toast is
                // shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //user granted the permission
                    runMenuItemAction(pendingMenuItemId);
                } else
                    Toast.makeText(this, getString(R.string.external_storage_permission_msg), Toast.LENGTH_LONG).show();

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Up navigation uses the same animated finish as the back button.
                AkiApp.getInstance().finishWithAnimation(this);
                break;
            default: // Saving and sharing require external storage permission
                MarshMallowPermission marshMallowPermission = new MarshMallowPermission(this);
                // Without permission, the id is stored and the request is started. Returning false
                // leaves the action to onRequestPermissionsResult, which runs it only on a grant.
                if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                    pendingMenuItemId = item.getItemId();
                    marshMallowPermission.requestPermissionForExternalStorage();
                    return false;
                }
                runMenuItemAction(item.getItemId());
        }
        return true;
    }

    private void runMenuItemAction(int itemID){
        try{
            // Each fragment sets its PhotoView id to its page position. Neighbouring pages kept
            // alive by the pager carry their own positions as ids, so this value selects the
            // visible image.
            int CurrentItem = mPager.getCurrentItem();
            switch (itemID){
                case R.id.action_save_image:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_saving_to_sd), Toast.LENGTH_SHORT).show();

                    Constants.getFileFromImageView(this, (ImageView) findViewById(CurrentItem),
                            false, -1);

                    // The analytics label is a generic string unless the SD list has a non-null
                    // URL at this position. With 3 SD URLs and position 4, for example, the
                    // generic label is sent.
                    String eventLabel = getString(R.string.saving_pic);

                    if(newsSDImages != null && newsSDImages.size() > CurrentItem
                            && newsSDImages.get(CurrentItem) != null)
                        eventLabel = newsSDImages.get(CurrentItem);

                    AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en), getString(R.string.save_en), eventLabel);

                    break;
                case R.id.action_share:
                    try {
                        //share as a single image file
                        File imageFile = Constants.getFileFromImageView(this, (ImageView) findViewById(CurrentItem),
                                true, -1);

                        // Turns the file into a content URI under the authority package name plus
                        // ".provider", so the receiving app reads it through the provider rather
                        // than by file path.
                        Uri imgUri = FileProvider.getUriForFile(ImageViewActivity.this,
                                getPackageName() + ".provider",
                                imageFile);

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.setType("image/*");
                        ArrayList<Uri> uris = new ArrayList<>();
                        uris.add(imgUri);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_photo_title)));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default: break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds an ImageViewFragment for each position on demand. FragmentStatePagerAdapter destroys
     * off-screen fragments and keeps only their saved state, so getItem can run again for a
     * position the user returns to.
     */
    private class AkiPagerAdapter extends FragmentStatePagerAdapter {

        AkiPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment pagerFragment = new ImageViewFragment();
            Bundle bundle = new Bundle();

            // The thumbnail defaults to the main URL and is replaced only by a non-null, non-empty
            // thumbnail at the same position. matches("") is true only for the empty string.
            String imgUrl = getImageUrl(position),
                    thumbUrl = imgUrl;

            if(newsThumbImages != null && position < newsThumbImages.size()
                    && newsThumbImages.get(position) != null && !newsThumbImages.get(position).matches(""))
                thumbUrl = newsThumbImages.get(position);

            bundle.putString("img_url", imgUrl);
            bundle.putString("thumb_url", thumbUrl);
            bundle.putInt("img_pos", position);
            pagerFragment.setArguments(bundle);
            return pagerFragment;
        }

        /**
         * Example: with 5 thumbnails, 3 SD URLs and no HD list there are 5 pages. Pages 3 and 4
         * then get their main URL from the thumbnail list in getImageUrl.
         */
        @Override
        public int getCount() {
            // The thumbnail list sets the page count, and the HD and SD lists may be shorter.
            // Without it, the SD list counts, else the HD list.
            return (newsThumbImages != null) ? newsThumbImages.size() : (newsSDImages != null) ?
                    newsSDImages.size() : (newsHDImages != null) ? newsHDImages.size() : 0;
        }
    }

    @Override
    public void onBackPressed() {
        // Back press finishes through the app's animated helper rather than the default
        // transition.
        AkiApp.getInstance().finishWithAnimation(this);
    }

    /**
     * Picks a URL for a position in the order HD, then SD, then thumbnail, skipping null, empty or
     * out-of-range entries, and returns null when none fits. For example, HD [""] and SD ["a"]
     * give "a" for position 0.
     */
    private String getImageUrl(int position){
        String imageUrl = null;
        try{
            if(newsHDImages != null && position < newsHDImages.size()
                    && newsHDImages.get(position) != null && !newsHDImages.get(position).matches(""))
                imageUrl = newsHDImages.get(position);
            else if(newsSDImages != null && position < newsSDImages.size()
                    && newsSDImages.get(position) != null && !newsSDImages.get(position).matches(""))
                imageUrl = newsSDImages.get(position);
            else if(newsThumbImages != null && position < newsThumbImages.size()
                    && newsThumbImages.get(position) != null && !newsThumbImages.get(position).matches(""))
                imageUrl = newsThumbImages.get(position);
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        return imageUrl;
    }
}
