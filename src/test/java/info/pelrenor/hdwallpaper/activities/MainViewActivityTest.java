/*
 * Tests MainViewActivity as the launcher starts it, against the test Backend. The backend supplies
 * the promotion, force-update and feedback data. Each test takes the backend's open-request
 * counter before it runs and waits for it to reach zero afterwards. This keeps late answers out of
 * the next test. launch resolves the launcher intent through the package manager, so the
 * manifest's entry point is what gets tested. clickMenu opens the hamburger menu, clears the
 * recorded starts, clicks an entry and returns the intent it started. Tests that rewrite a backend
 * JSON document put the original back in a finally block.
 */
package info.pelrenor.hdwallpaper.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import info.pelrenor.hdwallpaper.Backend;
import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.lw.AutoWallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The main screen as the launcher starts it: start checks, back, the menu, and the start dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainViewActivityTest {

    /**
     * The app's package name, used in store links and in the settings and live-wallpaper intents.
     */
    private static final String PKG = "info.pelrenor.hdwallpaper";
    /**
     * Web store page prefix; the test appends a package id to it.
     */
    private static final String PLAY = "https://play.google.com/store/apps/details?id=";

    /** Requests still open at a test's end would answer into the next test's start. */
    private AtomicInteger open;

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    @Before
    public void countRequests() {
        // The counter is kept so that waitForOpenRequests can read it after the test.
        open = Backend.openRequests();
    }

    @After
    public void waitForOpenRequests() {
        Backend.waitFor(() -> open.get() == 0);
    }

    /** Toolbar, the seven tabs on Recent, the channel, the permission request, the rating dialog. */
    @Test
    public void startShowsTabsOnRecentAndRunsTheStartChecks() throws Exception {
        MainViewActivity activity = launch();

        assertNotNull(activity.getSupportActionBar());
        assertSame(activity.getToolbar(), activity.findViewById(R.id.toolbar));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The same seven titles are expected from the tab strip and from the pager's page titles.
        List<String> expected = Arrays.asList("Categories", "Editors' Pick", "Recent", "Random",
                "Weekly Popular", "Monthly Popular", "All Time Popular");
        List<String> tabTexts = new ArrayList<>();
        List<String> pageTitles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTexts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pageTitles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        assertEquals(expected, tabTexts);
        assertEquals(expected, pageTitles);
        // Index 2 of the seven titles is "Recent", so both the pager and the tab strip open there.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, tabs.getSelectedTabPosition());

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // The channel must exist after the first start; the notification settings entry opens the
        // same id.
        assertNotNull(notifications.getNotificationChannel("hdwallpaper"));
        // The last permission request asks for external storage writing and for nothing else.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The rating dialog counts sessions (2): the second start shows it while "rating" is unset.
        assertNull(ShadowDialog.getLatestDialog());
        // This is the second start in the test, which shows the rating dialog.
        launch();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof RatingDialog && rating.isShowing());
        rating.dismiss();
        // Once rated, the session count coming round again shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("rating", true).apply();
        launch();
        // Two more starts bring the session count round again. The latest dialog is still the
        // dismissed one, so no new dialog was shown.
        launch();
        assertSame(rating, ShadowDialog.getLatestDialog());
    }

    /** Back first asks, a second press within 4 s leaves; with the menu open it closes it. */
    @Test
    public void backClosesTheOpenMenuThenAsksThenLeaves() {
        MainViewActivity activity = launch();
        // The menu opens with a one-second idle, so its animation has finished.
        openMenu(activity);
        assertTrue(activity.isOpen);

        activity.onBackPressed();
        // The idle lets the closing animation finish before the menu state is checked.
        idle(1);
        assertFalse(activity.isOpen);
        // The menu view is the root's last child and is hidden once closed.
        assertEquals(View.GONE, activity.root.getChildAt(activity.root.getChildCount() - 1).getVisibility());
        // Closing the menu uses up that back press, so no exit prompt appears.
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals("Press back again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // There is no idle between the two presses, so the second press falls well within the 4 s
        // window.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Social and store entries open the app's link, or the web page when only a browser is there. */
    @Test
    public void socialAndStoreEntriesOpenTheAppElseTheWebPage() {
        MainViewActivity activity = launch();
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        // With Facebook installed the Facebook entry uses its app link; the other entries find no
        // installed app.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        packages.installPackage(facebook);
        // The promotion entry takes its text, visibility and store id from the "userad" node.
        TextView newApp = activity.findViewById(R.id.tvNewAppName);
        // The promotion text comes from an asynchronous backend answer.
        Backend.waitFor(() -> newApp.getText().length() > 0);
        assertEquals("Try our new app", newApp.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llNewApp).getVisibility());

        // The promoted app's store id carries its referrer, and the same value is used in both the
        // market link and the web link.
        String newAppId = "info.pelrenor.example&referrer=utm_source%3DHDWallpaperapp";
        // Each row holds the entry's view id, the URI expected when started freely, and the web
        // URI expected when only a browser can answer.
        Object[][] entries = {
                {R.id.llFb, "fb://page/1234567890", "https://www.facebook.com/ExampleWallpapers"},
                {R.id.llInsta, "http://instagram.com/_u/examplewallpapers", "http://instagram.com/examplewallpapers"},
                {R.id.llTwitter, "twitter://user?screen_name=ExampleWallpapers", "https://twitter.com/#!/ExampleWallpapers"},
                {R.id.llPinterest, "pinterest://www.pinterest.com/examplewallpapers", "https://www.pinterest.com/examplewallpapers"},
                {R.id.llRateUs, "market://details?id=" + PKG, PLAY + PKG},
                {R.id.llMoreApps, "market://search?q=pub:Example Studio", "http://play.google.com/store/search?q=pub:Example Studio"},
                {R.id.llNewApp, "market://details?id=" + newAppId, PLAY + newAppId},
                {R.id.llPrivacyPolicy, "http://wallpapers.example/PrivacyPolicy.html", "http://wallpapers.example/PrivacyPolicy.html"},
        };
        for (Object[] entry : entries) {
            Intent intent = clickMenu(activity, (Integer) entry[0]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(entry[1], intent.getDataString());
        }
        // The Instagram intent is aimed at the Instagram package.
        assertEquals("com.instagram.android", clickMenu(activity, R.id.llInsta).getPackage());

        // No apps installed: launches that nothing takes fail, and only a browser takes http(s).
        packages.removePackage("com.facebook.katana");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        // With activity checking on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves. The entries then fall back to the web link that the browser filter
        // accepts.
        shadowOf(app()).checkActivities(true);
        for (Object[] entry : entries) {
            // The privacy policy is an http link in both tables, so it needs no fallback.
            assertEquals(entry[2], clickMenu(activity, (Integer) entry[0]).getDataString());
        }
    }

    /** The menu entries that open app or system screens, and Load HD. */
    @Test
    public void menuOpensLikedNotificationsShareLiveWallpaperAndTogglesLoadHd() {
        MainViewActivity activity = launch();
        assertEquals(LikedActivity.class.getName(),
                clickMenu(activity, R.id.llLikedImages).getComponent().getClassName());

        Intent channel = clickMenu(activity, R.id.llNotification);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("hdwallpaper", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(PKG, channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Intent share = clickMenu(activity, R.id.llShareApp);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store page link for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(PLAY + PKG));

        Intent live = clickMenu(activity, R.id.llMenuAd);
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", live.getAction());
        // The live wallpaper picker is preset to the app's AutoWallpaperService.
        assertEquals(new ComponentName(PKG, AutoWallpaperService.class.getName()),
                live.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));

        CheckBox box = activity.findViewById(R.id.chkLoadHD);
        assertFalse(box.isChecked());
        // The first click stores true and the second stores false. The default !expected makes a
        // missing key fail the check.
        for (boolean expected : new boolean[]{true, false}) {
            activity.findViewById(R.id.llLoadHD).performClick();
            assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(app())
                    .getBoolean(MainViewActivity.LOAD_HD, !expected));
            assertEquals(expected, box.isChecked());
        }
    }

    /** With billing answering unpaid, Remove Ads goes to the purchase; a cancelled purchase shows "Oops". */
    @Test
    public void removeAdsPurchasesWhenUnpaidAndReportsACancelledPurchase() {
        MainViewActivity activity = launch();
        // isInAppStateLoaded turns true once billing has answered.
        Backend.waitFor(() -> activity.isInAppStateLoaded);
        assertFalse(AppController.isRemovedAd);

        // Unpaid: no "already purchased" dialog; the purchase flow (no Play service here) opens nothing.
        assertNull(clickMenu(activity, R.id.llRemoveAd));
        assertNull(ShadowDialog.getLatestDialog());

        // The purchase screen backs out: the system hands back the library's request code (32459),
        // RESULT_CANCELED and RESPONSE_CODE 1 (user cancelled).
        Intent cancelled = new Intent().putExtra("RESPONSE_CODE", 1);
        // The result is delivered straight to the activity, as if the purchase screen had
        // returned.
        shadowOf(activity).internalCallDispatchActivityResult(null, 32459, Activity.RESULT_CANCELED, cancelled);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title and message come from its own layout, not from AlertDialog.
        assertEquals("Oops", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("You have cancelled the transaction.",
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
    }

    /** Once billing answers unpaid the banner request is loaded; no ad comes, so it stays hidden. */
    @Test
    public void bannerIsRequestedWhenAdsAreNotRemovedAndStaysHiddenWithoutAnAd() {
        MainViewActivity activity = launch();
        Backend.waitFor(() -> activity.isInAppStateLoaded);
        AdView adView = activity.findViewById(R.id.adView);
        // A set listener and a load in flight show that the banner was requested.
        assertNotNull(adView.getAdListener());
        assertTrue(adView.isLoading());
        // The wrapper stays hidden because no ad arrives in the test.
        assertEquals(View.GONE, activity.findViewById(R.id.adWrapper).getVisibility());
    }

    /** A newer version_code in "force_update" shows its dialog; either button finishes the screen. */
    @Test
    public void forceUpdateDialogFinishesTheScreenWithEitherButton() {
        String original = Backend.call("GET", "db/force_update.json", null);
        // The regex allows spaces around the colon. If the stored code is not 1, the text is put
        // back unchanged.
        Backend.call("PUT", "db/force_update.json", original.replaceFirst("\"version_code\"\\s*:\\s*1", "\"version_code\":2"));
        try {
            MainViewActivity activity = launch();
            // With null as the previous dialog, any dialog ends the wait.
            AlertDialog dialog = waitForAlertDialog(null);
            assertEquals("Update available", shadowOf(dialog).getTitle().toString());
            assertEquals("A new version is available.", shadowOf(dialog).getMessage().toString());
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            // The positive button both starts the store page and finishes the screen.
            assertEquals("market://details?id=" + PKG,
                    shadowOf(activity).getNextStartedActivity().getDataString());

            MainViewActivity second = launch();
            // Passing the first dialog makes the wait hold out for the new screen's own dialog.
            click(waitForAlertDialog(dialog), AlertDialog.BUTTON_NEGATIVE);
            assertTrue(second.isFinishing());
        } finally {
            // Restoring in finally keeps the changed document from reaching other tests, even
            // after a failed assertion.
            Backend.call("PUT", "db/force_update.json", original);
        }
    }

    /** "userad" with showInMenu false hides the entry; isEnable true shows its dialog. */
    @Test
    public void userAdNodeHidesTheEntryAndShowsItsDialog() {
        String original = Backend.call("GET", "db/userad.json", null);
        // Both flags flip in one rewrite: the menu entry is hidden and the start dialog is turned
        // on.
        Backend.call("PUT", "db/userad.json", original
                .replaceFirst("\"showInMenu\"\\s*:\\s*true", "\"showInMenu\":false")
                .replaceFirst("\"isEnable\"\\s*:\\s*false", "\"isEnable\":true"));
        try {
            MainViewActivity activity = launch();
            AlertDialog dialog = waitForAlertDialog(null);
            assertEquals("New app", shadowOf(dialog).getTitle().toString());
            assertEquals("Check out our new app", shadowOf(dialog).getMessage().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.llNewApp).getVisibility());
            // The entry is hidden, but its text is still filled in from the node.
            assertEquals("Try our new app", ((TextView) activity.findViewById(R.id.tvNewAppName)).getText().toString());
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            // The dialog's positive button opens the promoted app's web address.
            assertEquals("https://apps.example/new", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            Backend.call("PUT", "db/userad.json", original);
        }
    }

    /** A low rating opens the form; the feedback is posted with device, version and sdk, and "rating" is stored. */
    @Test
    public void ratingFeedbackIsPostedAndMarksTheAppRated() throws Exception {
        launch();
        // The second start in the test shows the rating dialog, as in the start test.
        MainViewActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog);
        ((RatingBar) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(2);
        EditText feedback = dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        // The nano time makes the text unique, so feedbackEntry finds this run's entry and not an
        // older one.
        String text = "Too dark at night " + System.nanoTime();
        feedback.setText(text);
        dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_button_feedback_submit).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("Thank you for feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rating", false));
        // A one-element array lets the lambda store the found entry, because captured locals must
        // be effectively final.
        JsonNode[] posted = new JsonNode[1];
        // The post is asynchronous, so the backend's list is polled until the entry shows up.
        Backend.waitFor(() -> (posted[0] = feedbackEntry(text)) != null);
        assertEquals(Build.BRAND + " " + Build.MODEL, posted[0].get("device").asText());
        assertEquals(AppController.VERSION, posted[0].get("app_version").asText());
        assertEquals("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")",
                posted[0].get("sdk").asText());
    }

    /** More than two saved pictures and permission show the prompt until "Don't Show Again"; two show none. */
    @Test
    public void liveWallpaperPromptNeedsThreePicturesAndStopsAfterDontShowAgain() throws Exception {
        // Granting storage first lets the app read the picture folder.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The pictures sit in a folder named after the app_name string under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), app().getString(R.string.app_name));
        // mkdirs returns true only when it created the folder, so the folder started out empty.
        assertTrue(folder.mkdirs());
        // The three names use jpg, png and jpeg, so all three extensions count as pictures.
        for (String name : new String[]{"hd_1.jpg", "hd_2.png", "hd_3.jpeg"}) {
            assertTrue(new File(folder, name).createNewFile());
        }

        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Live Wallpaper", shadowOf(prompt).getTitle().toString());
        // The neutral button is the "Don't Show Again" choice. The next launch shows no new
        // dialog.
        click(prompt, AlertDialog.BUTTON_NEUTRAL);
        launch();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // Turning the preference back on leaves only the picture count to hold the prompt back.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("ShowLiveWallpaperDialog", true).apply();
        assertTrue(new File(folder, "hd_3.jpeg").delete());
        // With two pictures left, the launch shows no prompt.
        launch();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity with the intent the launcher sends. */
    private static MainViewActivity launch() {
        // The launch intent names the activity that the manifest marks for the launcher.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // The cast assumes the manifest's launcher activity is MainViewActivity.
            return (MainViewActivity) Robolectric.buildActivity(type, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(int seconds) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due, such as
        // animations and delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void openMenu(MainViewActivity activity) {
        // The hamburger sits inside the toolbar, so it is looked up there.
        activity.getToolbar().findViewById(R.id.guillotine_hamburger).performClick();
        idle(1);
    }

    /** Opens the menu with the toolbar's hamburger, clicks the entry and returns the started activity. */
    private static Intent clickMenu(MainViewActivity activity, int id) {
        openMenu(activity);
        // Clearing first means a null result shows the click started nothing, and not an earlier
        // start.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(id).performClick();
        idle(1);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a dialog button; the dialog hands the click to its handler. */
    private static void click(AlertDialog dialog, int button) {
        // The idle lets the click handler run its posted work before the caller checks the result.
        dialog.getButton(button).performClick();
        idle(1);
    }

    private static AlertDialog waitForAlertDialog(AlertDialog previous) {
        // Identity comparison means the previous dialog does not end the wait. A null previous
        // accepts any dialog.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static JsonNode feedbackEntry(String text) {
        try {
            // The feedback list is a JSON array that is scanned for the entry with matching text.
            for (JsonNode entry : new ObjectMapper().readTree(Backend.call("GET", "feedback/list", null))) {
                if (text.equals(entry.get("feedback").asText())) {
                    return entry;
                }
            }
            // null tells the polling caller that the entry has not arrived yet.
            return null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
