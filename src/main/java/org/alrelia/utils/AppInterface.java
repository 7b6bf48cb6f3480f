/*
 * Groups the callback interfaces that tabs, feeds and list adapters use to report reselection,
 * scrolling to the bottom, data changes and item or reply clicks back to their hosts.
 */
package org.alrelia.utils;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.alrelia.akipressad.AdItem;
import org.json.JSONObject;

public class AppInterface {

    public interface OnTabListener {
        void onTabReselected();
    }

    public interface TabLayoutSetupCallback {
        void setupTabLayout(ViewPager viewPager, List<Fragment> tabs);
    }

    public interface OnBottomReachedListener {
        void onBottomReached(int position);
    }

    public interface FeedListener {
        void onNotifyAdapter();
    }

    public interface OnListItemClickListener {
        /**
         * Passes the clicked item's JSON, its view type code and an ad, so one listener can handle
         * both news and ad rows.
         */
        void onListItemClick(JSONObject obj, int itemType, AdItem ad);
    }

    public interface OnCommentReplyClickListener {
        void onCommentReplyClick(JSONObject obj);
    }
}
