/*
 * Runs the app's main screen: a pager of wallpaper list fragments under a scrollable tab strip, a
 * slide-down guillotine menu, a banner ad and several start-up dialogs. onCreate binds the views
 * and builds tabs and pages in matching order. It wires every menu item to one shared click
 * listener, reads remote config from Firebase when AppController flags allow it, then offers the
 * live wallpaper dialog, the rating dialog and the notification channel. Billing state from
 * BaseActivity arrives later through inAppPurchaseStateLoaded, which gates the banner, and
 * productPurchased, which shows the result dialog. The guillotine listener keeps isOpen current,
 * and onBackPressed reads it to decide whether back closes the menu or counts toward exiting.
 */
package info.pelrenor.hdwallpaper.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.yalantis.guillotine.animation.GuillotineAnimation;
import com.yalantis.guillotine.interfaces.GuillotineListener;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.fragments.FragmentAllTime;
import info.pelrenor.hdwallpaper.fragments.FragmentCategory;
import info.pelrenor.hdwallpaper.fragments.FragmentEditors;
import info.pelrenor.hdwallpaper.fragments.FragmentMonthly;
import info.pelrenor.hdwallpaper.fragments.FragmentRandom;
import info.pelrenor.hdwallpaper.fragments.FragmentRecent;
import info.pelrenor.hdwallpaper.fragments.FragmentWeekly;
import info.pelrenor.hdwallpaper.lw.AutoWallpaperService;
import info.pelrenor.hdwallpaper.pagerhelper.FragmentPagerItem;
import info.pelrenor.hdwallpaper.pagerhelper.FragmentPagerItemAdapter;
import info.pelrenor.hdwallpaper.pagerhelper.FragmentPagerItems;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds on BaseActivity, which supplies bp, isInAppStateLoaded and the two billing callbacks
 * overridden below; billing queries here go through bp only.
 */
public class MainViewActivity extends BaseActivity {

    /**
     * Passed to the guillotine builder as its start delay, in milliseconds.
     */
    private static final long RIPPLE_DURATION = 250;
    private static final String TAG = "MainViewActivity";
    /**
     * Window in milliseconds in which a second back press exits; it is also passed as the toast
     * duration.
     */
    private static final int BACK_PRESS_DURATION = 4000;
    /**
     * Preference key for the HD loading toggle in the menu; onCreate writes false to it on every
     * launch.
     */
    public static final String LOAD_HD = "load_hd";
    private AppCompatImageView ivSearch;
    /**
     * Set in onCreate to the current activity and read back through getInstance, for example by
     * writeNewPost's header builder; this class does not clear it.
     */
    private static MainViewActivity instance;
    private FirebaseDatabase database;
    /**
     * Filled by userAd from the "userad" node; whether the promoted-app row shows.
     */
    private boolean isShowMenu;
    private String menuName = "";
    /**
     * Package id of the promoted app, used to build its store link and as an analytics label; it
     * stays empty until userAd's data arrives.
     */
    private String menuUrl = "";
    private AdView mAdView;
    private FrameLayout adWrapper;
    /**
     * Starting at 0 means the first back press always falls outside the window and shows the
     * toast.
     */
    private long lastBackPressTime = 0;
    /**
     * Kept so a second, exiting press can cancel the toast still on screen.
     */
    private Toast toast;
    private Toolbar toolbar;
    FrameLayout root;
    /**
     * Set only by the guillotine listener; onBackPressed closes the menu instead of exiting while
     * this is true.
     */
    boolean isOpen = false;
    View contentHamburger;
    TabLayout tabLayout;
    ViewPager viewPager;
    GuillotineAnimation animation;

    /**
     * Returns null until some instance has run onCreate.
     */
    public static MainViewActivity getInstance() {
        return instance;
    }

    /**
     * Walks the TabLayout's first child, which holds one view per tab, and sets the app's regular
     * typeface on every TextView inside each tab. It only reaches tabs that already exist, so it
     * must run after the tabs are added.
     */
    private void changeTabsFont() {

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(AppController.bariolRegular, Typeface.NORMAL);
                }
            }
        }
    }

    /**
     * Registers the "hdwallpaper" channel on API 26 and up; the notification settings menu item
     * opens this same channel id. Sound and vibration come from NotificationActivity's
     * preferences, both false when unset.
     */
    private void createNotificationChannel() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            final NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            // Once a channel exists, Android keeps its user-facing settings, so re-running this
            // with changed preferences does not change sound or vibration of the existing channel.
            final NotificationChannel mChannel = new NotificationChannel("hdwallpaper", "Wallpapers Updates", NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.enableLights(false);
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(NotificationActivity.VIBRATE, false)) {
                mChannel.enableVibration(true);
            } else {
                mChannel.enableVibration(false);
            }
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(NotificationActivity.SOUND, false)) {
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .build());
            } else {
                // A null sound URI with notification attributes makes the channel silent.
                mChannel.setSound(null, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .build());
            }
            notificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * Reads the "force_update" node once. When its version_code is higher than
     * AppController.VERSION_CODE (remote 42 against local 40, say), it shows a dialog whose title,
     * message and button labels all come from the node; an equal or lower value shows nothing.
     */
    private void forceUpdate() {
        try {
            database = FirebaseDatabase.getInstance();
            database.getReference("force_update").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // Only a strictly greater remote code triggers the dialog.
                    long version_code = dataSnapshot.child("version_code").getValue(Long.class);
                    if (version_code > AppController.VERSION_CODE) {

                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(MainViewActivity.this, R.style.Base_Theme_AppCompat_Light_Dialog);

                        builder.setTitle(dataSnapshot.child("Title").getValue(String.class));
                        builder.setMessage(dataSnapshot.child("Message").getValue(String.class));

                        builder.setPositiveButton(dataSnapshot.child("yes").getValue(String.class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                String url = dataSnapshot.child("url").getValue(String.class);

                                try {
                                    // The node's "url" child is used as a store package id: the
                                    // market scheme is tried first, and the web store page opens
                                    // when no app handles it.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url)));
                                }
                                // Both buttons finish the activity, so the user cannot continue on
                                // this screen once the update dialog has appeared.
                                MainViewActivity.this.finish();
                            }
                        });

                        builder.setNegativeButton(dataSnapshot.child("no").getValue(String.class), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MainViewActivity.this.finish();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

                // A failed or cancelled read shows nothing and the app carries on.
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a store search by publisher name, trying the market scheme first and falling back to
     * the web store when no app handles it.
     */
    private void moreApps() {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:" + "Example Studio")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:" + "Example Studio")));
        }
    }

    /**
     * Builds the rating dialog with a session count of 2 and a threshold of 4. The threshold
     * callback sends the user to this app's store page, and the form callback posts the text
     * through writeNewPost. Both callbacks set the "rating" preference, which the check below
     * reads so that the dialog is not offered again.
     */
    private void showAppRatingDialog() {
        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .feedbackTextColor(R.color.grey_600)
                .icon(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher))
                .session(2)
                .threshold(4)
                .title("How was your experience with app?")
                .titleTextColor(R.color.black)
                .positiveButtonText("Not Now")
                .negativeButtonText("Never")
                .positiveButtonTextColor(R.color.grey_800)
                .negativeButtonTextColor(R.color.grey_800)
                .formTitle("Submit Feedback")
                .formHint("Tell us where we can improve")
                .formSubmitText("Submit")
                .formCancelText("Cancel")
                .ratingBarColor(R.color.green_500)
                .playstoreUrl("https://play.google.com/store/apps/details?id=info.pelrenor.hdwallpaper")
                .onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
                    @Override
                    public void onThresholdCleared(RatingDialog ratingDialog, float rating, boolean thresholdCleared) {
                        // Recorded before leaving for the store so the dialog stays suppressed
                        // even if the store cannot be opened.
                        PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).edit().putBoolean("rating", true).apply();
                        String  appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        ratingDialog.dismiss();
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                        // Feedback goes out asynchronously; the thank-you toast does not wait for
                        // the server's answer.
                        writeNewPost(feedback);
                        Toast.makeText(MainViewActivity.this, "Thank you for feedback.", Toast.LENGTH_LONG).show();
                        PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).edit().putBoolean("rating", true).apply();
                    }
                }).build();

        // Only when "rating" was never set to true; any exception from show is logged so onCreate
        // continues.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("rating",false)){
            try {
                ratingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The banner wrapper is made visible only once an ad loads, and only when remove ads is not
     * purchased and AppController allows banners. This needs bp, so it is called from
     * inAppPurchaseStateLoaded.
     */
    private void showBannerAd() {

        // The banner is requested only for users who have not bought the remove-ads product.
        if (!bp.isPurchased(Constants.SKU_REMOVE_ADS)) {
            if (AppController.getInstance().isBannerAd) {

                // The request registers one device as a test device, so that device receives test
                // ads.
                AdRequest adRequest = new AdRequest.Builder().
                        addTestDevice("6911EE00223CBD6E9B121499E20BEF22")
                        .build();

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adWrapper.setVisibility(View.VISIBLE);
                    }
                });
                mAdView.loadAd(adRequest);
            }

        }
    }

    /**
     * Re-checks bp for the product instead of trusting the callback alone: owned shows the success
     * dialog (0), otherwise the cancelled dialog (1).
     */
    @Override
    protected void productPurchased(String productId, TransactionDetails details) {
        if (bp.isPurchased(productId)) {
            showPurchaseCompleteDialog(0);
        } else {
            showPurchaseCompleteDialog(1);
        }
    }

    // 0 = purchased, 1 = canceled, 2 = already owned
    private void showPurchaseCompleteDialog(int which) {
        try {
            // The dialog must be shown before its views are looked up, because the custom layout
            // is inflated into the dialog only when it is shown.
            androidx.appcompat.app.AlertDialog   alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.CustomDialog)
                    .setView(R.layout.dialog_purchase_success).create();
            alertDialog.show();
            AppCompatImageView ivIcon = (AppCompatImageView) alertDialog.findViewById(R.id.ivIcon);
            TextView tvTitle = (TextView) alertDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = (TextView) alertDialog.findViewById(R.id.tvMessage);

            // A value outside 0 to 2 leaves the layout's default icon and texts; any exception
            // while building the dialog is only logged.
            if (which == 0) {
                ivIcon.setImageResource(R.drawable.ic_success);
                tvTitle.setText(getString(R.string.success));
                tvMessage.setText(getString(R.string.thank_you_for_purchasing));
            } else if (which == 1) {
                ivIcon.setImageResource(R.drawable.ic_cancel);
                tvTitle.setText(getString(R.string.oops));
                tvMessage.setText(getString(R.string.you_have_canceled_transaction));
            } else if (which == 2) {
                ivIcon.setImageResource(R.drawable.ic_success);
                tvTitle.setText(getString(R.string.purchase_restored));
                tvMessage.setText(getString(R.string.already_purchased));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the "userad" node once to set up the promoted-app row in the menu and, when enabled
     * there, a promotion dialog. The menu row and the dialog are controlled by separate flags,
     * showInMenu and isEnable.
     */
    private void userAd(final View guillotineMenu) {

        // Reuses the instance forceUpdate may already have stored, otherwise fetches it.
        if (database == null) {
            database = FirebaseDatabase.getInstance();
        }
        database.getReference("userad").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

                // These values stay in the fields for the menu listener: a tap on llNewApp later
                // reads menuUrl.
                isShowMenu = dataSnapshot.child("showInMenu").getValue(Boolean.class);
                menuUrl = dataSnapshot.child("packagename").getValue(String.class);
                menuName = dataSnapshot.child("menuTitle").getValue(String.class);
                ((TextView) guillotineMenu.findViewById(R.id.tvNewAppName)).setText(menuName);
                if (isShowMenu) {
                    guillotineMenu.findViewById(R.id.llNewApp).setVisibility(View.VISIBLE);
                } else {
                    guillotineMenu.findViewById(R.id.llNewApp).setVisibility(View.GONE);
                }

                // The dialog's title, message, button labels and target all come from this node.
                if (dataSnapshot.child("isEnable").getValue(Boolean.class)) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(MainViewActivity.this, R.style.Base_Theme_AppCompat_Light_Dialog);

                    builder.setTitle(dataSnapshot.child("Title").getValue(String.class));
                    builder.setMessage(dataSnapshot.child("Message").getValue(String.class));

                    builder.setPositiveButton(dataSnapshot.child("yes").getValue(String.class), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            String url = dataSnapshot.child("url").getValue(String.class);

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // Unlike forceUpdate, "url" here is treated as a complete URI, not a
                            // package id.
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });

                    builder.setNegativeButton(dataSnapshot.child("no").getValue(String.class), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Posts user feedback as form fields to MAIN_PATH plus "feedback/post_feedback" through the
     * app's Volley queue. The response body is not read; success and failure each send one
     * analytics event, labelled "Completed" or "Error".
     */
    private void writeNewPost(final String msg) {
        String url = Constants.MAIN_PATH + "feedback/post_feedback";
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Feedback")
                        .setAction("Sent")
                        .setLabel("Completed")
                        .build());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Feedback")
                        .setAction("Sent")
                        .setLabel("Error")
                        .build());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                // The header value comes from Utils.getKeyHash on the static instance rather than
                // on this anonymous request's enclosing activity reference.
                String keyhash = Utils.getKeyHash(MainViewActivity.getInstance());
                params.put("Hashkey", keyhash);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {

                // Form body: the feedback text, device brand and model joined by a space, the app
                // version and the OS string from Utils.
                Map<String, String> params = new HashMap<String, String>();
                params.put("feedback", msg);
                params.put("device", Build.BRAND + " " + Build.MODEL);
                params.put("app_version", AppController.VERSION);
                params.put("sdk", Utils.getOS());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Lists only the direct children of the folder named after the app on external storage and
     * keeps those whose lower-cased path ends in .jpg, .jpeg or .png; "A.JPG" matches, "b.webp"
     * does not, and subfolders are not searched. An existing folder without images yields an empty
     * list, and a path that is not a directory yields null.
     */
    public ArrayList<String> getFromSdcard() {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/");

        ArrayList<String> arrFile = new ArrayList<String>();

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File file1 : files) {
                if (file1.getAbsolutePath().toLowerCase().endsWith(".jpg") ||
                        file1.getAbsolutePath().toLowerCase().endsWith(".jpeg") ||
                        file1.getAbsolutePath().toLowerCase().endsWith(".png")) {
                    arrFile.add(file1.getAbsolutePath());

                }

            }
            return arrFile;
        }
        return null;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Must run right after setContentView and before any code reads these fields; each lookup
     * returns null if the layout lacks that id.
     */
    public void getWidgetReferances() {
        toolbar =  findViewById(R.id.toolbar);
        root =  findViewById(R.id.root);
        mAdView =  findViewById(R.id.adView);
        adWrapper =  findViewById(R.id.adWrapper);
        tabLayout =  findViewById(R.id.tab_layout);
        viewPager =  findViewById(R.id.viewpager);
        contentHamburger =  findViewById(R.id.guillotine_hamburger);
        ivSearch = findViewById(R.id.ivSearch);
    }

    /**
     * The banner check waits for this callback because it queries bp for the remove-ads purchase.
     */
    @Override
    protected void inAppPurchaseStateLoaded() {
        showBannerAd();
    }

    /**
     * On API 23 and up, returns true only if write access is already granted; otherwise it starts
     * request code 1, whose answer arrives later in onRequestPermissionsResult, and returns false
     * at once. Older versions grant it at install time.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    /**
     * With the menu open, back only closes it. Otherwise a double press is needed: a press at
     * t=10000 ms shows the toast and records 10000; a press at 12500 finds 10000 not older than
     * 12500 minus 4000 and exits; a press at 15000 finds it older than 11000 and shows the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        if (isOpen) {
            animation.close();
        } else {


            if (lastBackPressTime < System.currentTimeMillis() - BACK_PRESS_DURATION) {
                toast = Toast.makeText(this, "Press back again to Exit", BACK_PRESS_DURATION);
                // This reaches into the default toast layout and takes its first child as the
                // message TextView, so the cast depends on that platform layout. A text toast the
                // system draws itself (API 30 and up) has no view; it keeps the default look.
                ViewGroup group = (ViewGroup) toast.getView();
                if (group != null) {
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    if (AppController.bariolBold != null) {
                        messageTextView.setTypeface(AppController.bariolBold);
                    }
                    // The size is in scaled pixels.
                    messageTextView.setTextSize(18);
                }
                toast.show();
                // Recorded only when the toast is shown, so the exit window always counts from the
                // last toast.
                lastBackPressTime = System.currentTimeMillis();
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                // Exiting cancels the pending toast first so it does not stay on screen after the
                // activity is gone.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getWidgetReferances looks up its views.
        setContentView(R.layout.new_layout);
        getWidgetReferances();

        // The remote update check runs only when AppController enables it; its dialog appears once
        // the asynchronous read returns.
        if (AppController.getInstance().isForceUpdate) {
            forceUpdate();
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The title is cleared so only the layout's own toolbar content shows.
            getSupportActionBar().setTitle(null);
        }
        instance = this;

        toolbar.setTitleTextColor(Color.WHITE);
        // Initializing the TabLayout
        if (tabLayout != null) {
            // Tab order must match the page order built from Constants.TABS, because tabs and
            // pages are paired by position in both directions.
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.categories)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.editorspick)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.recent)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.random)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.weekly_popular)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.monthly_popular)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.all_time_popular)));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        FragmentPagerItems pages = new FragmentPagerItems(this);
        // Each entry is a string resource id mapped to its fragment class; an id not listed here
        // adds no page, which would shift every later pairing of tab and page.
        for (int i : Constants.TABS) {
            if (i == R.string.categories) {
                pages.add(FragmentPagerItem.of(getString(i), FragmentCategory.class));
            } else if (i == R.string.editorspick) {
                pages.add(FragmentPagerItem.of(getString(i), FragmentEditors.class));
            } else if (i == R.string.recent) {
                pages.add(FragmentPagerItem.of(getString(i), FragmentRecent.class));
            } else if (i == R.string.random) {
                pages.add(FragmentPagerItem.of(getString(i), FragmentRandom.class));
            } else if (i == R.string.weekly_popular) {
                pages.add(FragmentPagerItem.of(getString(i), FragmentWeekly.class));
            } else if (i == R.string.monthly_popular) {
                pages.add(FragmentPagerItem.of(getString(i), FragmentMonthly.class));
            } else if (i == R.string.all_time_popular) {
                pages.add(FragmentPagerItem.of(getString(i), FragmentAllTime.class));
            }
        }

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        if (viewPager != null && tabLayout != null) {
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            // Opens on the third page, which is the "recent" tab in the order added above.
            viewPager.setCurrentItem(2);

            // A tab tap moves the pager to the same position; the page change listener above moves
            // the tab strip when the user swipes.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // Runs here because the tabs now exist.
            changeTabsFont();
            // Inflated without a parent and then added to root, so the menu is drawn over the
            // content.
            final View guillotineMenu = LayoutInflater.from(this).inflate(R.layout.guillotine, null);
            root.addView(guillotineMenu);

            // The animation links the menu's own hamburger to the one in the content and starts
            // closed; the listener keeps isOpen in step for onBackPressed.
            animation = new GuillotineAnimation.GuillotineBuilder(guillotineMenu,
                    guillotineMenu.findViewById(R.id.guillotine_hamburger), contentHamburger)
                    .setStartDelay(RIPPLE_DURATION)
                    .setActionBarViewForAnimation(toolbar)
                    .setClosedOnStart(true)
                    .setGuillotineListener(new GuillotineListener() {
                        @Override
                        public void onGuillotineOpened() {
                            isOpen = true;
                        }

                        @Override
                        public void onGuillotineClosed() {
                            isOpen = false;
                        }
                    })
                    .build();

            // One listener serves every menu row: each case sends an analytics event and then
            // opens its target. After the switch the menu is closed for any clicked row, including
            // one whose id has no case.
            View.OnClickListener menuListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch (v.getId()) {
                        case R.id.llFb:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Social")
                                    .setAction("Facebook")
                                    .build());
                            // getOpenFacebookIntent, defined below, picks the app deep link or the
                            // web page.
                            startActivity(getOpenFacebookIntent(MainViewActivity.this));
                            break;
                        case R.id.llInsta:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Social")
                                    .setAction("Instagram")
                                    .build());

                            Uri uri = Uri.parse("http://instagram.com/_u/examplewallpapers");
                            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                            // Restricting the intent to that package makes startActivity throw
                            // when the app is absent, which triggers the web fallback.
                            likeIng.setPackage("com.instagram.android");

                            try {
                                startActivity(likeIng);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://instagram.com/examplewallpapers")));
                            }
                            break;
                        case R.id.llTwitter:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Social")
                                    .setAction("Twitter")
                                    .build());
                            // A failure of any kind opening the app link falls back to the web
                            // profile.
                            try {
                                // get the Twitter app if possible

                                uri = Uri.parse("twitter://user?screen_name=ExampleWallpapers");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } catch (Exception ignored) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://twitter.com/#!/ExampleWallpapers")));
                            }
                            break;
                        case R.id.llPrivacyPolicy:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("PrivacyPolicy")
                                    .setLabel(menuUrl)
                                    .build());
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://wallpapers.example/PrivacyPolicy.html")));
                            } catch (Exception ie) {
                                ie.printStackTrace();
                            }
                            break;

                        case R.id.llNewApp:

                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("promotion")
                                    .setLabel(menuUrl)
                                    .build());
                            // menuUrl comes from userAd; before its read completes it is empty,
                            // and the link carries a referrer parameter naming this app as source.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + menuUrl + "&referrer=utm_source%3DHDWallpaperapp")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + menuUrl + "&referrer=utm_source%3DHDWallpaperapp")));
                            }
                            break;
                        case R.id.llShareApp:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("Share App")
                                    .setLabel(getString(R.string.share_app))
                                    .build());
                            // Show shareapp intent
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_TEXT, "Hey check out this app at: https://play.google.com/store/apps/details?id=info.pelrenor.hdwallpaper");
                            share.setType("text/plain");
                            startActivity(share);
                            break;
                        case R.id.llRateUs:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("rateus")
                                    .build());
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "info.pelrenor.hdwallpaper")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "info.pelrenor.hdwallpaper")));
                            }
                            break;
                        case R.id.llMoreApps:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("More Apps")
                                    .setLabel(getString(R.string.more_apps))
                                    .build());
                            moreApps();
                            break;
                        case R.id.llNotification:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("notification")
                                    .build());
                            // API 26 and up opens the system settings for the channel created in
                            // createNotificationChannel; older versions use the in-app
                            // NotificationActivity screen.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                intent.putExtra(Settings.EXTRA_CHANNEL_ID, "hdwallpaper");
                                startActivity(intent);
                            } else {
                                startActivity(new Intent(MainViewActivity.this, NotificationActivity.class));
                            }
                            break;
                        case R.id.llLikedImages:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("liked")
                                    .build());
                            startActivity(new Intent(MainViewActivity.this, LikedActivity.class));
                            break;
                        case R.id.llPinterest:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("Social")
                                    .setAction("Pinterest")
                                    .build());
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("pinterest://www.pinterest.com/examplewallpapers")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.pinterest.com/examplewallpapers")));
                            }
                            break;
                        case R.id.llMenuAd:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("Live Wallpaper")
                                    .setLabel(getString(R.string.hd_auto_wallpaper))
                                    .build());
                            try {
                                final Intent intent = new Intent();
                                // Above API 15, the change intent names AutoWallpaperService so
                                // the system preview opens on it directly; older versions open the
                                // general live wallpaper chooser.
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    intent.setAction("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
                                    final String pkg = getPackageName();
                                    final String cls = AutoWallpaperService.class.getCanonicalName();
                                    intent.putExtra(
                                            "android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT",
                                            new ComponentName(pkg, cls));
                                } else {
                                    intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                                }
                                startActivityForResult(intent, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showToast(MainViewActivity.this, "Live wallpaper not supported in your device.");
                            }
                            break;
                        case R.id.llRemoveAd:
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("menu")
                                    .setAction("Remove Ad")
                                    .build());

                            // Before billing state has loaded, the tap does nothing except close
                            // the menu. An owned product shows the restored dialog (2); otherwise
                            // a purchase flow starts with a fixed payload string.
                            if (isInAppStateLoaded) {
                                if (bp.isPurchased(Constants.SKU_REMOVE_ADS)) {
                                    showPurchaseCompleteDialog(2);
                                } else {
                                    bp.purchase(MainViewActivity.this, Constants.SKU_REMOVE_ADS, "asfoufasdfkjasdfikafds");
                                }
                            }
                            break;
                    }
                    animation.close();
                }


                // getPackageInfo throws when the app is not installed, so the catch returns the
                // web page intent.
                Intent getOpenFacebookIntent(Context context) {

                    try {
                        context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1234567890"));
                    } catch (Exception e) {
                        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleWallpapers"));
                    }
                }
            };
            // Hides the remove-ads row when AppController turns in-app purchase off; its listener
            // is still attached below.
            if (!AppController.getInstance().isShowInAppPurchaseMenu) {
                guillotineMenu.findViewById(R.id.llRemoveAd).setVisibility(View.GONE);
            }
            // Writing false here means HD loading always starts off on each launch, and the
            // checkbox below then reads that false.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(LOAD_HD, false).apply();
            AppCompatCheckBox checkBox = (AppCompatCheckBox) guillotineMenu.findViewById(R.id.chkLoadHD);
            checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(LOAD_HD, false));
            guillotineMenu.findViewById(R.id.llFb).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llPinterest).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llInsta).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llTwitter).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llLikedImages).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llRemoveAd).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llNotification).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llRateUs).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llNewApp).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llMoreApps).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llShareApp).setOnClickListener(menuListener);
            guillotineMenu.findViewById(R.id.llPrivacyPolicy).setOnClickListener(menuListener);
            // Flips the stored flag, then re-reads it to set the checkbox, so the box always
            // mirrors the saved value; the analytics action is the new value as "true" or "false".
            guillotineMenu.findViewById(R.id.llLoadHD).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).getBoolean(LOAD_HD, false)){
                        PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).edit().putBoolean(LOAD_HD, false).apply();

                    }else{
                        PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).edit().putBoolean(LOAD_HD, true).apply();
                    }
                    AppCompatCheckBox box = (AppCompatCheckBox) guillotineMenu.findViewById(R.id.chkLoadHD);
                    box.setChecked(PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).getBoolean(LOAD_HD,false));
                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("HD Load")
                            .setAction(String.valueOf(PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).getBoolean(LOAD_HD,false)))
                            .build());

                }
            });
            guillotineMenu.findViewById(R.id.llMenuAd).setOnClickListener(menuListener);
            // The remote promotion is fetched only when AppController enables custom ads.
            if (AppController.getInstance().isCustomAd) {
                userAd(guillotineMenu);
            }
        }
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainViewActivity.this, SearchActivity.class));
            }
        });

        // When permission is not yet granted, the request is started and the live wallpaper offer
        // is skipped for this launch.
        if (isStoragePermissionGranted()) {
            try {
                // The offer is made while "ShowLiveWallpaperDialog" is unset or true and the app
                // folder holds more than two images, for example three saved wallpapers.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowLiveWallpaperDialog", true)) {
                    if (getFromSdcard().size() > 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("New Live Wallpaper");
                        builder.setMessage("Check out our new Auto Wallpaper Changer");
                        builder.setPositiveButton("Sure", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Live Wallpaper Dialog")
                                        .setAction("Open")
                                        .setLabel(getString(R.string.hd_auto_wallpaper))
                                        .build());
                                try {
                                    final Intent intent = new Intent();
                                    intent.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(MainViewActivity.this, "Sorry, something went wrong.", Toast.LENGTH_LONG).show();
                                }
                                // Set whether or not the chooser opened, so the offer is not
                                // repeated after "Sure".
                                PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).edit().putBoolean("ShowLiveWallpaperDialog", false).apply();
                            }
                        });

                        // Leaves the preference untouched, so the dialog comes back on the next
                        // launch that meets the same conditions.
                        builder.setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Live Wallpaper Dialog")
                                        .setAction("Remind me later")
                                        .setLabel(getString(R.string.hd_auto_wallpaper))
                                        .build());
                            }
                        });

                        builder.setNeutralButton("Don't Show Again", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("Live Wallpaper Dialog")
                                        .setAction("Don't Show")
                                        .setLabel(getString(R.string.hd_auto_wallpaper))
                                        .build());
                                // Stores the opt-out that the check above reads.
                                PreferenceManager.getDefaultSharedPreferences(MainViewActivity.this).edit().putBoolean("ShowLiveWallpaperDialog", false).apply();
                            }
                        });


                        builder.create().show();
                        // Counted each time the dialog is shown; any exception while building it
                        // is only logged.
                        AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Live Wallpaper Dialog")
                                .setAction("Dialog Show")
                                .setLabel(getString(R.string.hd_auto_wallpaper))
                                .build());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after the other start-up dialogs are set up; the notification channel is created
        // last on each launch.
        showAppRatingDialog();
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        // The banner view is released when the activity is destroyed.
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass pause, the reverse of onResume's order.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Only the first result is checked, since isStoragePermissionGranted asks for a single
     * permission. If the request was interrupted the arrays are empty, and the resulting index
     * exception is caught so nothing is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            } else {
                // The alert only informs; its handler returns false and the permission is not
                // requested again from here.
                Utils.showAlertWithOkHandler(MainViewActivity.this, "Storage permissions required", "The app requires access to your device storage to function properly.",
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                return false;
                            }
                        }));

            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This bundle has also been passed to onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is "Image~" plus this class's simple name, set on every resume before
        // the screen view hit is sent.
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        // Resumes the banner paused in onPause.
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
