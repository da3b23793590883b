package info.pelrenor.hdwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.models.v2.Tag;
import info.pelrenor.hdwallpaper.ui.DelayAutoCompleteTextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    /** Suggestions as you type, a chosen tag lists its pictures paged, a tap opens the viewer. */
    @Test
    public void suggestionChosenListsPicturesPagedAndOpensViewer() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        DelayAutoCompleteTextView etSearch = activity.findViewById(R.id.etSearch);
        View loading = activity.findViewById(R.id.pb_loading_indicator);
        etSearch.setText("nat");
        // The indicator shows as soon as text is set, before any suggestion reply, and must be
        // GONE again once suggestions arrive.
        assertEquals(View.VISIBLE, loading.getVisibility());
        ListAdapter suggestions = etSearch.getAdapter();
        Backend.waitFor(() -> suggestions.getCount() > 0);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("nature", ((Tag) suggestions.getItem(0)).getTag());

        // The dropdown cannot show here (the host's window reports GONE): the tap on its first row.
        ListView dropDown = new ListView(activity);
        // A ListView holding the suggestions adapter, so the listener can read the tag at position
        // 0 from it.
        dropDown.setAdapter(suggestions);
        etSearch.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        ListView listView = activity.findViewById(R.id.listView);
        // Ten rows of two pictures each: page 1 holds 20 pictures.
        Backend.waitFor(() -> listView.getAdapter().getCount() == 10);

        // Showing the last row asks for page 2 (5 more pictures); page 2 is short, so no page 3.
        listView.getAdapter().getView(9, null, listView);
        Backend.waitFor(() -> listView.getAdapter().getCount() == 13);
        // Binding the new last row asks for nothing more, so the progress row stays GONE.
        listView.getAdapter().getView(12, null, listView);
        assertEquals(View.GONE, activity.findViewById(R.id.llProgress).getVisibility());

        // Row 4 carries a native ad, which cannot load here: once it has failed (its row's ad area
        // is hidden), the row drawn again shows no empty ad area.
        View adArea = listView.getAdapter().getView(4, null, listView).findViewById(R.id.flAdMain);
        // Set VISIBLE first, so the wait below passes only once the failed ad hides the area
        // again.
        adArea.setVisibility(View.VISIBLE);
        Backend.waitFor(() -> adArea.getVisibility() == View.GONE);
        // A fresh getView with no convertView: the hidden area must come from what the adapter
        // keeps for row 4, not from a reused view.
        View adRow = listView.getAdapter().getView(4, null, listView);
        assertEquals(View.GONE, adRow.findViewById(R.id.flAdMain).getVisibility());

        View row = listView.getAdapter().getView(1, null, listView);
        // Row 1's second slot is picture 3 overall, yet the viewer gets position 1 with ISFIRST
        // false: row and slot, not a flat index.
        row.findViewById(R.id.rlImageTwo).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageViewWithPager.class.getName(), viewer.getComponent().getClassName());
        assertEquals("keyword", viewer.getStringExtra(FullImageViewWithPager.ITEM_TYPE));
        assertEquals("nature", viewer.getStringExtra(FullImageViewWithPager.TAG_CATEGORY_ID));
        assertEquals(1, viewer.getIntExtra(FullImageViewWithPager.POSITION, -1));
        assertEquals(false, viewer.getBooleanExtra(FullImageViewWithPager.ISFIRST, true));
        assertTrue(viewer.getStringExtra(FullImageViewWithPager.URL).endsWith("tag/search"));
    }

    /** A typed keyword searched with the keyboard's action; no match shows the empty text. */
    @Test
    public void keyboardSearchListsMatchesOrShowsEmptyText() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        DelayAutoCompleteTextView etSearch = activity.findViewById(R.id.etSearch);
        ListView listView = activity.findViewById(R.id.listView);
        View tvEmpty = activity.findViewById(R.id.tvEmpty);

        etSearch.setText("no such thing");
        // 3 is EditorInfo.IME_ACTION_SEARCH, the keyboard's search action.
        etSearch.onEditorAction(3);
        Backend.waitFor(() -> tvEmpty.getVisibility() == View.VISIBLE);
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_loading_indicator).getVisibility());

        // A tag typed with spaces around it, searched before the reply to "nature" came: only its
        // 8 pictures, in 4 rows, once every request has ended.
        AtomicInteger open = Backend.openRequests();
        etSearch.setText("nature");
        etSearch.onEditorAction(3);
        etSearch.setText(" Ocean ");
        etSearch.onEditorAction(3);
        // The wait is on the open-request count rather than the rows, so a late reply for "nature"
        // would already have landed; "nature" alone would give 10 rows, not 4.
        Backend.waitFor(() -> open.get() == 0);
        assertEquals(4, listView.getAdapter().getCount());
        // The empty text left by the failed search must be gone once matches show.
        assertEquals(View.GONE, tvEmpty.getVisibility());
    }
}
