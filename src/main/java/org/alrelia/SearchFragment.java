/*
 * Shows the results for one search query: it fetches them from the server, parses a JSON array and
 * lists it in a RecyclerView, or else shows a not-found or an offline panel. onCreateView either
 * reattaches an adapter kept from an earlier view or calls getNews. getNews enqueues the request,
 * and its callbacks post setNews to the main thread, which builds the adapter or falls back to
 * showNotFoundPanel. mAdapter is the shared state that marks whether results are loaded. The click
 * listener comes from the host activity in onAttach and is handed to each adapter.
 */
package org.alrelia;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.alrelia.ui.AkiRecyclerAdapter;
import org.alrelia.utils.AppInterface;
import org.alrelia.utils.Constants;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends Fragment {
    /**
     * Filled in setArguments; stays empty if no arguments are ever set.
     */
    private String searchQuery = "";
    private RecyclerView mRecyclerView;
    private AkiRecyclerAdapter mAdapter;
    private AppInterface.OnListItemClickListener mListItemClickListener;
    private ProgressBar loadingBar;
    private TextView searchResultsNotFound;
    private Group offlineGroup;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The query is copied as soon as arguments are given, before any view exists.
        searchQuery = args.getString("query");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_search, container, false);
        mRecyclerView = fragView.findViewById(R.id.search_recycler);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        loadingBar = fragView.findViewById(R.id.search_loading_progress);
        searchResultsNotFound = fragView.findViewById(R.id.search_results_not_found);
        offlineGroup = fragView.findViewById(R.id.offline_group);
        // If there is a network and an adapter is already held, as when the view is rebuilt while
        // the fragment stays alive, the old results are shown again without a new request.
        if (Constants.isNetworkAvailable(getActivity().getApplicationContext())){
            if (mAdapter != null) {
                if (loadingBar.getVisibility() == View.VISIBLE) {
                    loadingBar.setVisibility(View.GONE);
                }

                if (searchResultsNotFound.getVisibility() == View.VISIBLE) {
                    searchResultsNotFound.setVisibility(View.GONE);
                }

                if (offlineGroup.getVisibility() == View.VISIBLE) {
                    offlineGroup.setVisibility(View.GONE);
                }

                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                mAdapter.setOnItemTapListener(mListItemClickListener);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            else {
                getNews();
            }
        }
        else {
            // Offline, no request is made, and loading waits for the retry button.
            loadingBar.setVisibility(View.GONE);
            offlineGroup.setVisibility(View.VISIBLE);
        }

        View retry = fragView.findViewById(R.id.retry_image_btn);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry does nothing while the device is still offline.
                if (Constants.isNetworkAvailable(getActivity())) {
                    getNews();
                }
            }
        });

        return fragView;
    }

    /**
     * Resets the panels to the loading state and enqueues the search request; the reply, or any
     * failure, ends in setNews on the main thread.
     */
    private void getNews() {
        try {
            searchResultsNotFound.setVisibility(View.GONE);
            if (loadingBar.getVisibility() == View.GONE) {
                loadingBar.setVisibility(View.VISIBLE);
            }

            if (offlineGroup.getVisibility() == View.VISIBLE) {
                offlineGroup.setVisibility(View.GONE);
            }

            OkHttpClient client = AkiApp.getInstance().getClient();
            String apiURL = "https://news.example/app.php?v=%1$s&p=46&appsearch=%2$s";
            // The query is URL-encoded with Uri.encode before it goes into the URL, so spaces and
            // symbols do not break the query string.
            String formatedApiURL = Constants.formatApiUrl(apiURL, getActivity(),0, Uri.encode(searchQuery));

            Request request;
            // Signed-in users get a POST that carries the login and token as form fields; everyone
            // else gets a plain GET to the same URL.
            if (AkiApp.getInstance().userAuthed()) {
                String userLogin = AkiApp.getInstance().getUserLogin();
                String userToken = AkiApp.getInstance().getUserToken();

                FormBody requestBody = new FormBody.Builder()
                        .add("ln", userLogin)
                        .add("te", userToken)
                        .add("md", "1005")
                        .build();

                request = new Request.Builder()
                        .url(formatedApiURL)
                        .post(requestBody)
                        .build();
            }
            else {
                request = new Request.Builder()
                        .url(formatedApiURL)
                        .build();
            }

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // A failure reaches setNews as null, which shows the not-found panel.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setNews(null);
                        }
                    });

                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // A non-2xx status ends as a failed request does, in the not-found panel.
                    if (!response.isSuccessful()) {
                        response.close();
                        onFailure(call, new IOException("Unexpected code " + response));
                        return;
                    }
                    try {
                        ResponseBody responseBody = response.body();
                        // A missing body also becomes null and so also shows the not-found panel.
                        final String responseJSON = responseBody != null ? responseBody.string() : null;

                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setNews(responseJSON);
                                }
                                catch (Exception e) {
                                    // Any exception while showing the results is logged instead of
                                    // crashing the app.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (NullPointerException | IllegalArgumentException e) {
            // A NullPointerException or IllegalArgumentException while preparing the request is
            // logged here instead of propagating.
            e.printStackTrace();
        }
    }

    /**
     * null means failure; otherwise the text must be a JSON array. A non-empty array becomes a new
     * adapter built with an empty SparseIntArray, false and 3, while an empty array or unparsable
     * text shows the not-found panel.
     */
    private void setNews(String responseJSON) {
        loadingBar.setVisibility(View.GONE);
        if (mRecyclerView.getVisibility() == View.GONE)
            mRecyclerView.setVisibility(View.VISIBLE);

        if (responseJSON == null) {
            showNotFoundPanel();
            return;
        }

        try {
            JSONArray responseJsonArr = new JSONArray(responseJSON);
            if (responseJsonArr.length() > 0) {
                mAdapter = new AkiRecyclerAdapter(getActivity(), responseJsonArr, new SparseIntArray(), false, 3);
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                mAdapter.setOnItemTapListener(mListItemClickListener);
            }
            else {
                showNotFoundPanel();
            }
        }
        catch (JSONException e) {
            showNotFoundPanel();
            e.printStackTrace();
        }
    }

    private void showNotFoundPanel() {
        // Clearing mAdapter makes the next onCreateView fetch again instead of reusing stale
        // results.
        mAdapter = null;
        searchResultsNotFound.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener; any other context fails attachment with a
            // ClassCastException that names it.
            mListItemClickListener = (AppInterface.OnListItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnListItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so that the fragment holds no reference to an activity it has left.
        mListItemClickListener = null;
    }
}
