/*
 * Tests LikedActivity against likes written straight into DBHelper. The liked data is picture JSON
 * taken from the backend's tag page. Three pictures are liked in order, and the screen is expected
 * to list them newest first, two per row. A tap must start the viewer in direct mode with the
 * tapped picture's position. Unlikes are written to the database, and a pause then resume of the
 * activity makes the list follow them. When no picture is liked, the empty text is shown.
 */
package info.pelrenor.hdwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.db.DBHelper;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LikedActivityTest {

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    /**
     * The liked list and the like/unlike rule: liked pictures newest first, two per row; a tap opens
     * the viewer in direct mode; an unliked picture is gone on return; none liked shows the empty text.
     */
    @Test
    public void listsLikedNewestFirstOpensViewerAndUpdatesOnResume() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // The pictures array of tag 12's first page is the source of the liked entries' ids and
        // stored JSON.
        JsonNode beach = new ObjectMapper().readTree(Backend.call("POST", "tag/get_tag", "PageNo=1&ID=12")).get("pictures");
        for (int i = 0; i < 3; i++) {
            // Likes are written in order 0, 1, 2, so picture 2 is the newest like and picture 0
            // the oldest.
            db.likeImage(beach.get(i).get("id").asText(), beach.get(i).toString());
        }
        String first = beach.get(0).get("id").asText();
        String last = beach.get(2).get("id").asText();
        // The database gives back the picture's JSON text exactly as it was stored.
        assertEquals(beach.get(0).toString(), db.getImageData(first));

        ActivityController<LikedActivity> controller = Robolectric.buildActivity(LikedActivity.class).setup();
        LikedActivity activity = controller.get();
        ListView listView = activity.findViewById(R.id.listView);
        // Three pictures at two per row give two rows.
        assertEquals(2, listView.getAdapter().getCount());
        // getView with a null convert view builds row 0 straight from the adapter, without a
        // laid-out list.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.rlImageTwo).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageViewWithPager.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra(FullImageViewWithPager.ISDIRECT, false));
        // Row 0's second slot is the second picture of the newest-first list, so the position is
        // 1.
        assertEquals(1, viewer.getIntExtra(FullImageViewWithPager.POSITION, -1));
        // Newest first puts the last like at index 0 and the first like at index 2 of the shared
        // images list.
        assertEquals(last, AppController.getInstance().getImages().get(0).getId());
        assertEquals(first, AppController.getInstance().getImages().get(2).getId());

        // Unliked in the viewer; back on this screen the list follows the database.
        db.unlikeImage(last);
        assertNull(db.getImageData(last));
        // The pause and resume stand for coming back from the viewer; the list is read again on
        // resume.
        controller.pause().resume();
        // Two liked pictures remain and fill one row, so the empty text stays hidden.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmpty).getVisibility());

        db.unlikeImage(first);
        db.unlikeImage(beach.get(1).get("id").asText());
        controller.pause().resume();
        // With no likes left the adapter is empty and the empty text takes the list's place.
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvEmpty).getVisibility());
    }
}
