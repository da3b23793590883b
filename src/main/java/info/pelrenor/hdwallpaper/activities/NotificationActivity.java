/*
 * Shows three notification settings as tappable rows, each holding a checkbox and each backed by a
 * boolean in the default SharedPreferences. Tapping a row flips its checkbox and saves the new
 * value at once. onResume reloads all three checkboxes from storage, so the screen always shows
 * what is saved. showHideView hides the sound and vibrate rows while notifications are switched
 * off. A banner ad is requested only after the purchase state is known, and the activity forwards
 * pause, resume and destroy to the ad view.
 */
package info.pelrenor.hdwallpaper.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference keys; together with the defaults in onResume (true, false, false) they define the
     * stored settings.
     */
    public static String SHOW_NOTIFICATION = "show_notification";
    public static String SOUND = "sound";
    public static String VIBRATE = "vibrate";
    private ActionBar actionBar;
    private FrameLayout adWrapper;
    private CheckBox cbShowNotification;
    private CheckBox cbSound;
    private CheckBox cbVibrate;
    private LinearLayout llShowNotification;
    private LinearLayout llSound;
    private LinearLayout llVibrate;
    private AdView mAdView;
    private Toolbar toolbar;
    private TextView tvTitle;

    /**
     * Listeners go on the whole rows rather than the checkboxes, and onClick tells the rows apart
     * by identity, so only these three views should be routed here.
     */
    private void bindEventHandler() {
        this.llShowNotification.setOnClickListener(this);
        this.llSound.setOnClickListener(this);
        this.llVibrate.setOnClickListener(this);
    }

    private void setToolbarColor() {
        initBackToolbar(this.toolbar);
        this.toolbar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        this.toolbar.setTitleTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    private void showBannerAd() {
        // No ad is requested when the remove-ads item is owned or banner ads are turned off in
        // AppController; the wrapper then stays hidden.
        if (!this.bp.isPurchased(Constants.SKU_REMOVE_ADS) && AppController.getInstance().isBannerAd) {
            AdRequest request = new AdRequest.Builder().addTestDevice("6911EE00223CBD6E9B121499E20BEF22").build();
            this.mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The wrapper is shown only after an ad has loaded, so a failed load leaves no
                    // empty ad space.
                    adWrapper.setVisibility(View.VISIBLE);
                }
            });
            this.mAdView.loadAd(request);
        }
    }

    public void getWidgetReferances() {
        this.llShowNotification = findViewById(R.id.llShowNotification);
        this.llSound = findViewById(R.id.llSound);
        this.llVibrate = findViewById(R.id.llVibrate);
        this.cbShowNotification = findViewById(R.id.cbShowNotification);
        this.cbSound = findViewById(R.id.cbSound);
        this.cbVibrate = findViewById(R.id.cbVibrate);
        this.tvTitle = findViewById(R.id.tvTitle);
    }

    @Override
    protected void inAppPurchaseStateLoaded() {
        showBannerAd();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each branch flips the checkbox first and then stores the checkbox's new state, so the
        // view and the preference always agree after a tap.
        if (v == this.llShowNotification) {
            this.cbShowNotification.setChecked(!this.cbShowNotification.isChecked());
            // apply() updates the in-memory preferences before returning, so the showHideView call
            // below already reads the new value even though the disk write happens later.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHOW_NOTIFICATION, this.cbShowNotification.isChecked()).apply();
            showHideView();
        } else if (v == this.llSound) {
            this.cbSound.setChecked(!this.cbSound.isChecked());
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SOUND, this.cbSound.isChecked()).apply();
        } else if (v == this.llVibrate) {
            this.cbVibrate.setChecked(!this.cbVibrate.isChecked());
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(VIBRATE, this.cbVibrate.isChecked()).apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        this.toolbar = findViewById(R.id.toolbar);
        getWidgetReferances();
        this.mAdView = findViewById(R.id.adView);
        this.adWrapper = findViewById(R.id.adWrapper);
        bindEventHandler();
        setToolbarColor();
        // Clearing the toolbar title leaves only the custom tvTitle text visible.
        this.toolbar.setTitle(null);
        this.tvTitle.setText("Notification");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the ad view comes from findViewById and may be absent from the layout.
        if (this.mAdView != null) {
            this.mAdView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.mAdView != null) {
            this.mAdView.pause();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is reported as "Image~" followed by the class name, here
        // "Image~NotificationActivity".
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        if (this.mAdView != null) {
            this.mAdView.resume();
        }
        // Settings are re-read on every resume, so values changed while the screen was in the
        // background are picked up before visibility is updated.
        this.cbShowNotification.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SHOW_NOTIFICATION, true));
        this.cbSound.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SOUND, false));
        this.cbVibrate.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(VIBRATE, false));
        showHideView();
    }

    public void showHideView() {
        // Reads the stored preference rather than the checkbox, using the same default of true, so
        // sound and vibrate rows are visible until notifications are explicitly turned off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SHOW_NOTIFICATION, true)) {
            this.llSound.setVisibility(View.VISIBLE);
            this.llVibrate.setVisibility(View.VISIBLE);
            return;
        }
        this.llSound.setVisibility(View.GONE);
        this.llVibrate.setVisibility(View.GONE);
    }
}
