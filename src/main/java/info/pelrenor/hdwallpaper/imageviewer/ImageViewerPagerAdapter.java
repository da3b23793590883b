package info.pelrenor.hdwallpaper.imageviewer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import info.pelrenor.hdwallpaper.models.v2.Picture;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the full image viewer, one FullImageViewFragment per picture. Asking for the last page
 * calls load(), so the subclass can fetch the next page of pictures and add it with addData.
 */
public abstract class ImageViewerPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Picture> data;

    public ImageViewerPagerAdapter(FragmentManager fm, ArrayList<Picture> data) {
        super(fm);
        // The list is kept, not copied, so addData also grows the caller's list.
        this.data = data;
    }

    public void addData(List<Picture> list) {
        data.addAll(list);
        // So the pager sees the larger count.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Reaching the last page asks for more; load may run again each time that page is created.
        if (position >= getCount() - 1) {
            load();
        }
        return new FullImageViewFragment(data.get(position), position);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public abstract void load();
}
