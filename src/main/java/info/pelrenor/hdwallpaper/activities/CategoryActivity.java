package info.pelrenor.hdwallpaper.activities;

import android.os.Bundle;
import android.widget.ListAdapter;

import info.pelrenor.hdwallpaper.adapters.AllEditorsImagesAdapter;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;

import java.util.ArrayList;

/**
 * Pictures of one category, opened from the category list (extras category_name, category_id,
 * category_image_url). A tap opens the viewer, which pages on through the same category.
 */
public class CategoryActivity extends PictureListActivity {

    private AllEditorsImagesAdapter adapter;

    @Override
    protected ListAdapter createAdapter() {
        // Created in onCreate before the first fetch, so adapter is set when setAdapterRows is
        // first called; reaching the list end asks for the next page.
        adapter = new AllEditorsImagesAdapter(this) {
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overload makes the super.onCreate call and starts the first fetch.
        onCreate(savedInstanceState, "category/get_category", "category_id", "category_name");
    }
}
