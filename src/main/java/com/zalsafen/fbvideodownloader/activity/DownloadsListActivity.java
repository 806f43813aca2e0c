/*
 * Shows two tabs, active downloads and finished history, in a ViewPager linked to a TabLayout,
 * with a banner ad loaded through AdHelper. The fragments are created once in onCreate and
 * returned by position from the pager adapter. Tab titles carry counts that are read from the
 * fragments only when updateTabTitles is called, and a DownloadHistory is created here and exposed
 * as a public field.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.data.DownloadHistory;
import app.ui.DownloadsFragment;
import app.ui.HistoryFragment;
import app.util.AdHelper;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.zalsafen.fbvideodownloader.R;

public class DownloadsListActivity extends BaseActivity {

    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private AdView adView;
    /**
     * Counts shown in the tab titles; both start at 0 and change only in updateTabTitles.
     */
    private int downloadingCount, finishedCount;
    private DownloadsFragment downloadingFragment;
    private HistoryFragment finishedFragment;
    public DownloadHistory downloadHistory;

    /**
     * Delegates to the finished fragment's refresh; it needs onCreate to have run, since the
     * fragment is created there.
     */
    public void refreshFinished() {
        finishedFragment.refresh();
    }

    public void updateTabTitles() {
        downloadingCount = downloadingFragment.getDownloadCount();
        finishedCount = finishedFragment.getHistoryCount();
        // Notifying the pager makes it and the linked TabLayout re-read getPageTitle; with 2
        // active and 5 finished the tabs read "Downloading (2)" and "Finished (5)".
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads_list_activity);

        Toolbar mToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(mToolbar);

        setupActionBar(getSupportActionBar());

        getSupportActionBar().setTitle(R.string.downloads);

        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.sliding_tabs);
        adView = findViewById(R.id.adView);

        AdHelper.loadAd(adView, this);

        downloadHistory = new DownloadHistory(this);
        // Both fragments must exist before the adapter is set, because getItem returns these
        // instances.
        downloadingFragment = new DownloadsFragment();
        finishedFragment = new HistoryFragment();
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 and 1 are the only ones, matching getCount; any other position gets
            // null.
            switch (position) {
                case 0:
                    return "Downloading (" + downloadingCount + ")";
                case 1:
                    return "Finished (" + finishedCount + ")";
                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return downloadingFragment;
                case 1:
                    return finishedFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
