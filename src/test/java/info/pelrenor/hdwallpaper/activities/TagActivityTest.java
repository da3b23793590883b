/*
 * Drives TagActivity against the Backend helper, which is started once for the class. The tag's
 * name and id go in as intent extras, and the test waits for rows to arrive. It then pages by
 * binding the last row and checks the intent that a tapped picture sends to
 * FullImageViewWithPager. A second test takes the backend down before launch so the first load
 * fails, brings it back up in a finally block, then clicks the Snackbar's Retry and waits for the
 * first page to appear.
 */
package info.pelrenor.hdwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    /** The intent FullImageViewFragment.showTagsDialog sends for a tag. */
    private static TagActivity open() {
        // The id "1" comes back later as the viewer's TAG_CATEGORY_ID, while the name only titles
        // the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagActivity.class);
        intent.putExtra("tag_name", "nature");
        intent.putExtra("tag_id", "1");
        return Robolectric.buildActivity(TagActivity.class, intent).setup().get();
    }

    /** The tag's pictures two per row, the next page at the list end, a tap opens the viewer. */
    @Test
    public void listsTagPicturesPagedAndOpensViewer() {
        TagActivity activity = open();
        assertEquals("nature", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        ListView listView = activity.findViewById(R.id.listView);
        // Page 1 holds 20 pictures, two per row, so 10 rows. Binding row 9 asks for page 2, whose
        // 5 pictures make 25 in all: 12 full rows plus one half row, 13.
        Backend.waitFor(() -> listView.getAdapter().getCount() == 10);
        listView.getAdapter().getView(9, null, listView);
        Backend.waitFor(() -> listView.getAdapter().getCount() == 13);

        // Row 3, first slot: the viewer is told the row index 3, not the picture's place in the
        // list.
        listView.getAdapter().getView(3, null, listView).findViewById(R.id.rlImageOne).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageViewWithPager.class.getName(), viewer.getComponent().getClassName());
        assertEquals("tag", viewer.getStringExtra(FullImageViewWithPager.ITEM_TYPE));
        assertEquals("1", viewer.getStringExtra(FullImageViewWithPager.TAG_CATEGORY_ID));
        assertEquals(3, viewer.getIntExtra(FullImageViewWithPager.POSITION, -1));
        // The URL is the endpoint the viewer pages through next, here the tag's own list.
        assertTrue(viewer.getStringExtra(FullImageViewWithPager.URL).endsWith("tag/get_tag"));
    }

    /** Error path: a failed load shows the Snackbar whose Retry loads the page again. */
    @Test
    public void failedLoadShowsSnackbarWhoseRetryReloads() throws Exception {
        TagActivity activity;
        View decor;
        // Down before open, so the very first request fails. The finally puts it back up even if
        // the wait fails, so later tests sharing the static backend still get answers.
        Backend.setDown(true);
        try {
            activity = open();
            decor = activity.getWindow().getDecorView();
            // The failure arrives asynchronously, so the test polls the decor view until the
            // Snackbar's action view exists.
            Backend.waitFor(() -> decor.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        } finally {
            Backend.setDown(false);
        }
        TextView retry = decor.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());
        // With the backend up again, Retry must deliver the same first page of 10 rows.
        retry.performClick();
        ListView listView = activity.findViewById(R.id.listView);
        Backend.waitFor(() -> listView.getAdapter().getCount() == 10);
    }
}
