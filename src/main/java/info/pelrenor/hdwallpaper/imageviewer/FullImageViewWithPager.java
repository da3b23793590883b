/*
 * Shows pictures full-screen in a ViewPager with a parallax transformer. The picture list comes
 * from AppController: either the flat image list when ISDIRECT is true, or the rows the list
 * screens published, flattened back into single pictures with the tapped row mapped to a picture
 * position. When the adapter's load callback fires and a URL extra was passed, getData posts the
 * next page number, plus an ID or keyword chosen by ITEM_TYPE. It appends the parsed pictures to
 * both recents and the adapter. Alongside this it loads a Facebook native banner that is refreshed
 * on every third page, an AdMob interstitial that reloads after closing, and a Facebook
 * interstitial; showInterstitalAd shows one of the two interstitials.
 */
package info.pelrenor.hdwallpaper.imageviewer;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.database.FirebaseDatabase;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.BaseActivity;
import info.pelrenor.hdwallpaper.activities.MainViewActivity;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.models.v2.Pictures;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullImageViewWithPager extends BaseActivity {
    private ViewPager pager;
    private static final String TAG = "FullImageViewWithPLog";

    /**
     * Set in onCreate; showNativeAd passes getInstance() as the banner's context.
     */
    private static FullImageViewWithPager instance;
    /**
     * Keys of the Intent extras this activity reads in onCreate and getData.
     */
    public static String OBJECT = "object";
    public static String POSITION = "position";
    public static String TAG_CATEGORY_ID = "id";
    public static String URL = "url";
    public static String ITEM_TYPE = "item_type";
    public static String ISFIRST = "isFirst";
    public static String ISDIRECT = "isDirect";
    public static String PAGE_NO = "page_no";
    /**
     * Next page to request, derived from the starting list size in onCreate and advanced after
     * each parsed page.
     */
    private int pageStart;
    private ImageViewerPagerAdapter pagerAdapter;
    /**
     * Index in recents that the pager opens on.
     */
    public int position;

    private ArrayList<CategoryViewHandler> data = new ArrayList<CategoryViewHandler>();
    /**
     * Flat list of pictures behind the pager; the load check compares its size against full pages.
     */
    public ArrayList<Picture> recents = new ArrayList<Picture>();
    /**
     * Replaced on each showNativeAd call; onAdLoaded displays only the ad held here.
     */
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeAdLayout;
    private InterstitialAd interstitialAd;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private LinearLayout adView;
    private FirebaseDatabase database;

    /**
     * Paging endpoint from the URL extra; it stays null without that extra, and the load callback
     * checks for the extra before getData uses it.
     */
    private String url;
    /**
     * Value of ITEM_TYPE, which decides in getParams whether the ID extra is sent as ID or as
     * keyword.
     */
    private String type;

    public static FullImageViewWithPager getInstance() {
        return instance;
    }

    /**
     * Builds the banner view for a loaded ad: it unregisters any views the ad was bound to and
     * inflates the banner layout into the container. It then adds the AdChoices view, fills in the
     * texts and registers the title and call-to-action button as the clickable views.
     */
    private void displayAd(NativeBannerAd ad) {
        // Unregister last ad
        ad.unregisterView();
        // Add the Ad view into the ad container.
        nativeAdLayout = findViewById(R.id.native_banner_ad_container);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(R.layout.native_banner_ad_layout, nativeAdLayout, false);

        nativeAdLayout.addView(adView);


        // Add the AdChoices icon
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this, ad, nativeAdLayout);
        adOptionsView.setIconColor(Color.WHITE);
        // The choices container is emptied first so it holds only this ad's options view.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView =adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        ad.registerViewForInteraction(adView, nativeAdIconView, clickableViews);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_viewpager);
        instance = this;
        pager = (ViewPager) findViewById(R.id.viewpager);
        database = FirebaseDatabase.getInstance();

        // In direct mode p indexes a picture; otherwise it indexes a row of up to two pictures.
        int p = getIntent().getIntExtra(POSITION, 0);

        if (getIntent().hasExtra(URL)) {
            url = getIntent().getStringExtra(URL);
        }
        if (getIntent().hasExtra(ITEM_TYPE)) {
            type = getIntent().getStringExtra(ITEM_TYPE);
        }

        // Direct mode takes AppController's flat picture list as it is, with p as the position.
        if(getIntent().hasExtra(ISDIRECT) && getIntent().getBooleanExtra(ISDIRECT,false)){
            recents.clear();
            recents.addAll(AppController.getInstance().getImages());
            position = p;
        } else {
            // isFirst tells which picture of the tapped row was chosen; it defaults to the first.
            boolean isFirst = true;
            if (getIntent().hasExtra(ISFIRST)) {
                isFirst = getIntent().getBooleanExtra(ISFIRST, true);
            }
            data = AppController.getInstance().getImagesHandler();
            recents.clear();
            // Rows are flattened into single pictures while the tapped row's index is mapped to a
            // picture index. Example: rows (A,B), (C,D), (E) with p = 1: after C is added the size
            // is 3, so position is 2 for C, or 3 for D when isFirst is false.
            for (int i = 0; i < data.size(); i++) {
                recents.add((Picture) data.get(i).firstImage());
                if (p == i) {
                    if (isFirst)
                        position = recents.size() - 1;
                    else {
                        position = recents.size();
                    }
                }
                // Only DOUBLE rows can add a second picture, and a null second is skipped;
                // FragmentWeekly marks every row DOUBLE, so this null check is what drops a
                // missing second picture.
                if (data.get(i).getCatType() == CategoryViewHandler.TYPE.DOUBLE) {
                    if (data.get(i).secondImage() != null)
                        recents.add((Picture) data.get(i).secondImage());
                }
            }
        }

        // Pages are 20 pictures long. Example: 40 pictures already held gives 40/20+1 = 3, so the
        // next fetch is page 3; 45 held gives 3 too, but its short last page ended the list.
        pageStart = recents.size() / 20 + 1;

        // The adapter starts empty and receives recents just below.
        pagerAdapter = new ImageViewerPagerAdapter(getSupportFragmentManager(), new ArrayList<>()) {
            public void load(){
                // Paging only works when a URL extra was passed. The size check asks only while
                // every page held is full, so it stops once a page comes back short.
                if (getIntent().hasExtra(URL) && (pageStart - 1) * 20 == (recents.size())) {
                    getData(pageStart);
                }
            }
        };
        // The whole starting list is handed over once here; getData later hands over only each new
        // page's pictures.
        pagerAdapter.addData(recents);
        pager.setAdapter(pagerAdapter);
        // The starting page is set after the adapter is attached, so the index exists.
        pager.setCurrentItem(position);
        pagerAdapter.notifyDataSetChanged();

        ParallaxPageTransformer pageTransformer = new ParallaxPageTransformer()
                .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.image, 2.0f, 2.0f))
                .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.flController, -.65f, -101.1986f));

        // The true argument draws pages in reverse order while the transformer runs.
        pager.setPageTransformer(true, pageTransformer);

        // The banner is loaded only when ads are not removed and AppController enables the bottom
        // native ad; otherwise its container is hidden.
        if (!AppController.isRemovedAd && AppController.getInstance().isShowBottomNativeAd) {
            showNativeAd();
        } else {
            findViewById(R.id.native_banner_ad_container).setVisibility(View.GONE);
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A fresh banner is loaded on pages 0, 3, 6 and so on; swiping from page 2 to page
                // 3, for example, requests a new one.
                if (position % 3 == 0) {
                    if (!AppController.isRemovedAd && AppController.getInstance().isShowBottomNativeAd) {
                        showNativeAd();
                    } else {
                        findViewById(R.id.native_banner_ad_container).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        // Closing the AdMob interstitial loads the next one, so one can be ready for the next
        // showInterstitalAd call.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
        // The Facebook interstitial is loaded once per activity; its dismissed callback is empty,
        // so nothing reloads it after it is shown.
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {

        // Any exception while creating or loading it is printed and swallowed so the activity
        // still opens; showInterstitalAd also wraps its use in a catch.
        try {
            interstitialAd = new InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial displayed callback
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            };
            interstitialAd.setAdListener(interstitialAdListener);
            interstitialAd.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestNewInterstitial() {
        // Each request is built fresh and names a test device.
        mInterstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build());
    }

    private void showNativeAd() {
        // A new banner object replaces the field on each call, which the check in onAdLoaded
        // relies on.
        nativeBannerAd = new NativeBannerAd(getInstance(), "YOUR_FB_NATIVE_BANNER_PLACEMENT_ID");
        NativeAdListener listener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Native ad failed to load
                nativeAdLayout = findViewById(R.id.native_banner_ad_container);
                nativeAdLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if(nativeBannerAd == null || nativeBannerAd != ad){
                    return;
                }
                displayAd(nativeBannerAd);
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Ads")
                        .setAction("FBAds")
                        .setLabel("Native Full Image").build());

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Ads")
                        .setAction("FBAds")
                        .setLabel("Native Full Image Click").build());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };
        nativeBannerAd.setAdListener(listener);
        nativeBannerAd.loadAd();
    }

    /**
     * Nothing is shown until the inherited in-app state is loaded and the remove-ads product is
     * not purchased. AdMob is tried first when its flag is on and an ad is loaded, then Facebook
     * under the same rules. If neither applies nothing is shown, and any exception is printed.
     */
    public void showInterstitalAd() {
        if (isInAppStateLoaded) {
            final boolean isPremium = bp.isPurchased(Constants.SKU_REMOVE_ADS);
            if (!isPremium) {
                try {
                    if (AppController.getInstance().isDownloadAd && mInterstitialAd.isLoaded()) {
                        AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Ads")
                                .setAction("Admob")
                                .setLabel("Download").build());
                        mInterstitialAd.show();
                    } else if (AppController.getInstance().isDownloadAdFB && interstitialAd.isAdLoaded()) {
                        AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Ads")
                                .setAction("FbAds")
                                .setLabel("Download").build());
                        interstitialAd.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void getData(final int pageNo) {
        // A non-cancelable progress dialog covers the screen until either listener dismisses it.
        final ProgressDialog progressHUD = ProgressDialog.show(this, "", "Loading next items...", true, false);
        String tag_string_req = "string_req";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    ArrayList<Picture> addedData = new ArrayList<>();
                    Pictures main = mapper.readValue(response, Pictures.class);
                    // New pictures go into recents and, as a separate list, into the adapter.
                    // Example: with 40 held and pageStart 3, a full page makes 60 and pageStart 4,
                    // so the next check, 60 == 60, fetches again; a page of 7 makes 67, which no
                    // longer matches 80 and ends paging.
                    recents.addAll(main.getPictures());
                    addedData.addAll(main.getPictures());
                    pagerAdapter.addData(addedData);
                    // Only reached after a successful parse, so a failed page is requested again
                    // with the same number.
                    pageStart++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // Dismissal is checked with isShowing and wrapped in a catch, so a failure
                    // there is only printed.
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // hide the progress dialog
                try {
                    // The error path only closes the dialog; recents and pageStart are unchanged,
                    // so the next load call asks for the same page.
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The same Hashkey header FragmentWeekly sends, computed from MainViewActivity's
                // instance.
                headers.put("Hashkey", Utils.getKeyHash(MainViewActivity.getInstance()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("PageNo", String.valueOf(pageNo));
                // PageNo is always sent; an ITEM_TYPE of tag or category adds the ID extra as ID,
                // keyword adds it as keyword, and any other type sends PageNo alone.
                if (type.equalsIgnoreCase("tag"))
                    params.put("ID", getIntent().getStringExtra(TAG_CATEGORY_ID));
                else if (type.equalsIgnoreCase("keyword"))
                    params.put("keyword", getIntent().getStringExtra(TAG_CATEGORY_ID));
                else if (type.equalsIgnoreCase("category")) {
                    params.put("ID", getIntent().getStringExtra(TAG_CATEGORY_ID));
                }

                return params;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Replace missing headers with an empty map before parsing
                Map<String, String> headers = response.headers;
                // StringRequest's parsing reads the charset from the response headers, so a null
                // map is swapped for an empty one, which falls back to Volley's default charset.
                if (headers == null)
                    headers = Collections.emptyMap();
                // The copy keeps the status code, body, not-modified flag and network time,
                // changing only the headers.
                NetworkResponse myResp = new NetworkResponse(response.statusCode,
                        response.data, headers,
                        response.notModified, response.networkTimeMs);

                return super.parseNetworkResponse(myResp);
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        // Caching is turned off just above, so every page is fetched from the network.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
