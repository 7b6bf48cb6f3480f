package org.alrelia;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView renderer, which the host does not have: loaded content reports a
 * height, as a rendered page does, so the code that waits for it goes on.
 */
@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
    @Implementation
    protected int getContentHeight() {
        return getLastLoadDataWithBaseURL() != null || getLastLoadedUrl() != null ? 100 : 0;
    }
}
