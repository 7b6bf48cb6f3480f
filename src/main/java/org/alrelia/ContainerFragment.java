/*
 * Hosts a view pager of feed pages and hands the pager and its page list to the host activity so
 * it can build the tabs. Tab titles come from one of two string arrays, picked by the app's
 * default tab setting. The adapter creates a fixed set of PageFragment instances, each told its
 * index and given this fragment as its feed listener. When a page reports through that listener,
 * onNotifyAdapter asks every page to add an ad to its adapter.
 */
package org.alrelia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.alrelia.utils.AppInterface;
import org.alrelia.utils.Constants;

public class ContainerFragment extends Fragment implements AppInterface.FeedListener {
    private List<String> mTabNamesList;
    private ItemsPagerAdapter pagerAdapter;
    private AppInterface.TabLayoutSetupCallback mTabLayoutSetupCallback;

    public ContainerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is accepted; any other context throws ClassCastException.
        if (context instanceof MainActivity)
            mTabLayoutSetupCallback = (AppInterface.TabLayoutSetupCallback) context;
        else
            throw new ClassCastException(context.toString() + " must implement TabLayoutSetupCallback");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int defaultTab = AkiApp.getInstance().getDefaultTab();
        // A default tab below 1 selects the real-time tab titles, and 1 or more selects the other
        // array. Copying into an ArrayList gives the adapter a list that is not tied to the
        // fixed-size Arrays.asList view.
        mTabNamesList = new ArrayList<>(Arrays.asList(getResources().getStringArray(defaultTab < 1 ? R.array.tabs_default_real_time : R.array.tabs_default_last)));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container, container, false);

        try {
            ViewPager mViewPager = view.findViewById(R.id.view_pager);
            pagerAdapter = new ItemsPagerAdapter(getChildFragmentManager(), mTabNamesList);
            mViewPager.setAdapter(pagerAdapter);
            mTabLayoutSetupCallback.setupTabLayout(mViewPager, pagerAdapter.getTabFragments());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onNotifyAdapter() {
        if (pagerAdapter != null)
            pagerAdapter.notifyAllFragments();
    }

    private class ItemsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Always holds Constants.TOTAL_TABS_NUMBERS pages, all built before any is shown, while
         * the page count comes from the title list.
         */
        private List<Fragment> tabFragments = new Vector<>();
        private List<String> mTabs;

        ItemsPagerAdapter(FragmentManager fragmentManager, List<String> mTabsList) {
            super(fragmentManager);
            for (int i = 0; i < Constants.TOTAL_TABS_NUMBERS; i++) {
                PageFragment feedFragment = PageFragment.newInstance();
                feedFragment.setFeedListener(ContainerFragment.this);
                Bundle args = new Bundle();
                // "which" tells each page its index, starting at 0 for the first.
                args.putInt("which", i);
                feedFragment.setArguments(args);
                tabFragments.add(feedFragment);
            }
            mTabs = mTabsList;
        }

        @Override
        public Fragment getItem(int pos) {
            return tabFragments.get(pos);
        }

        /**
         * After a restore the pager shows the pages the fragment manager kept, not the ones built
         * above, so those take their place in the list and get the listener.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            PageFragment page = (PageFragment) super.instantiateItem(container, position);
            page.setFeedListener(ContainerFragment.this);
            tabFragments.set(position, page);
            return page;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the pager treat every page as changed when notifyDataSetChanged
            // is called, so all pages are rebuilt instead of kept.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }

        List<Fragment> getTabFragments() {
            return tabFragments;
        }

        /**
         * Walks the full fragment list by index, so the pages reached are whatever instantiateItem
         * last placed in the list.
         */
        void notifyAllFragments() {
            for (int i = 0; i < Constants.TOTAL_TABS_NUMBERS; i++)
                ((PageFragment) getItem(i)).addAdToAdapter();
        }
    }
}
