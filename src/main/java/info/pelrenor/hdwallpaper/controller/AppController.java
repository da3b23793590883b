/*
 * The application object. On creation it stores itself in a static field, so getInstance can hand
 * it to any screen, and it loads two typefaces from assets. The request queue and the analytics
 * tracker are built on first use and then reused. The imagesHandler and images fields carry a list
 * from a list screen to the full image viewer: the screen sets one before starting the viewer. The
 * static fonts and the ad flag are shared by every screen.
 */
package info.pelrenor.hdwallpaper.controller;

import android.app.Application;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;

import java.util.ArrayList;

/**
 * The application: holds the request queue, the tracker, the fonts, the ad switches and the lists
 * the image viewer pages through.
 */
public class AppController extends Application {

    /**
     * The request tag used when addToRequestQueue gets a null or empty tag.
     */
    public static final String TAG = AppController.class.getSimpleName();

    // Same as versionName / versionCode in the manifest.
    public static String VERSION = "1.0";
    public static int VERSION_CODE = 1;

    /**
     * Null until onCreate loads them, and still null if loading the asset fails.
     */
    public static Typeface bariolRegular;
    public static Typeface bariolBold;

    // Set from the billing state once it is loaded (see BaseActivity).
    public static boolean isRemovedAd;

    /**
     * The ad and menu switches all start on.
     */
    public boolean isBannerAd = true;
    public boolean isNativeAd = true;
    public boolean isShowBottomNativeAd = true;
    public boolean isDownloadAd = true;
    public boolean isDownloadAdFB = true;
    public boolean isForceUpdate = true;
    public boolean isShowInAppPurchaseMenu = true;
    public boolean isCustomAd = true;
    // A native ad every nativeAdCount rows, an interstitial every downloadCount downloads.
    public int nativeAdCount = 4;
    public int downloadCount = 5;

    /**
     * Set in onCreate, so getInstance returns null before the application is created.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private Tracker mTracker;
    private ArrayList<CategoryViewHandler> imagesHandler;
    private ArrayList<Picture> images;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the fonts load, so getInstance works even if loading a font fails.
        mInstance = this;
        try {
            bariolRegular = Typeface.createFromAsset(getAssets(), "fonts/bariol_regular.ttf");
            // Both fonts share one try, so if the regular font fails, the bold one is never
            // attempted.
            bariolBold = Typeface.createFromAsset(getAssets(), "fonts/bariol_bold.ttf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built from the application context, so the queue is not tied to any one screen.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // TextUtils.isEmpty treats null and "" alike; both get TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public synchronized Tracker getDefaultTracker() {
        // getDefaultTracker is synchronized, so two threads cannot each build a tracker here.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXX-Y");
        }
        return mTracker;
    }

    public ArrayList<CategoryViewHandler> getImagesHandler() {
        return imagesHandler;
    }

    public void setImagesHandler(ArrayList<CategoryViewHandler> imagesHandler) {
        // Kept as given; TagActivity passes a clone, so later row rebuilds do not change what the
        // viewer pages through.
        this.imagesHandler = imagesHandler;
    }

    public ArrayList<Picture> getImages() {
        return images;
    }

    public void setImages(ArrayList<Picture> images) {
        // LikedActivity passes its own list, and its onResume assigns a new list rather than
        // editing the stored one.
        this.images = images;
    }
}
