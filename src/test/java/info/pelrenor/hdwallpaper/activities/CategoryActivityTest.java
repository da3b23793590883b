/*
 * Robolectric tests of CategoryActivity against the test Backend, which serves category pages.
 * Each test opens the screen with the extras the category list sends and waits for the first rows.
 * It then scrolls to the list end to trigger paging and checks the rows, the hidden slots and the
 * intent that starts the viewer. The listener set up before each test records the PageNo of every
 * queued category request in pages. This lets the tests check exactly which pages were requested.
 */
package info.pelrenor.hdwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** CategoryActivity: one category's pictures two a row, paged, opening the viewer. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    /** Page numbers of the category/get_category requests the app queued. */
    private final List<String> pages = new ArrayList<>();

    /**
     * Runs once for the class, so the backend is up before any activity sends a request.
     */
    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Before
    public void listen() {
        // JUnit makes a new instance for each test, so each test adds a listener bound to its own
        // pages list. Only queued requests to category/get_category are recorded.
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && req.getUrl().endsWith("category/get_category")) {
                try {
                    String body = new String(req.getBody());
                    // The regex keeps only the PageNo digits, so a body such as "PageNo=2&ID=63"
                    // is stored as "2". A body without PageNo does not match and is stored whole.
                    pages.add(body.replaceAll(".*PageNo=(\\d+).*", "$1"));
                } catch (Exception e) {
                    // getBody declares a checked failure, which is rethrown as AssertionError so
                    // the test fails at once.
                    throw new AssertionError(e);
                }
            }
        });
    }

    /** Starts the activity with the extras the category list sends, and waits for its first rows. */
    private CategoryActivity open(String name, String id) {
        // The image extra is built from the id, so id "63" gives "c63.jpg".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("category_name", name).putExtra("category_id", id)
                .putExtra("category_image_url", "c" + id + ".jpg");
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Rows come from an asynchronous backend answer, so the list is empty right after setup.
        Backend.waitFor(() -> list.getChildCount() > 0);
        return activity;
    }

    /** Scrolls to the last row, whose binding asks for the next page. */
    private static void scrollToEnd(ListView list) {
        int last = list.getCount() - 1;
        // Selecting the last adapter position makes the ListView lay out and bind that row.
        list.setSelection(last);
        // The wait ends only once the selected row is actually laid out as the last visible one.
        Backend.waitFor(() -> list.getLastVisiblePosition() == last);
    }

    /** Editors Pick (26 pictures): 10 rows, page 2 at the list end (13 rows), a tap opens the viewer. */
    @Test
    public void pagesCategoryAndOpensViewer() {
        CategoryActivity activity = open("Editors Pick", "63");
        ListView list = activity.findViewById(R.id.listView);
        assertEquals("Editors Pick", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        // The first page gives 10 rows, which is 20 of the 26 pictures at two per row.
        assertEquals(10, list.getCount());

        scrollToEnd(list);
        // Page 2 adds the remaining 6 pictures as 3 rows, so 10 + 3 = 13; the wait covers the
        // asynchronous answer.
        Backend.waitFor(() -> list.getCount() == 13);
        // Exactly two requests were made: page 1 on open and page 2 from the first scroll to the
        // end.
        assertEquals(List.of("1", "2"), pages);
        // 26 is even, so the last row (index 12) holds two pictures.
        assertNotNull(((CategoryViewHandler) list.getItemAtPosition(12)).secondImage());

        // The list grew, so scrolling to the new end brings the rows near index 11 into the
        // laid-out children.
        scrollToEnd(list);
        // ListView children cover only visible rows, so the adapter position is offset by the
        // first visible position.
        View row = list.getChildAt(11 - list.getFirstVisiblePosition());
        row.findViewById(R.id.rlImageTwo).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageViewWithPager.class.getName(), viewer.getComponent().getClassName());
        assertEquals("category", viewer.getStringExtra(FullImageViewWithPager.ITEM_TYPE));
        assertEquals("63", viewer.getStringExtra(FullImageViewWithPager.TAG_CATEGORY_ID));
        assertTrue(viewer.getStringExtra(FullImageViewWithPager.URL).endsWith("category/get_category"));
        assertEquals(11, viewer.getIntExtra(FullImageViewWithPager.POSITION, -1));
        assertEquals(false, viewer.getBooleanExtra(FullImageViewWithPager.ISFIRST, true));
        // The shared images handler holds 13 entries, matching the 13 rows after two pages.
        assertEquals(13, AppController.getInstance().getImagesHandler().size());
    }

    /** Rules: an odd count leaves one picture in the last row (second slot hidden); a short page ends paging. */
    @Test
    public void oddShortCategoryEndsWithSingleRowAndNoMorePages() {
        CategoryActivity activity = open("City", "2");
        ListView list = activity.findViewById(R.id.listView);
        // An odd picture count fills two rows, and the second row has only one picture.
        assertEquals(2, list.getCount());
        assertNotNull(((CategoryViewHandler) list.getItemAtPosition(0)).secondImage());
        assertNull(((CategoryViewHandler) list.getItemAtPosition(1)).secondImage());

        scrollToEnd(list);
        // The child index is the adapter position minus the first visible position, as in the
        // paging test.
        View last = list.getChildAt(1 - list.getFirstVisiblePosition());
        // The check accepts either INVISIBLE or GONE for the empty slot.
        assertNotEquals(View.VISIBLE, last.findViewById(R.id.rlImageTwo).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0 - list.getFirstVisiblePosition()).findViewById(R.id.rlImageTwo).getVisibility());
        // The progress row is hidden once a short page shows there is nothing more to load.
        assertEquals(View.GONE, activity.findViewById(R.id.llProgress).getVisibility());
        assertEquals(List.of("1"), pages);
    }
}
