/*
 * Drives the main screen's list tabs against the Backend helper and checks what each tab shows,
 * how it pages, what a tap starts and how a failed load recovers. Before each test, a listener on
 * the app's request queue records every request sent to the Backend as its path plus its sorted
 * form body. The tests then read these records through filter to prove which pages were asked and
 * how often. tab selects a tab and polls until that fragment's list has laid out rows. answer
 * fetches the same data straight from the Backend, so the rows can be compared with it, and tap
 * and assertViewer check the intent that a slot click starts.
 */
package info.pelrenor.hdwallpaper.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.CategoryActivity;
import info.pelrenor.hdwallpaper.activities.MainViewActivity;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen's list tabs: rows, paging, taps and load errors. */
@RunWith(RobolectricTestRunner.class)
public class ListTabsTest {

    /** "path body" of every request the app queued, form fields sorted. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Built fresh in launch, after the listener is registered, so requests fired while the
     * activity sets up are recorded too.
     */
    private MainViewActivity activity;

    @BeforeClass
    public static void backend() {
        Backend.start();
    }

    @Before
    public void launch() {
        // Called again for its return value, the base URL, which every recorded request must start
        // with and which is cut off the stored path.
        String base = Backend.start();
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) -> {
            // Only the queued event is kept, so each request is recorded once; requests to other
            // hosts fail the prefix test and are left out.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && req.getUrl().startsWith(base)) {
                try {
                    // Sorting makes an entry independent of the order the app writes its fields: a
                    // body "PageNo=2&ID=63" is stored as "category/get_category ID=63&PageNo=2".
                    String[] fields = new String(req.getBody()).split("&");
                    Arrays.sort(fields);
                    sent.add(req.getUrl().substring(base.length()) + " " + String.join("&", fields));
                } catch (Exception e) {
                    // getBody declares a checked exception that the listener lambda cannot throw,
                    // so it is rethrown unchecked and fails the test.
                    throw new AssertionError(e);
                }
            }
        });
        // The package's launch intent starts the activity the way the launcher does.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainViewActivity.class, launch).setup().get();
    }

    /** Selects the tab and returns its fragment's list once rows are laid out. */
    private ListView tab(int index, Class<? extends Fragment> type) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
        // One-element array so the polling lambda can hand the found list back out.
        ListView[] list = new ListView[1];
        Backend.waitFor(() -> {
            // Fragments are scanned on every poll because the tab's fragment or its view may be
            // created only after the selection is processed.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.listView);
                }
            }
            // Waiting for child views, not just the list, lets row() read laid-out rows right
            // after.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /** Opens the tab and leaves it for Recent before its first page arrives. */
    private void openAndLeave(int index) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(2).select();
    }

    private static View row(ListView list, int position) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one: position 12 with 8 first visible is child 4. A row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls to the last row; the adapter asks for the next page when it binds it. */
    private static void scrollToEnd(ListView list) {
        // setSelection only schedules the scroll; the wait ends once the last row is laid out,
        // which is when the adapter binds it and asks for the next page.
        int last = list.getCount() - 1;
        list.setSelection(last);
        Backend.waitFor(() -> list.getLastVisiblePosition() == last);
    }

    private static JsonNode answer(String path, String body) throws Exception {
        // The Backend is called directly, outside the app's queue, so these calls never show up in
        // sent.
        return new ObjectMapper().readTree(Backend.call("POST", path, body));
    }

    /** Clicks a slot of a row and returns the activity it starts. */
    private Intent tap(View row, int slot) {
        row.findViewById(slot).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap's intent is read
        // exactly once.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertViewer(Intent viewer, int position, boolean first, String type, String path) {
        assertEquals(FullImageViewWithPager.class.getName(), viewer.getComponent().getClassName());
        assertEquals(position, viewer.getIntExtra(FullImageViewWithPager.POSITION, -1));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(first, viewer.getBooleanExtra(FullImageViewWithPager.ISFIRST, !first));
        assertEquals(type, viewer.getStringExtra(FullImageViewWithPager.ITEM_TYPE));
        assertTrue(viewer.getStringExtra(FullImageViewWithPager.URL).endsWith(path));
    }

    /** Two categories a row with their counts; a tap opens CategoryActivity; one short page ends paging. */
    @Test
    public void categoriesTabListsPairsAndOpensCategory() throws Exception {
        ListView list = tab(0, FragmentCategory.class);
        JsonNode categories = answer("category/get_all_categories", "PageNo=1").get("categories");
        // The first page fills 5 rows, two categories each.
        assertEquals(5, list.getCount());
        View row = row(list, 0);
        assertEquals(categories.get(0).get("category").asText(), text(row, R.id.tvCategoryNameOne));
        assertEquals(categories.get(0).get("imageCount").asText(), text(row, R.id.tvCategoryNoItemOne));
        assertEquals(categories.get(1).get("category").asText(), text(row, R.id.tvCategoryNameTwo));
        assertEquals(categories.get(1).get("imageCount").asText(), text(row, R.id.tvCategoryNoItemTwo));

        // The second slot carries the second category of the response, index 1.
        Intent open = tap(row, R.id.rlImageTwo);
        assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(categories.get(1).get("category").asText(), open.getStringExtra("category_name"));
        assertEquals(categories.get(1).get("id").asText(), open.getStringExtra("category_id"));
        assertEquals(categories.get(1).get("photo").asText(), open.getStringExtra("category_image_url"));

        scrollToEnd(list);
        // Reaching the end starts no further load: the progress footer beside the list stays
        // hidden.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.llProgress).getVisibility());
        // After the end is reached, page 1 is still the only request: a short first page ends
        // paging.
        assertEquals(List.of("category/get_all_categories PageNo=1"), filter("category/get_all"));
    }

    /** Editors' Pick pages category 63 (26 pictures: 10 rows, then 13), each page asked once; a tap opens the viewer on it. */
    @Test
    public void editorsPickTabPagesCategory63() {
        // The tab first sends page 1 and is left before the reply. Reopening it must not ask for
        // page 1 again, which the filter below proves.
        openAndLeave(1);
        ListView list = tab(1, FragmentEditors.class);
        // 26 pictures: page 1 gives 20, so 10 rows; page 2 adds 6, so 3 more rows, 13.
        assertEquals(10, list.getCount());
        scrollToEnd(list);
        Backend.waitFor(() -> list.getCount() == 13);
        assertEquals(List.of("category/get_category ID=63&PageNo=1", "category/get_category ID=63&PageNo=2"),
                filter("category/get_category"));
        // Scrolled again so that row 12, added by page 2, is on screen before it is tapped.
        scrollToEnd(list);
        Intent viewer = tap(row(list, 12), R.id.rlImageOne);
        assertViewer(viewer, 12, true, "category", "category/get_category");
        assertEquals("63", viewer.getStringExtra(FullImageViewWithPager.TAG_CATEGORY_ID));
        // The images handler holds the same 13 rows the list shows, which is what the viewer
        // reads.
        assertEquals(13, AppController.getInstance().getImagesHandler().size());
    }

    /** Recent opens first, newest first as the backend sends, without count badges, no empty ad area; a tap opens the viewer. */
    @Test
    public void recentTabShowsNewestFirst() throws Exception {
        // Recent is opened directly; it is the tab shown first.
        ListView list = tab(2, FragmentRecent.class);
        JsonNode pictures = answer("recents/get_recents", "PageNo=1").get("pictures");
        assertEquals(10, list.getCount());
        for (int i = 0; i < 20; i++) {
            // Picture i sits in row i / 2, in the first slot when i is even: i = 7 is row 3,
            // second slot.
            CategoryViewHandler row = (CategoryViewHandler) list.getItemAtPosition(i / 2);
            Object picture = i % 2 == 0 ? row.firstImage() : row.secondImage();
            assertEquals(pictures.get(i).get("id").asText(), ((Picture) picture).getId());
        }
        View row = row(list, 1);
        assertEquals(View.GONE, row.findViewById(R.id.llCountBG1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.llCountBG2).getVisibility());
        // Row 4's native ad is still loading when the row is drawn again: no ad area shows.
        list.getAdapter().getView(4, null, list);
        assertEquals(View.GONE, list.getAdapter().getView(4, null, list).findViewById(R.id.flAdMain).getVisibility());
        assertViewer(tap(row, R.id.rlImageTwo), 1, false, "recent", "recents/get_recents");
        // All 10 rows are handed over for the viewer.
        assertEquals(10, AppController.getInstance().getImagesHandler().size());
    }

    /** Random pages (page 2 is full: 20 rows); a tap opens the viewer. */
    @Test
    public void randomTabPages() throws Exception {
        ListView list = tab(3, FragmentRandom.class);
        // The expected data is page 2 itself; its 20th picture should end the list.
        JsonNode pictures = answer("random/get_random", "PageNo=2").get("pictures");
        scrollToEnd(list);
        // Page 2 is full, adding 20 pictures, so 10 more rows, 20 in all.
        Backend.waitFor(() -> list.getCount() == 20);
        // Row 19's second slot holds the 40th picture overall, which is index 19 of page 2.
        Picture last = (Picture) ((CategoryViewHandler) list.getItemAtPosition(19)).secondImage();
        assertEquals(pictures.get(19).get("id").asText(), last.getId());
        // Scrolled again because the list grew after the first scroll, and row 19 must be on
        // screen to be tapped.
        scrollToEnd(list);
        assertViewer(tap(row(list, 19), R.id.rlImageOne), 19, true, "random", "random/get_random");
    }

    /** The popular tabs show the weekly / monthly / total count of each picture, highest first; page 1 is asked once. */
    @Test
    public void popularTabsShowTheirCounts() throws Exception {
        // Each entry pairs a tab's endpoint with the response field whose count that tab shows.
        String[][] tabs = {{"picture_detail/get_week_download", "weeklyDownloads"},
                {"picture_detail/get_month_download", "monthlyDownloads"},
                {"picture_detail/get_all_download", "totalDownloads"}};
        List<Class<? extends Fragment>> types = List.of(FragmentWeekly.class, FragmentMonthly.class, FragmentAllTime.class);
        for (int t = 0; t < 3; t++) {
            // The popular tabs sit at indexes 4, 5 and 6.
            openAndLeave(4 + t);
            ListView list = tab(4 + t, types.get(t));
            // Even after being opened, left and reopened, each tab has asked for page 1 only once.
            assertEquals(List.of(tabs[t][0] + " PageNo=1"), filter(tabs[t][0]));
            JsonNode pictures = answer(tabs[t][0], "PageNo=1").get("pictures");
            View row = row(list, 0);
            // The field name is the failure message, so a failing check names the tab.
            assertEquals(tabs[t][1], pictures.get(0).get(tabs[t][1]).asText(), text(row, R.id.tvCategoryNoItemOne));
            assertEquals(tabs[t][1], pictures.get(1).get(tabs[t][1]).asText(), text(row, R.id.tvCategoryNoItemTwo));
            assertEquals(View.VISIBLE, row.findViewById(R.id.llCountBG1).getVisibility());
            // These tabs open the viewer with the type "recent" but page through their own
            // endpoint.
            assertViewer(tap(row, R.id.rlImageOne), 0, true, "recent", tabs[t][0]);
            // The images handler holds as many rows as the list shows.
            assertEquals(list.getCount(), AppController.getInstance().getImagesHandler().size());
        }
    }

    /** A failed first page shows the Snackbar; Retry asks for the same page and the rows appear. */
    @Test
    public void failedPageRetriesFromSnackbar() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The backend is down only while the tab's first request goes out. The finally brings it
        // back up even if no Snackbar appears.
        Backend.setDown(true);
        try {
            ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
            Backend.waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        } finally {
            Backend.setDown(false);
        }
        String message = text(decor, com.google.android.material.R.id.snackbar_text);
        // Either of two messages is accepted; the failed message is included in the assertion to
        // show which text appeared.
        assertTrue(message, message.startsWith("Check your connection") || message.startsWith("The server encountered"));
        TextView retry = decor.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        // Categories is already the selected tab; tab here only waits for its rows after the
        // retry.
        ListView list = tab(0, FragmentCategory.class);
        assertEquals(5, list.getCount());
        // Two identical entries: the failed request and the retry both ask for page 1.
        assertEquals(List.of("category/get_all_categories PageNo=1", "category/get_all_categories PageNo=1"),
                filter("category/get_all"));
    }

    private List<String> filter(String prefix) {
        // Entries keep the order in which they were queued, so the expected lists read as first
        // request, then the next.
        List<String> out = new ArrayList<>();
        for (String s : sent) {
            if (s.startsWith(prefix)) {
                out.add(s);
            }
        }
        return out;
    }
}
