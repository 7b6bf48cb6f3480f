/*
 * Shows search results for a query that arrives in a search intent, in a one-page ViewPager whose
 * page is a SearchFragment given that query. handleIntent runs for the first intent and for later
 * ones from onNewIntent, so a new query replaces the adapter. A query shorter than two characters
 * closes the screen with a toast instead. The activity also acts as the fragment's list-click
 * listener and opens the detail screen for a tapped news item.
 */
package org.alrelia;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.alrelia.akipressad.AdItem;
import org.alrelia.akipressad.AkipressAd;
import org.alrelia.utils.AppInterface;
import org.alrelia.utils.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity implements AppInterface.OnListItemClickListener {
    /**
     * Read by the pager adapter when it builds its page and its item id, so it must be set before
     * an adapter is attached.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // A null action bar or an initializer error is logged instead of crashing; for the
        // initializer error, the title is set once more.
        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.search);
        }
        catch (NullPointerException | ExceptionInInitializerError e) {
            if (e instanceof ExceptionInInitializerError) {
                actionBar.setTitle(R.string.search);
            }
            e.printStackTrace();
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Kept as the activity's intent, so a recreated screen searches the latest query.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AkiApp.getInstance().finishWithAnimation(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        AkiApp.getInstance().finishWithAnimation(this);
    }

    private void handleIntent(Intent intent) {
        // An intent with any other action leaves the screen without an adapter.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            // A length above 1 means at least two characters: "ab" loads results, while "a" shows
            // the too-short toast and closes the screen.
            if (query.length() > 1) {
                ViewPager viewPager = findViewById(R.id.view_pager);
                // Each accepted query sets a fresh adapter, so the single page is built again for
                // that query.
                viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
                AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en), getString(R.string.search_en), query);
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.search_query_is_too_short), Toast.LENGTH_LONG).show();
                AkiApp.getInstance().finishWithAnimation(this);
            }
        }
    }

    /**
     * Only items that have an id open anything. The item is stored in the app under that id, only
     * the id travels in the extras, and the ad is attached when one is given. A JSONException
     * while reading the id skips opening the screen.
     */
    @Override
    public void onListItemClick(JSONObject newsItemJSONObj, int itemType, AdItem ad) {
        Intent in = new Intent(this, DetailViewActivity.class);
        if (newsItemJSONObj.has("id")) {
            try {
                Bundle data = new Bundle();
                data.putString("id", newsItemJSONObj.getString("id"));
                AkiApp.getInstance().setDetailNewsItem(newsItemJSONObj.getString("id"), Constants.getNewsItem(newsItemJSONObj, itemType));
                in.putExtras(data);

                if (ad != null) {
                    in.putExtra(AkipressAd.DETAIL_AD_ITEM, ad);
                }
                startActivity(in);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always holds exactly one page.
     */
    private class SearchPagerAdapter extends FragmentPagerAdapter {
        SearchPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int pos) {
            // The query is read when the page is built, so the page gets the field's latest value.
            Bundle data = new Bundle();
            data.putString("query", query);

            SearchFragment sFragment = new SearchFragment();
            sFragment.setArguments(data);

            return sFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        /**
         * The page's tag holds this id, so a new query names a new page instead of the old query's
         * page being found again by its tag.
         */
        @Override
        public long getItemId(int position) {
            return query.hashCode();
        }
    }
}
