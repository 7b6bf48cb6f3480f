/*
 * Robolectric tests of search. A SearchManager shadow resolves an activity's searchable
 * configuration from its manifest meta-data, so the toolbar's SearchView can submit. The tests
 * check that a submitted query starts SearchActivity, that served results show and open a detail,
 * and that short or unmatched queries are handled. They also check the request form of a signed-in
 * user, that a query is sent exactly as typed, and that a new intent sent to an open
 * SearchActivity replaces its results. Request contents are captured with interceptors added
 * through StubServer.intercept.
 */
package org.alrelia;

import android.Manifest;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okio.Buffer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.HostSearchManager.class)
public class SearchTest {
    /**
     * The host's part, which Robolectric leaves out (its SearchManager finds nothing): the
     * searchable of an activity is the one its "android.app.default_searchable" names.
     */
    @Implements(SearchManager.class)
    public static class HostSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName activity) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            PackageManager pm = app.getPackageManager();
            String name = pm.getActivityInfo(activity, PackageManager.GET_META_DATA).metaData
                    .getString("android.app.default_searchable");
            ComponentName target = new ComponentName(app.getPackageName(), app.getPackageName() + name);
            ActivityInfo info = pm.getActivityInfo(target, PackageManager.GET_META_DATA);
            XmlResourceParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
            // The attributes are read from the parser's current element, so the parser is first
            // advanced to the root start tag.
            while (xml.next() != XmlResourceParser.START_TAG) { }
            // SearchableInfo's constructor is hidden from apps, so it is reached by reflection and
            // made accessible before the call.
            Constructor<SearchableInfo> make = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
            make.setAccessible(true);
            return make.newInstance(app, Xml.asAttributeSet(xml), target);
        }
    }

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    private static SearchActivity search(String query) {
        // The same form of intent that a submitted search delivers: ACTION_SEARCH, with the query
        // in SearchManager.QUERY.
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static RecyclerView shownResults(SearchActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.search_recycler);
        // Results count as shown once the list has an adapter and laid-out rows.
        StubServer.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void toolbarSearchShowsTheServedResultsAndOpensOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The action view must be expanded before setQuery; submitting with true starts the search
        // activity, which Robolectric records.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("city", true);
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, searchIntent.getAction());
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());

        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        RecyclerView list = shownResults(activity);
        JSONArray served = new JSONArray(StubServer.get("appsearch=city"));
        // More than one result is required, so the loop checks several titles.
        assertTrue(served.length() > 1);
        for (int i = 0; i < served.length(); i++) {
            assertTrue(StubServer.texts(list).contains(served.getJSONObject(i).getString("title")));
        }

        list.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), detail.getComponent().getClassName());
        String id = served.getJSONObject(0).getString("id");
        assertEquals(id, detail.getStringExtra("id"));
        // Opening a result must cache the served item in the app under its id, and the detail
        // reads it from there.
        assertEquals(served.getJSONObject(0).getString("title"), AkiApp.getInstance().getDetailNewsItem(id).getString("title"));
    }

    @Test
    public void oneLetterQueryIsRefusedAndNoMatchShowsTheNotFoundPanel() throws Exception {
        // A one-letter query is refused with a toast, and the activity finishes.
        SearchActivity refused = search("c");
        assertEquals(refused.getString(R.string.search_query_is_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        SearchActivity none = search("zzqx");
        View notFound = none.findViewById(R.id.search_results_not_found);
        StubServer.waitFor(() -> notFound.getVisibility() == View.VISIBLE);
        // With no match, the not-found panel shows and the list is hidden.
        assertEquals(View.GONE, none.findViewById(R.id.search_recycler).getVisibility());
    }

    @Test
    public void signedInUserSearchSendsLoginAndToken() throws Exception {
        // The permission is granted before AuthActivity starts, so the sign-in runs without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.email)).setText("reader");
        ((EditText) auth.findViewById(R.id.password)).setText("secret1");
        auth.findViewById(R.id.login_btn).performClick();
        StubServer.waitFor(() -> AkiApp.getInstance().userAuthed());

        // Records the form of the search request on its way to the server.
        StringBuilder sent = new StringBuilder();
        StubServer.intercept(chain -> {
            // Only search requests, the ones with an appsearch parameter, have their form body
            // copied into the buffer and recorded.
            if (chain.request().url().queryParameter("appsearch") != null) {
                Buffer body = new Buffer();
                chain.request().body().writeTo(body);
                sent.append(body.readUtf8());
            }
            return chain.proceed(chain.request());
        });

        shownResults(search("bus"));
        // The form must begin with the signed-in login and the user token as its first two fields;
        // the recorded body is used as the failure message.
        assertTrue(sent.toString(), sent.toString().startsWith("ln=reader&te=" + AkiApp.getInstance().getUserToken() + "&"));
    }

    @Test
    public void theQueryGoesAsTypedAndAServerErrorShowsTheNotFoundPanel() throws Exception {
        // A thread-safe list, because the interceptor may run away from the test thread while the
        // test reads the list.
        List<String> sent = new CopyOnWriteArrayList<>();
        StubServer.intercept(chain -> {
            sent.add(chain.request().url().queryParameter("appsearch"));
            return chain.proceed(chain.request());
        });
        search("fish & chips #1 100%");
        StubServer.waitFor(() -> !sent.isEmpty());
        // Ampersand, hash and percent must arrive in the appsearch parameter unchanged, which
        // needs them encoded as one value and decoded again.
        assertEquals("fish & chips #1 100%", sent.get(0));

        try (AutoCloseable down = StubServer.unavailable()) {
            View notFound = search("bus").findViewById(R.id.search_results_not_found);
            // A server error shows the same not-found panel as an empty result.
            StubServer.waitFor(() -> notFound.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void aSearchSentToTheOpenScreenShowsItsOwnResults() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bus")
                .setClass(RuntimeEnvironment.getApplication(), SearchActivity.class);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        assertTrue(StubServer.texts(shownResults(controller.get())).toString().contains("bus routes"));

        // newIntent hands the "market" query to the activity already open; its list must show the
        // market results, and the earlier bus results must be gone.
        controller.newIntent(new Intent(intent).putExtra(SearchManager.QUERY, "market"));
        StubServer.waitFor(() -> {
            RecyclerView list = controller.get().findViewById(R.id.search_recycler);
            return list != null && list.getChildCount() > 0 && StubServer.texts(list).toString().contains("city market");
        });
        assertFalse(StubServer.texts(controller.get().findViewById(R.id.search_recycler)).toString().contains("bus routes"));
    }
}
