package info.pelrenor.hdwallpaper.pagerhelper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Makes each page's fragment from its class. The one-argument super constructor keeps
 * BEHAVIOR_SET_USER_VISIBLE_HINT: the tab fragments load their first page from setUserVisibleHint(true).
 */
public class FragmentPagerItemAdapter extends FragmentPagerAdapter {

    private final FragmentPagerItems pages;

    public FragmentPagerItemAdapter(FragmentManager fm, FragmentPagerItems pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
        return pages.get(position).instantiate(pages.getContext(), position);
    }

    @Override
    public int getCount() {
        // Changing pages after the adapter is attached needs notifyDataSetChanged.
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }
}
