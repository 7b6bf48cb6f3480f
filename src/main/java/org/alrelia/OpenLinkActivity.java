/*
 * Shows a web link inside an embedded WebView, with its own address bar, action buttons,
 * pull-to-refresh and an options menu to copy, share or open the link in an external app. onCreate
 * reads the URL once from Constants.getOpenLinkData() and clears it there. It then configures the
 * WebView through setUpWebViewDefaults() and loads the page, or shows the offline layout when no
 * network is available. AkiWebViewClient sets the shared loading flag and the address-bar text,
 * and switchActionBtns() reads that flag to pick which of the cancel, refresh and clean buttons to
 * show. AkiChromeClient stores the page's file-chooser callback, creates capture files and starts
 * a chooser; onActivityResult later hands the chosen URIs to that callback and clears it.
 */
package org.alrelia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.alrelia.ui.EditTextBackEvent;
import org.alrelia.ui.NestedWebView;
import org.alrelia.utils.Constants;
import org.alrelia.utils.MarshMallowPermission;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that a pull gesture on mSwipeLayout reaches
 * onRefresh(), which reloads through the same path as the refresh button.
 */
public class OpenLinkActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener
{
    /**
     * The loading block covers the WebView until the first resource or page-finished event hides
     * it; the offline layout is shown whenever a load is attempted without a network.
     */
    private RelativeLayout loadingBlockLayout, internetUnavailableLayout;
    private InputMethodManager inpMethodM;
    private SwipeRefreshLayout mSwipeLayout;
    private EditTextBackEvent addressBar;
    private NestedWebView mWebView;
    private ImageView reloadBtnView;
    private ImageButton cancelBtn, refreshBtn, cleanBtn;
    /**
     * The only request code passed to startActivityForResult here; onActivityResult ignores
     * results with any other code.
     */
    private static final int FILECHOOSER_REQUEST_CODE = 1;
    /**
     * Pending single-URI upload callback from openFileChooser; at most one is held, and a replaced
     * one first receives null.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending multi-URI upload callback from onShowFileChooser, kept under the same one-at-a-time
     * rule as mUploadMessage.
     */
    private ValueCallback<Uri[]> mUploadMessages;
    /**
     * URL handed over at start; it is the fallback for reload and external opening while the
     * WebView has no URL, and staying empty means none was given, which also skips the analytics
     * event.
     */
    private String urlStr = "";
    /**
     * File URIs of the temporary files created for camera capture; handleUploadMessages sets
     * either to null when the camera left its file empty.
     */
    private Uri mCapturedImageURI = null;
    private Uri mCapturedVideoURI = null;
    /**
     * True from onPageStarted until onPageFinished; switchActionBtns uses it to show cancel
     * instead of refresh.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_link);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        // The whole setup sits in one try block, so a NullPointerException (for example a null
        // action bar) or an initializer error stops the remaining setup and is only printed,
        // leaving later fields unassigned.
        try
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            inpMethodM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            mSwipeLayout = findViewById(R.id.swipe_layout);
            mSwipeLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
            mSwipeLayout.setColorSchemeResources(android.R.color.white);
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setOnRefreshListener(this);

            internetUnavailableLayout = findViewById(R.id.internet_unavailable);
            reloadBtnView = findViewById(R.id.reload_btn);

            loadingBlockLayout = findViewById(R.id.loading_block);

            mWebView = findViewById(R.id.web_view);

            addressBar = findViewById(R.id.address_bar);
            addressBar.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // Gaining focus switches the bar to black text and shows only the clean
                    // button. Losing focus restores the grey text, puts back the current page URL
                    // if the user left the bar empty, and moves the cursor to the start.
                    if (hasFocus)
                    {
                        addressBar.setTextColor(ContextCompat.getColor(OpenLinkActivity.this, android.R.color.black));
                        switchActionBtns(true, false);
                    } else
                    {
                        switchActionBtns(false, false);
                        addressBar.setTextColor(ContextCompat.getColor(OpenLinkActivity.this, R.color.colorAccentGrayDark));
                        if (addressBar.getText().toString().isEmpty())
                            addressBar.setText(mWebView.getUrl());
                        addressBar.setSelection(0);
                    }
                }
            });
            addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
                {
                    // Accepts the GO action, or a hardware Enter reported as IME_NULL; for the
                    // latter only the key-down event counts, so one press loads the page once.
                    if (i == EditorInfo.IME_ACTION_GO || (i == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN))
                    {
                        addressBar.clearFocus();
                        addressBar.setSelection(0);
                        inpMethodM.hideSoftInputFromWindow(addressBar.getWindowToken(), 0);
                        // The current load is stopped before the typed address is loaded, so its
                        // events do not interleave with the new page.
                        mWebView.stopLoading();
                        String url = textView.getText().toString();
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        mWebView.loadUrl(url);
                        return true;
                    }
                    return false;
                }
            });
            addressBar.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener()
            {
                @Override
                public void onImeBack(EditTextBackEvent editTextBackEvent, String s)
                {
                    // Pressing back while the keyboard is up leaves edit mode the same way losing
                    // focus does, including hiding the clean button.
                    if (addressBar.hasFocus())
                    {
                        addressBar.clearFocus();
                        addressBar.setSelection(0);
                        switchActionBtns(false, false);
                    }
                }
            });
            addressBar.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Shows the clean button when text appears in the focused bar and hides it
                    // when the text becomes empty. Passing cleanState true also hides cancel and
                    // refresh, so an empty bar shows no action button.
                    if (cleanBtn.getVisibility() == View.GONE && s.length() > 0 && addressBar.hasFocus())
                        switchActionBtns(true, false);
                    else if (cleanBtn.getVisibility() == View.VISIBLE && s.length() == 0)
                        switchActionBtns(false, true);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            ImageButton closeButton = findViewById(R.id.close_activity);
            cancelBtn = findViewById(R.id.cancel);
            refreshBtn = findViewById(R.id.refresh);
            cleanBtn = findViewById(R.id.clean);

            // Stopping the load before finishing keeps page events from reaching views of a
            // closing activity.
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mWebView.stopLoading();
                    AkiApp.getInstance().finishWithAnimation(OpenLinkActivity.this);
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    mWebView.stopLoading();
                }
            });
            refreshBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    reloadWebView();
                }
            });
            cleanBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    addressBar.setText("");
                }
            });

            // Each button gets a colour state list, so pressed and normal states are tinted
            // differently.
            tintButton(getApplicationContext(), closeButton, R.color.dark_selector);
            tintButton(getApplicationContext(), cancelBtn, R.color.accent_gray_selector);
            tintButton(getApplicationContext(), refreshBtn, R.color.accent_gray_selector);
            tintButton(getApplicationContext(), cleanBtn, R.color.dark_selector);

            // The handed-over data is read once and then cleared, so a later opening of this
            // activity cannot reuse it. The WebView is configured before loadUrl so the clients
            // are installed before the first page event; without data the WebView is neither
            // configured nor loaded.
            if (Constants.getOpenLinkData() != null)
            {
                urlStr = Constants.getOpenLinkData().getString("news_url");
                addressBar.setText(urlStr);
                Constants.setOpenLinkData(null);
                setUpWebViewDefaults();
                if (Constants.isNetworkAvailable(this))
                    mWebView.loadUrl(urlStr);
                else
                {
                    // Offline at start: the loading block is swapped for the offline layout, whose
                    // reload button retries through reloadWebView().
                    loadingBlockLayout.setVisibility(View.GONE);
                    internetUnavailableLayout.setVisibility(View.VISIBLE);
                    reloadBtnView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            reloadWebView();
                        }
                    });
                }
            }

            // The browse analytics event is sent only when a URL was actually handed over.
            if (!urlStr.matches(""))
                AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en), getString(R.string.browse_en), urlStr);
        }
        catch (NullPointerException | ExceptionInInitializerError e)
        {e.printStackTrace();}
    }

    /**
     * Passes the content chosen by the user to the pending file chooser callback:
     * handleUploadMessage() for the single-URI callback, otherwise handleUploadMessages()
     * on API >= LOLLIPOP.
     * @param requestCode must be {@link #FILECHOOSER_REQUEST_CODE}.
     * @param resultCode represent the state of the task which opened the file chooser,
     *                   the mostly used is Activity.RESULT_OK and Activity.RESULT_CANCELED.
     * @param data represent the intent used to get the content selected by the user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both callbacks being null means no page is waiting for a file, so the result is dropped.
        if (requestCode == FILECHOOSER_REQUEST_CODE)
        {
            if (mUploadMessage == null && mUploadMessages == null)
                return;
            // The single-URI callback takes precedence; the multi-URI callback is served only on
            // API 21 and above.
            if (mUploadMessage != null)
                handleUploadMessage(requestCode, resultCode, data);
            else if (Build.VERSION.SDK_INT >= 21)
                handleUploadMessages(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the URI of the captured or selected image or video to the single-URI callback.
     * @param requestCode must be {@link #FILECHOOSER_REQUEST_CODE}.
     * @param resultCode represent the state of the task which opened the file chooser,
     *                   the mostly used is Activity.RESULT_OK and Activity.RESULT_CANCELED.
     * @param data represent the intent used to get the content selected by the user.
     */
    private void handleUploadMessage(int requestCode, int resultCode, Intent data)
    {
        // A cancelled or failed pick still delivers null, so the page's pending chooser is
        // released.
        Uri result = null;
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                // The capture file is used by default, image before video; any returned intent
                // replaces it with getData(). A gallery pick supplies a content URI there, but an
                // intent without data yields null.
                result = mCapturedImageURI != null ? mCapturedImageURI : mCapturedVideoURI;
                if (data != null)
                    result = data.getData();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = null;
            }
        }
        // The callback is cleared after delivery so the next chooser starts fresh and later
        // results are ignored.
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;
    }

    /**
     * Passes the URI(s) of the captured or selected images or videos to the multi-URI callback
     * (API >= LOLLIPOP).
     * @param requestCode must be {@link #FILECHOOSER_REQUEST_CODE}.
     * @param resultCode represent the state of the task which opened the file chooser,
     *                   the mostly used is Activity.RESULT_OK and Activity.RESULT_CANCELED.
     * @param data represent the intent used to get the content selected by the user.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleUploadMessages(int requestCode, int resultCode, Intent data)
    {
        // Stays null when the result is not RESULT_OK, which the callback treats as a cancelled
        // pick.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK)
        {
            try
            {
                String dataString = null;
                ClipData clipData = null;
                if (data != null)
                {
                    dataString = data.getDataString();
                    clipData = data.getClipData();
                }
                // No data string and no clip data means a camera app wrote into the pre-created
                // files. Both exist from the start, so only files that are not empty are returned.
                // Example: a photo was taken and no video, so size is 1 and results holds just the
                // image URI.
                if (dataString == null && clipData == null)
                {
                    int size = 0;
                    if (new File(mCapturedImageURI.getPath()).length() > 0)
                        size++;
                    else
                        mCapturedImageURI = null;

                    if (new File(mCapturedVideoURI.getPath()).length() > 0)
                        size++;
                    else
                        mCapturedVideoURI = null;
                    // The array is sized from the count of non-empty files, so it holds no null
                    // slots; index only advances after the image is placed, so the video takes
                    // slot 0 when no image was kept.
                    results = new Uri[size];
                    int index = 0;
                    if (mCapturedImageURI != null)
                        results[index++] = mCapturedImageURI;
                    if (mCapturedVideoURI != null)
                        results[index] = mCapturedVideoURI;
                }
                else
                {
                    // ClipData carries a multiple selection and the data string a single one; when
                    // both exist the data string is assigned last and wins.
                    if (clipData != null)
                    {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++)
                            results[i] = clipData.getItemAt(i).getUri();
                    }
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            catch (Exception e)
            {e.printStackTrace();}
        }
        // As in handleUploadMessage, the callback always receives a value, even null, and is then
        // cleared.
        mUploadMessages.onReceiveValue(results);
        mUploadMessages = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // SRC_IN replaces each icon's colour while keeping its shape from the alpha channel.
        getMenuInflater().inflate(R.menu.browser_actions, menu);
        menu.findItem(R.id.action_share).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorBlackBright), PorterDuff.Mode.SRC_IN);
        menu.findItem(R.id.menu_overflow).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorBlackBright), PorterDuff.Mode.SRC_IN);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Copies the WebView's current URL, which may differ from the URL first handed over
            // after the user navigates.
            case R.id.action_copy :
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.copy_en), mWebView.getUrl());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getString(R.string.link_was_copied), Toast.LENGTH_SHORT).show();
                AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.copy_en), getString(R.string.link_was_copied), getString(R.string.link));
                return true;
            case R.id.action_share :
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, mWebView.getUrl());
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                AkiApp.getInstance().sendAnalyticsEvent(getString(R.string.news_en), getString(R.string.share_on_browser), getString(R.string.link));
                return true;
            // Falls back to urlStr when the WebView has no URL yet. When the package named in the
            // code is installed, the intent is limited to it; if that start throws
            // ActivityNotFoundException, the package is cleared and any app handling the link is
            // asked instead.
            case R.id.action_chrome :
                String link = mWebView.getUrl();
                if (link == null || link.matches(""))
                    link = urlStr;
                Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                chromeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Constants.isAppInstalled(this, "com.android.chrome"))
                    chromeIntent.setPackage("com.android.chrome");
                try
                {
                    startActivity(chromeIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    chromeIntent.setPackage(null);
                    startActivity(chromeIntent);
                }
                return true;
            // The home arrow is hidden in onCreate, but if the item is ever delivered it closes
            // the activity the same way the close button does.
            case android.R.id.home :
                AkiApp.getInstance().finishWithAnimation(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh()
    {
        reloadWebView();
    }

    @Override
    public void onBackPressed()
    {
        // Walks back through WebView history and syncs the address bar; with no history left, the
        // load is stopped and the activity closes.
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
            addressBar.setText(mWebView.getUrl());
        }
        else
        {
            mWebView.stopLoading();
            AkiApp.getInstance().finishWithAnimation(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // 2 is the storage permission request code
        if (requestCode == MarshMallowPermission.EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE)
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, getString(R.string.permission_to_upload_file), Toast.LENGTH_LONG).show();
    }

    /**
     * With cleanVisible true only the clean button shows. Otherwise clean is hidden, cancel shows
     * only while loading, and refresh only while idle, and cleanState true hides both. For example
     * loading=false and cleanState=false shows refresh alone; loading=true shows cancel alone.
     */
    private void switchActionBtns(boolean cleanVisible, boolean cleanState)
    {
        if (cleanVisible)
        {
            if (cleanBtn.getVisibility() == View.GONE)
                cleanBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.GONE);
        }
        else
        {
            if (cleanBtn.getVisibility() == View.VISIBLE || cleanState)
                cleanBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(loading && !cleanState ? View.VISIBLE : View.GONE);
            refreshBtn.setVisibility(loading || cleanState ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Must run before the first load, since the JavaScript, zoom and viewport settings and the two
     * clients apply to pages loaded afterwards.
     */
    private void setUpWebViewDefaults()
    {
        WebSettings settings = mWebView.getSettings();
        // Enable Javascript
        settings.setJavaScriptEnabled(true);
        // Zoom out to fit the content width
        settings.setLoadWithOverviewMode(true);
        // Allow file access
        settings.setAllowFileAccess(true);
        // Requests a 1 percent initial scale, which together with overview mode and the wide
        // viewport starts the page zoomed out.
        mWebView.setInitialScale(1);
        // Honour the page's viewport meta tag
        settings.setUseWideViewPort(true);
        // Draw scrollbars over the content
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Scrollbars stay visible instead of fading after scrolling stops.
        mWebView.setScrollbarFadingEnabled(false);
        // Enable pinch to zoom without the zoom buttons
        settings.setBuiltInZoomControls(true);
        // Built-in zoom enables pinch gestures, and hiding the display controls keeps the
        // on-screen zoom buttons away.
        settings.setDisplayZoomControls(false);
        // Enable use of cache
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without these clients the hooks that update the address bar, the buttons and the
        // overlays would never run, and file upload would have no chooser.
        mWebView.setWebViewClient(new AkiWebViewClient());
        mWebView.setWebChromeClient(new AkiChromeClient());
    }

    /**
     * The offline layout is hidden first. When online, the current URL is loaded again, or urlStr
     * if nothing has loaded yet, as after starting offline.
     */
    public void reloadWebView()
    {
        internetUnavailableLayout.setVisibility(View.GONE);
        if (Constants.isNetworkAvailable(this))
            mWebView.loadUrl(mWebView.getUrl() != null ? mWebView.getUrl() : urlStr);
        else
        {
            // No page event will follow an offline attempt, so the swipe spinner is stopped here
            // or it would keep spinning.
            if (mSwipeLayout.isRefreshing())
                mSwipeLayout.setRefreshing(false);
            internetUnavailableLayout.setVisibility(View.VISIBLE);
            // Rebinding the reload button each time makes a tap on it retry through this same
            // method.
            reloadBtnView.setOnClickListener(null);
            reloadBtnView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    reloadWebView();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        // The back key first walks WebView history and is consumed; only when there is no history
        // does the default key handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
        {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wrapping with DrawableCompat lets the tint list apply on all API levels, and setting the
     * wrapped drawable back on the button makes the tint visible.
     */
    public void tintButton(Context context, @NonNull ImageButton imageButton, int colorRes)
    {
        ColorStateList csl = ContextCompat.getColorStateList(context, colorRes);
        Drawable drawable = DrawableCompat.wrap(imageButton.getDrawable());
        DrawableCompat.setTintList(drawable, csl);
        imageButton.setImageDrawable(drawable);
    }

    // Inner class extends from WebViewClient.
    private class AkiWebViewClient extends WebViewClient
    {
        /**
         * Both overloads go to handleUri: returning false lets the WebView load the URL itself,
         * and true means it was handled here. The String overload serves platforms below API N.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, @NonNull String url)
        {return handleUri(Uri.parse(url));}

        @RequiresApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, @NonNull WebResourceRequest request)
        {return handleUri(request.getUrl());}

        private boolean handleUri(@NonNull Uri uri)
        {
            // For this scheme the link is always consumed, even when the app is missing or the URI
            // cannot be parsed, so the page never tries to load it.
            if (uri.getScheme().equals("whatsapp"))
            {
                if (Constants.isAppInstalled(OpenLinkActivity.this, "com.whatsapp"))
                    try
                    {
                        // The parsed intent has its component, selector and URI-grant flags
                        // removed and its package set, so the page-supplied string can only reach
                        // that one package and grants no URI access. resolveActivity keeps
                        // startActivity from failing when nothing matches.
                        Intent whatsapp = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                        whatsapp.addCategory(Intent.CATEGORY_BROWSABLE);
                        whatsapp.setComponent(null);
                        whatsapp.setSelector(null);
                        whatsapp.setFlags(whatsapp.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        whatsapp.setPackage("com.whatsapp");
                        if (whatsapp.resolveActivity(getPackageManager()) != null)
                            startActivity(whatsapp);
                    }
                    catch (URISyntaxException e)
                    {e.printStackTrace();}
                return true;
            }
            else if (uri.getScheme().equals("mailto") || uri.getScheme().equals("tel"))
            {
                // mailto and tel links go to an external handler instead of the WebView. They are
                // consumed even when no app handles them.
                try
                {startActivity(new Intent(Intent.ACTION_VIEW, uri));}
                catch (ActivityNotFoundException e)
                {e.printStackTrace();}
                return true;
            }
            // Every other scheme, including http and https, is loaded inside the WebView.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, @NonNull String url, Bitmap favicon)
        {
            // loading is set before switchActionBtns so cancel shows during the load; the address
            // bar follows each new URL, including redirects.
            loading = true;
            addressBar.setText(url);
            switchActionBtns(false, false);

            if (mSwipeLayout.getVisibility() == View.GONE)
                mSwipeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clearing loading before switchActionBtns swaps cancel back to refresh; the overlays
            // are hidden in case no resource event did it earlier.
            loading = false;
            if (loadingBlockLayout.getVisibility() == View.VISIBLE)
                loadingBlockLayout.setVisibility(View.GONE);
            if (internetUnavailableLayout.getVisibility() == View.VISIBLE)
                internetUnavailableLayout.setVisibility(View.GONE);
            switchActionBtns(false, false);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            // The first loaded resource already hides the overlays and ends the pull-to-refresh
            // spinner, well before the page finishes.
            if (loadingBlockLayout.getVisibility() == View.VISIBLE)
                loadingBlockLayout.setVisibility(View.GONE);
            if (internetUnavailableLayout.getVisibility() == View.VISIBLE)
                internetUnavailableLayout.setVisibility(View.GONE);

            if (mSwipeLayout.isRefreshing())
                mSwipeLayout.setRefreshing(false);
        }
    }

    // Inner class extends from WebChromeClient.
    private class AkiChromeClient extends WebChromeClient
    {
        // File chooser callback taking a single URI and an accept type.
        public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType)
        {
            // Cancel any pending callback before storing the new one.
            if (mUploadMessage != null)
                mUploadMessage.onReceiveValue(null);
            // acceptType is not used further; openImageChooser always offers image and video
            // capture plus a gallery pick.
            mUploadMessage = uploadMessage;
            // Open the chooser for the new callback.
            openImageChooser();
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams)
        {
            // Returning true commits to calling filePathCallback later, which onActivityResult
            // does; fileChooserParams is not read.
            if (mUploadMessages != null)
                mUploadMessages.onReceiveValue(null);
            mUploadMessages = filePathCallback;
            openImageChooser();
            return true;
        }

        // File chooser callback without an accept type.
        public void openFileChooser(ValueCallback<Uri> uploadMsg)
        {
            // Delegates with an empty accept type so that every overload ends in the same
            // two-argument method.
            openFileChooser(uploadMsg,"");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                    String acceptType, String capture)
        {
            // The capture hint is dropped and the call delegates with its accept type unchanged.
            openFileChooser(uploadMsg, acceptType);
        }

        /**
         * Without storage permission it only requests it and returns, leaving the stored callback
         * pending until a later chooser call replaces it with null.
         */
        private void openImageChooser()
        {
            try
            {
                MarshMallowPermission marshMallowPermission = new MarshMallowPermission(OpenLinkActivity.this);
                if (!marshMallowPermission.checkPermissionForExternalStorage())
                    marshMallowPermission.requestPermissionForExternalStorage();
                else
                {
                    File imageStorageDirectory;
                    // Uses a folder named after the app under the public Pictures directory when
                    // external storage is writable, otherwise the app's private files directory.
                    if (AkiApp.getInstance().isExternalStorageWritable())
                        imageStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
                    else
                        imageStorageDirectory = new File(getFilesDir().getAbsolutePath());

                    if (!imageStorageDirectory.exists())
                        imageStorageDirectory.mkdirs();
                    // Both files are always attempted up front even though the user produces at
                    // most one, which is why handleUploadMessages later checks file lengths.
                    // createTempFile adds a unique suffix to each name.
                    String imageName = "IMG_" + String.valueOf(System.currentTimeMillis());
                    String videoName = "VID_" + String.valueOf(System.currentTimeMillis());
                    File imageFile = null, videoFile = null;
                    // If the image file fails, the video file is never attempted, so both can be
                    // null; if only the video fails, the image file remains.
                    try
                    {
                        imageFile = File.createTempFile(imageName, ".jpg", imageStorageDirectory);
                        videoFile = File.createTempFile(videoName, ".mp4", imageStorageDirectory);
                    }
                    catch (IOException e)
                    {e.printStackTrace();}

                    Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Counts the usable capture intents so the initial-intent array has no null
                    // entries: both files give size 2 with image then video, one file gives size
                    // 1.
                    int intentArraySize = 0;
                    if (imageFile != null)
                    {
                        mCapturedImageURI = Uri.fromFile(imageFile);
                        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                        intentArraySize++;
                    }
                    else
                        imageCaptureIntent = null;

                    Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if (videoFile != null)
                    {
                        mCapturedVideoURI = Uri.fromFile(videoFile);
                        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedVideoURI);
                        intentArraySize++;
                    }
                    else
                        videoCaptureIntent = null;

                    // Create the gallery pick chooser.
                    Intent chooserIntent;
                    // ACTION_PICK on the external images collection is the chooser's main target,
                    // and the capture intents are added to it as extra initial options.
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/* video/*");
                    chooserIntent = Intent.createChooser(i, getString(R.string.select));

                    Intent[] intentArray = new Intent[intentArraySize];
                    if (imageCaptureIntent != null)
                        intentArray[0] = imageCaptureIntent;

                    if (videoCaptureIntent != null)
                        intentArray[(imageCaptureIntent == null ? 0 : 1)] = videoCaptureIntent;
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    // Launch the chooser with the capture intents offered first.
                    startActivityForResult(chooserIntent, FILECHOOSER_REQUEST_CODE);
                }
            }
            catch (Exception e)
            {e.printStackTrace();}
        }
    }
}
