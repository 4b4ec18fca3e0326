package ols.microsoft.com.shiftr.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ols.microsoft.com.shiftr.R;
import ols.microsoft.com.shiftr.listener.OnShownListener;

/**
 * The home screen: my shifts, requests, conversations and files as four tabs over a ViewPager. The
 * pages are the screens themselves; the hosting activity follows the page changes through the
 * PagerBinder it provides.
 */
public class HomeTabFragment extends Fragment {

    /**
     * Implemented by the activity hosting the tabs.
     */
    public interface PagerBinderProvider {
        PagerBinder getPagerBinder();
    }

    /**
     * Handed the pager once its pages are set up.
     */
    public interface PagerBinder {
        void setPager(ViewPager pager);
    }

    private ViewPager pager;

    /**
     * @param tab The tab shown first: 0 my shifts, 1 requests, 2 conversations, 3 files.
     */
    public static HomeTabFragment newInstance(int tab) {
        HomeTabFragment fragment = new HomeTabFragment();
        Bundle args = new Bundle();
        args.putInt("tabPositionKey", tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_tabs, container, false);

        pager = (ViewPager) view.findViewById(R.id.home_pager);
        // The pages live in the child fragment manager, so they are restored with this fragment.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return ShiftRequestListFragment.newInstance();
                    case 2:
                        return ConversationListFragment.newInstance();
                    case 3:
                        return FilesFragment.newInstance();
                    default:
                        return ShiftSummaryFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 1:
                        return getString(R.string.home_tab_requests);
                    case 2:
                        return getString(R.string.home_tab_conversations);
                    case 3:
                        return getString(R.string.home_tab_files);
                    default:
                        return getString(R.string.home_tab_my_shifts);
                }
            }
        });
        // All four pages stay alive, so switching tabs does not reload them.
        pager.setOffscreenPageLimit(3);

        TabLayout tabs = (TabLayout) view.findViewById(R.id.home_tabs);
        tabs.setupWithViewPager(pager);

        if (savedInstanceState == null) {
            pager.setCurrentItem(getArguments().getInt("tabPositionKey", 0));
        }

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyShown(position);
            }
        });

        if (getActivity() instanceof PagerBinderProvider) {
            ((PagerBinderProvider) getActivity()).getPagerBinder().setPager(pager);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted, so that on the first opening the pager has been laid out and holds its pages.
        pager.post(new Runnable() {
            @Override
            public void run() {
                notifyShown(pager.getCurrentItem());
            }
        });
    }

    /**
     * Tells the page at this position, once it exists, that it is in sight.
     */
    private void notifyShown(int position) {
        for (Fragment page : getChildFragmentManager().getFragments()) {
            // FragmentPagerAdapter tags each page with its position as the last part of the tag.
            if (page instanceof OnShownListener && page.getTag() != null
                    && page.getTag().endsWith(":" + position)) {
                ((OnShownListener) page).onShown();
            }
        }
    }
}
