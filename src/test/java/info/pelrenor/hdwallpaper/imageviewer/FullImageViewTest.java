/*
 * Tests the picture viewer, FullImageViewWithPager, which is opened in two ways. fromRows puts
 * rows into AppController's images handler and passes a row, a slot, a paging endpoint, a type and
 * an id, as the list screens do. direct puts in a plain picture list and sets ISDIRECT, as the
 * liked list does. build waits until the pager's current fragment is resumed, and page reads that
 * fragment's view. Expected values come from pictures, which fetches the Backend's JSON directly
 * and maps it to Picture. The tests cover details and paging, licence icons, downloads with
 * permission and ads, the share, wallpaper, report and tag actions, and likes kept in the
 * database.
 */
package info.pelrenor.hdwallpaper.imageviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.facebook.ads.InterstitialAd;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.BaseActivity;
import info.pelrenor.hdwallpaper.activities.CategoryActivity;
import info.pelrenor.hdwallpaper.activities.LikedActivity;
import info.pelrenor.hdwallpaper.activities.TagActivity;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.db.DBHelper;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.models.v2.Pictures;
import info.pelrenor.hdwallpaper.models.v2.Tag;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The picture viewer: jobs 17-20 and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FullImageViewTest {

    /**
     * Robolectric's application, used for intents, preferences, granted permissions and string
     * resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Test
    public void job17_opensOnTappedPicture_showsItsDetails_andPagesOnThroughTheCategory() {
        // The extras CategoryActivity reads for its title and id.
        Intent open = new Intent(app, CategoryActivity.class)
                .putExtra("category_name", "Editors Pick").putExtra("category_id", "63");
        CategoryActivity list = Robolectric.buildActivity(CategoryActivity.class, open).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        Backend.waitFor(() -> listView.getAdapter().getCount() > 0);
        // Row 3, second slot: the picture the click below opens.
        Picture tapped = (Picture) ((CategoryViewHandler) listView.getAdapter().getItem(3)).secondImage();
        listView.getAdapter().getView(3, null, listView).findViewById(R.id.rlImageTwo).performClick();
        FullImageViewWithPager viewer = build(shadowOf(list).getNextStartedActivity());
        ViewPager pager = viewer.findViewById(R.id.viewpager);

        // Each of rows 0 to 2 holds two pictures, so row 3's second slot is picture 3 * 2 + 1 = 7.
        assertEquals(7, pager.getCurrentItem());
        View page = page(viewer);
        // The progress area hides once the page's details have loaded, so the texts below are
        // filled.
        Backend.waitFor(() -> page.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        assertEquals(tapped.getPhotoSourceLink(), text(page, R.id.tvSource));
        assertEquals(tapped.getPhotographerName(), text(page, R.id.tvAuthor));
        assertEquals(tapped.getTotalDownloads(), text(page, R.id.tvDownloads));
        String[] licence = tapped.getCopyrightTitle().split("\\|");
        assertEquals(licence[0], text(page, R.id.tvLicence));
        assertEquals(licence.length - 1, ((ViewGroup) page.findViewById(R.id.llCopyRights)).getChildCount());
        // The 720 thumbnail (720x1280 at the stand-in), with its info line.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvImageInfo).getVisibility());
        // With load_hd unset, the page shows the thumbnail, whose height tells it apart from the
        // full picture.
        assertEquals(1280, ((ImageView) page.findViewById(R.id.image)).getDrawable().getIntrinsicHeight());

        View controls = page.findViewById(R.id.flController);
        // Tapping the picture hides the controls and a second tap shows them again.
        page.findViewById(R.id.image).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        page.findViewById(R.id.image).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Category 63 has 26 pictures: reaching the 20th asks for page 2 of the category.
        assertEquals(20, pager.getAdapter().getCount());
        // Index 19 is the last of the 20 pictures loaded so far; landing on it asks for page 2,
        // whose 6 pictures bring the count to 26.
        pager.setCurrentItem(19);
        Backend.waitFor(() -> pager.getAdapter().getCount() == 26);
    }

    @Test
    public void startPosition_comesFromRowAndSlot_skippingAMissingSecondPicture_andAShortListAsksNoMore() {
        // Three rows with the middle one missing its second picture, 5 pictures in all.
        List<Picture> p = pictures("recents/get_recents", "PageNo=1");
        ArrayList<CategoryViewHandler> rows = new ArrayList<>();
        rows.add(row(p.get(0), p.get(1)));
        rows.add(row(p.get(2), null));
        rows.add(row(p.get(3), p.get(4)));

        // Row 2, second slot: row 0 gives 2 pictures and row 1 only 1, so this is picture 2 + 1 +
        // 1 = 4.
        FullImageViewWithPager viewer = fromRows(rows, 2, false, "recents/get_recents", "recent", null);
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(4, pager.getCurrentItem());
        // The last of 5 pictures: a short list has no next page, so nothing is fetched.
        assertNull(ShadowDialog.getLatestDialog());
        // The count stays at the 5 pictures given.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(p.get(4).getPhotoSourceLink(), text(page(viewer), R.id.tvSource));

        // Row 1, first slot: the two pictures of row 0 come before it, so item 2.
        viewer = fromRows(rows, 1, true, "recents/get_recents", "recent", null);
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(p.get(2).getPhotoSourceLink(), text(page(viewer), R.id.tvSource));
    }

    @Test
    public void nextPage_isAskedWithTheKeyword_orWithNoIdForPlainLists() {
        // "nature" matches 25 pictures: the second page holds 5.
        ArrayList<CategoryViewHandler> rows = rows(pictures("tag/search", "PageNo=1&keyword=nature"));
        // Type "keyword" with id "nature" makes the next page a search for that keyword.
        FullImageViewWithPager viewer = fromRows(rows, 0, true, "tag/search", "keyword", "nature");
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        // Index 19 is the last of page 1's 20 pictures, so page 2 is fetched and its 5 pictures
        // bring the count to 25.
        pager.setCurrentItem(19);
        Backend.waitFor(() -> pager.getAdapter().getCount() == 25);

        // 48 pictures in all: the recent list's second page is full.
        rows = rows(pictures("recents/get_recents", "PageNo=1"));
        // Row 9, second slot, is item 19, the last loaded. Opening there fetches page 2 without
        // any move, and its full 20 pictures make 40.
        viewer = fromRows(rows, 9, false, "recents/get_recents", "recent", null);
        ViewPager recent = viewer.findViewById(R.id.viewpager);
        assertEquals(19, recent.getCurrentItem());
        Backend.waitFor(() -> recent.getAdapter().getCount() == 40);
    }

    @Test
    public void licenceIcons_oneForEachPartOfTheCopyright_andLoadHdShowsTheFullPicture() {
        // commit writes synchronously, so the viewer built below already reads load_hd as true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("load_hd", true).commit();
        // One picture for each licence string of the data, in the order of the first five ids.
        List<Picture> all = new ArrayList<>();
        for (int page = 1; page <= 3; page++) {
            // The first three recent pages are gathered so that ids 1 to 5 can be found wherever
            // they sit.
            all.addAll(pictures("recents/get_recents", "PageNo=" + page));
        }
        List<Picture> five = new ArrayList<>();
        // The order comes from this id array, not from the pages, and matches the licences and
        // icons arrays below.
        for (String id : new String[]{"1", "2", "3", "4", "5"}) {
            for (Picture p : all) {
                if (p.getId().equals(id)) {
                    five.add(p);
                }
            }
        }
        FullImageViewWithPager viewer = direct(five, 0);
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        String[] licences = {"CC0", "CC BY-SA", "All rights reserved", "CC BY-NC-ND", "CC BY"};
        // One icon for each licence after splitting, counted as in the first test: a licence with
        // three icons had a four-part title.
        int[] icons = {1, 2, 1, 3, 1};
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i);
            View page = page(viewer);
            assertEquals(licences[i], text(page, R.id.tvLicence));
            assertEquals(icons[i], ((ViewGroup) page.findViewById(R.id.llCopyRights)).getChildCount());
            // With load_hd on, the thumbnail's info line is hidden on every page.
            assertEquals(View.GONE, page.findViewById(R.id.tvImageInfo).getVisibility());
        }
        View page = page(viewer);
        // The last page, index 4, is still current; its height shows the full picture was loaded.
        Backend.waitFor(() -> page.findViewById(R.id.llProgress).getVisibility() == View.GONE);
        // The full picture is 1080x1920 at the stand-in.
        assertEquals(1920, ((ImageView) page.findViewById(R.id.image)).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void job18_download_savesTheFile_countsItAtTheBackend_andSaysSo() {
        // With the permission already granted, a download starts at once, with no request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app name is the folder that saved() looks in, so it is pinned here.
        assertEquals("HD Wallpaper", app.getString(R.string.app_name));
        Picture picture = pictures("category/get_category", "PageNo=1&ID=63").get(0);
        // The count before the click, read from the Backend, so the later wait can see it rise.
        int before = totalDownloads(picture.getId());
        FullImageViewWithPager viewer = direct(List.of(picture), 0);

        page(viewer).findViewById(R.id.ivDownload).performClick();
        Backend.waitFor(() -> "Download Completed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved(picture).length() > 0);
        // The download is reported to the backend as well as saved; the recent list's count rises.
        Backend.waitFor(() -> totalDownloads(picture.getId()) > before);
    }

    @Test
    public void downloadCountdown_everyFifthPlainDownloadShowsAnAd_unlessThePurchaseCheckSaysOwned() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Picture picture = pictures("category/get_category", "PageNo=1&ID=63").get(1);
        FullImageViewWithPager viewer = direct(List.of(picture), 0);
        java.lang.reflect.Field loaded = field(BaseActivity.class, "isInAppStateLoaded");
        // The replacements below are set only after the base activity reports its purchase state
        // loaded.
        Backend.waitFor(() -> {
            try {
                return loaded.getBoolean(viewer);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The purchase check answers owned[0]; a loaded Audience Network interstitial counts shows.
        boolean[] owned = {false};
        int[] shown = {0};
        // isPurchased answers from owned[0], which the loop below changes each round.
        field(BaseActivity.class, "bp").set(viewer, new BillingProcessor(viewer, "key", null) {
            @Override
            public boolean isPurchased(String productId) {
                return owned[0];
            }
        });
        // The interstitial reports itself loaded and counts each show in shown[0] instead of
        // displaying anything.
        field(FullImageViewWithPager.class, "interstitialAd").set(viewer, new InterstitialAd(viewer, "id") {
            @Override
            public boolean isAdLoaded() {
                return true;
            }

            @Override
            public boolean show() {
                shown[0]++;
                return true;
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int[] counts = new int[10];
        int[] shows = new int[10];
        for (int i = 0; i < 10; i++) {
            // Rounds 0 to 4 are plain downloads; rounds 5 to 9 have the purchase check saying
            // owned.
            owned[0] = i >= 5;
            // Deleting the file and resetting toasts makes every round save anew and wait for its
            // own toast.
            saved(picture).delete();
            ShadowToast.reset();
            page(viewer).findViewById(R.id.ivDownload).performClick();
            Backend.waitFor(() -> "Download Completed.".equals(ShadowToast.getTextOfLatestToast()));
            counts[i] = prefs.getInt("imageDownloadCount", -1);
            shows[i] = shown[0];
        }
        // The stored counter falls by one per download, 4, 3, 2, 1, and at the fifth it is back to
        // 5, in the same round as the first ad. It keeps cycling in the owned rounds, but shows
        // stays at 1: no further ad appears, even in round 9, where the counter resets again.
        assertArrayEquals(new int[]{4, 3, 2, 1, 5, 4, 3, 2, 1, 5}, counts);
        assertArrayEquals(new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1, 1}, shows);
    }

    @Test
    public void job18_setAsWallpaper_share_report_andSourceLink_startTheirIntents() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Picture picture = pictures("category/get_category", "PageNo=1&ID=63").get(2);
        FullImageViewWithPager viewer = direct(List.of(picture), 0);
        ShadowActivity shadow = shadowOf(viewer);
        View page = page(viewer);

        // Setting as wallpaper saves the picture first, then starts a chooser wrapping an
        // attach-data intent with the file's URI. Exactly one activity is started.
        page.findViewById(R.id.ivSetAsWallpaper).performClick();
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_ATTACH_DATA, inner(chooser).getAction());
        assertNotNull(inner(chooser).getData());
        assertNull(shadow.getNextStartedActivity());
        assertTrue(saved(picture).exists());

        page.findViewById(R.id.ivShare).performClick();
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent share = inner(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The shared stream ends in the same "hd_" file name that saved() builds.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/hd_" + picture.getImagePath()));
        // Neither counts towards the interstitial.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("imageDownloadCount"));

        // Report writes a jpg copy into the app folder's reports directory and starts a send
        // intent with recipient addresses.
        page.findViewById(R.id.ivReport).performClick();
        Intent mail = inner(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        File reports = new File(appFolder(), "reports");
        assertTrue(Arrays.stream(reports.list()).anyMatch(name -> name.endsWith(".jpg")));

        // The source link opens a view intent on the picture's own source address.
        page.findViewById(R.id.llLink).performClick();
        Intent browse = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(picture.getPhotoSourceLink(), browse.getDataString());
    }

    @Test
    public void job18_withoutPermission_asksFirst_offersRetryAndSettingsOnDenial_downloadsOnGrant() {
        // Denied first, so the click only requests the permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Picture picture = pictures("category/get_category", "PageNo=1&ID=63").get(3);
        FullImageViewWithPager viewer = direct(List.of(picture), 0);
        ShadowActivity shadow = shadowOf(viewer);

        page(viewer).findViewById(R.id.ivDownload).performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
        // Denied: the dialog offers Retry on the negative button and app settings on the neutral
        // one.
        answerPermission(shadow, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent settings = shadow.getNextStartedActivity();
        // Settings opens this app's details page, addressed by a "package:" URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Retry requests the permission again; granting it this time lets the download go through.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.waitFor(() -> shadow.peekNextStartedActivity() != null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(shadow, PackageManager.PERMISSION_GRANTED);
        Backend.waitFor(() -> "Download Completed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved(picture).exists());
    }

    @Test
    public void job18_downloadFailure_saysSo_andLeavesNoFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Picture picture = pictures("category/get_category", "PageNo=1&ID=63").get(4);
        FullImageViewWithPager viewer = direct(List.of(picture), 0);
        // The backend is down while the download runs and back up in the finally, even if the
        // failure toast never shows.
        Backend.setDown(true);
        try {
            page(viewer).findViewById(R.id.ivDownload).performClick();
            Backend.waitFor(() -> "Download Failed.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Backend.setDown(false);
        }
        // A failed download leaves no partial file behind.
        assertFalse(saved(picture).exists());
    }

    @Test
    public void job19_hashShowsThePicturesTags_aTagOpensItsListWhichOpensTheViewerPagingByTag() {
        // Every picture of tag 1 ("nature", 25 pictures) carries that tag.
        Picture picture = pictures("tag/get_tag", "PageNo=1&ID=1").get(0);
        FullImageViewWithPager viewer = direct(List.of(picture), 0);

        // The hash button opens a dialog whose picker lists one label per tag; collectLabels
        // gathers them in view order.
        page(viewer).findViewById(R.id.ivHash).performClick();
        View picker = ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        List<TextView> labels = new ArrayList<>();
        collectLabels(picker, labels);
        List<String> texts = new ArrayList<>();
        TextView nature = null;
        for (TextView label : labels) {
            texts.add(label.getText().toString());
            // Keeps the label reading "NATURE", the tag used for the list opened below.
            nature = label.getText().toString().equals("NATURE") ? label : nature;
        }
        List<String> expected = new ArrayList<>();
        for (Tag tag : picture.getTags()) {
            // The labels are the picture's tag names upper-cased, in the picture's order.
            expected.add(tag.getTag().toUpperCase());
        }
        assertEquals(expected, texts);

        nature.performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), open.getComponent().getClassName());
        // The name is passed as shown, upper-cased, while the id is the tag's own.
        assertEquals("NATURE", open.getStringExtra("tag_name"));
        assertEquals("1", open.getStringExtra("tag_id"));

        TagActivity tag = Robolectric.buildActivity(TagActivity.class, open).setup().get();
        ListView listView = tag.findViewById(R.id.listView);
        Backend.waitFor(() -> listView.getAdapter().getCount() > 0);
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.rlImageOne).performClick();
        FullImageViewWithPager byTag = build(shadowOf(tag).getNextStartedActivity());
        ViewPager pager = byTag.findViewById(R.id.viewpager);
        // Row 0, first slot, is item 0. Paging by tag from index 19 brings in page 2 for a total
        // of 25.
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(19);
        Backend.waitFor(() -> pager.getAdapter().getCount() == 25);
    }

    @Test
    public void job20_likeIsStoredAndShown_likedListReopensItInTheViewer_unlikeRemovesIt() {
        Picture picture = pictures("category/get_category", "PageNo=1&ID=63").get(5);
        FullImageViewWithPager viewer = direct(List.of(picture), 0);
        View page = page(viewer);
        // A helper on the same application reads the same database the viewer writes.
        DBHelper db = new DBHelper(app);
        assertNull(db.getImageData(picture.getId()));

        page.findViewById(R.id.like_heart).performClick();
        // The like is stored by the click itself, while the icon change is waited for.
        assertNotNull(db.getImageData(picture.getId()));
        Backend.waitFor(() -> shows(page, R.drawable.ic_like_pressed));

        LikedActivity liked = Robolectric.buildActivity(LikedActivity.class).setup().get();
        ListView listView = liked.findViewById(R.id.listView);
        // The liked list holds only this picture, in one row.
        assertEquals(1, listView.getAdapter().getCount());
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.rlImageOne).performClick();
        FullImageViewWithPager again = build(shadowOf(liked).getNextStartedActivity());
        View shown = page(again);
        assertEquals(picture.getPhotoSourceLink(), text(shown, R.id.tvSource));
        // Reopened from the liked list, the heart starts selected and shows the pressed drawable.
        assertTrue(shown.findViewById(R.id.like_heart).isSelected());
        assertTrue(shows(shown, R.drawable.ic_like_pressed));

        shown.findViewById(R.id.like_heart).performClick();
        // A second click deletes the entry and shows the normal drawable again.
        assertNull(db.getImageData(picture.getId()));
        assertTrue(shows(shown, R.drawable.ic_like_normal));
    }

    // --- helpers ---

    private FullImageViewWithPager build(Intent intent) {
        FullImageViewWithPager viewer = Robolectric.buildActivity(FullImageViewWithPager.class, intent).setup().get();
        // setup() alone can leave the current page's fragment not yet resumed, so build waits for
        // it.
        Backend.waitFor(() -> page(viewer) != null);
        return viewer;
    }

    /** The viewer as the list adapters open it. */
    private FullImageViewWithPager fromRows(ArrayList<CategoryViewHandler> rows, int position, boolean first,
                                            String path, String type, String id) {
        // The rows become the shared list the viewer reads pictures from, and later pages are
        // added to it.
        AppController.getInstance().setImagesHandler(rows);
        return build(new Intent(app, FullImageViewWithPager.class)
                .putExtra(FullImageViewWithPager.POSITION, position)
                .putExtra(FullImageViewWithPager.ISFIRST, first)
                .putExtra(FullImageViewWithPager.URL, Constants.MAIN_PATH + path)
                .putExtra(FullImageViewWithPager.ITEM_TYPE, type)
                .putExtra(FullImageViewWithPager.TAG_CATEGORY_ID, id));
    }

    /** The viewer as LikedActivity opens it. */
    private FullImageViewWithPager direct(List<Picture> pictures, int position) {
        // A copy, so the list handed in is not the one the app keeps.
        AppController.getInstance().setImages(new ArrayList<>(pictures));
        return build(new Intent(app, FullImageViewWithPager.class)
                .putExtra(FullImageViewWithPager.ISDIRECT, true)
                .putExtra(FullImageViewWithPager.POSITION, position));
    }

    /** The view of the current page, null until the pager has made it. */
    private static View page(FullImageViewWithPager viewer) {
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        // instantiateItem gives the adapter's fragment for the current index; only a resumed
        // fragment's view counts, otherwise null.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.isResumed() ? page.getView() : null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private boolean shows(View page, int drawable) {
        Drawable shown = ((ImageView) page.findViewById(R.id.ivLike)).getDrawable();
        // The drawable is matched by the resource id it was created from, not by its pixels.
        return shadowOf(shown).getCreatedFromResId() == drawable;
    }

    /** The system's answer to the pending storage permission request. */
    private static void answerPermission(ShadowActivity shadow, int result) {
        // The permission request shows up as a started activity; the reply carries the permission
        // names and results the way the system's answer does.
        Intent request = shadow.getNextStartedActivity();
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private static Intent inner(Intent chooser) {
        // A chooser carries its target intent as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void collectLabels(View view, List<TextView> labels) {
        // Depth first, children in order, so the labels keep the picker's on-screen order.
        if (view instanceof TextView) {
            labels.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLabels(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    private static java.lang.reflect.Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, so the owner is passed
        // explicitly, such as BaseActivity for bp.
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private File appFolder() {
        // The app's folder sits in external storage, named after app_name.
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
    }

    private File saved(Picture picture) {
        // Downloaded pictures are saved as "hd_" plus the picture's image path.
        return new File(appFolder(), "hd_" + picture.getImagePath());
    }

    private static CategoryViewHandler row(Picture first, Picture second) {
        CategoryViewHandler row = new CategoryViewHandler();
        row.Add(first);
        if (second != null) {
            row.Add(second);
        }
        // Every built row is of the DOUBLE type, even one holding a single picture.
        row.setCatType(CategoryViewHandler.TYPE.DOUBLE);
        return row;
    }

    private static ArrayList<CategoryViewHandler> rows(List<Picture> pictures) {
        ArrayList<CategoryViewHandler> rows = new ArrayList<>();
        // Pictures are paired in order; an odd count leaves the last row with one picture, so 5
        // pictures give rows (0,1), (2,3) and (4).
        for (int i = 0; i < pictures.size(); i += 2) {
            rows.add(row(pictures.get(i), i + 1 < pictures.size() ? pictures.get(i + 1) : null));
        }
        return rows;
    }

    private static List<Picture> pictures(String path, String form) {
        try {
            // Fields the model does not declare are ignored rather than failing the parse.
            ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            return mapper.readValue(Backend.call("POST", path, form), Pictures.class).getPictures();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static int totalDownloads(String id) {
        // Searches the first three recent pages for the id and returns its total download count;
        // any other id fails the test.
        for (int page = 1; page <= 3; page++) {
            for (Picture p : pictures("recents/get_recents", "PageNo=" + page)) {
                if (p.getId().equals(id)) {
                    return Integer.parseInt(p.getTotalDownloads());
                }
            }
        }
        throw new AssertionError("no picture " + id);
    }
}
