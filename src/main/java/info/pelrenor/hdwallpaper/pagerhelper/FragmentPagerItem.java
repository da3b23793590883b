/*
 * Holds a page title and a fragment class name; the adapter reads the title for the tab and calls
 * instantiate to build the page fragment.
 */
package info.pelrenor.hdwallpaper.pagerhelper;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * One page: its title and the class of its fragment.
 */
public class FragmentPagerItem {

    private final CharSequence title;
    private final String className;

    protected FragmentPagerItem(CharSequence title, String className) {
        this.title = title;
        this.className = className;
    }

    public static FragmentPagerItem of(CharSequence title, Class<? extends Fragment> clazz) {
        return new FragmentPagerItem(title, clazz.getName());
    }

    public CharSequence getTitle() {
        return title;
    }

    public Fragment instantiate(Context context, int position) {
        // Fragment.instantiate creates the class by reflection, so the fragment needs a public
        // no-argument constructor.
        return Fragment.instantiate(context, className);
    }
}
