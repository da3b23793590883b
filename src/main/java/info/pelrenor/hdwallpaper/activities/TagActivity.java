package info.pelrenor.hdwallpaper.activities;

import android.os.Bundle;
import android.widget.ListAdapter;

import info.pelrenor.hdwallpaper.adapters.AllTagsImageAdapter;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;

import java.util.ArrayList;

/**
 * Pictures having one tag, opened from the viewer's tag dialog (extras tag_name, tag_id). A tap
 * opens the viewer, which pages on through the same tag.
 */
public class TagActivity extends PictureListActivity {

    /**
     * The most recently created screen; AllTagsImageAdapter reads its rows through it.
     */
    private static TagActivity instance;
    private AllTagsImageAdapter adapter;

    public static TagActivity getInstance() {
        return instance;
    }

    public ArrayList<CategoryViewHandler> getTagItems() {
        // The live list, cleared and refilled on each page.
        return data;
    }

    @Override
    protected ListAdapter createAdapter() {
        adapter = new AllTagsImageAdapter(this) {
            @Override
            public void load() {
                loadNextPage();
            }
        };
        return adapter;
    }

    @Override
    protected void setAdapterRows(ArrayList<CategoryViewHandler> rows, String url, int pageStart, String id) {
        adapter.setData(rows, url, pageStart, id);
        // A shallow copy for the viewer, so clearing and rebuilding data on the next page leaves
        // the viewer's list as it was.
        AppController.getInstance().setImagesHandler((ArrayList<CategoryViewHandler>) rows.clone());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so getInstance returns this screen while its rows are being built.
        instance = this;
        onCreate(savedInstanceState, "tag/get_tag", SearchActivity.TAG_ID, SearchActivity.TAG_NAME);
    }
}
