/*
 * Searches pictures by keyword and shows the results in a paged list, two pictures per row. A
 * search starts either from an autocomplete suggestion or from the keyboard's search action.
 * Either way it resets pageStart to 1, clears the stored images, and calls getData. getData POSTs
 * the keyword and page number, then appends the parsed pictures to images. setAdapterData then
 * rebuilds the row list and hands it to the adapter and to AppController. The adapter's load
 * callback asks for the next page when the last one came back full. The visibility of the progress
 * view serves both as the loading indicator and as the guard against overlapping page loads.
 */
package info.pelrenor.hdwallpaper.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.snackbar.Snackbar;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.adapters.AllSearchImageAdapter;
import info.pelrenor.hdwallpaper.adapters.SearchAutoCompleteAdapter;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.models.v2.Pictures;
import info.pelrenor.hdwallpaper.models.v2.Tag;
import info.pelrenor.hdwallpaper.ui.DelayAutoCompleteTextView;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity {
    public static final String TAG_ID = "tag_id";
    public static final String TAG_NAME = "tag_name";

    private static final String TAG = "SearchActivityLog";
    /**
     * Suggestions start after a single typed character.
     */
    private static final int THRESHOLD = 1;

    /**
     * Holds the most recently created SearchActivity, set in onCreate; it is null until an
     * instance has been created.
     */
    private static SearchActivity instance;
    /**
     * Row handlers built from images, each holding up to two pictures; rebuilt from scratch on
     * every response.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<>();

    /**
     * One-based page number of the last page requested; reset to 1 when a new search starts.
     */
    private int pageStart = 1;

    private AllSearchImageAdapter adapter;
    private FrameLayout adWrapper;
    private AdView mAdView;
    private DelayAutoCompleteTextView etSearch;
    private FrameLayout flSearchView;
    private Pictures images;
    private String keyword;
    /**
     * The most recent search request, kept so that starting another one can cancel it.
     */
    private StringRequest searchRequest;
    private LinearLayout llProgress;
    private ListView listView;
    private Toolbar mToolbar;
    private SearchAutoCompleteAdapter autoCompleteAdapter;
    private TextView tvEmpty;
    private TextView tvTitle;

    public static SearchActivity getInstance() {
        return instance;
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initToolbar() {
        initBackToolbar(mToolbar);
        mToolbar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

    }

    /**
     * Rebuilds every row from the whole accumulated picture list rather than appending new rows,
     * so the adapter always receives the complete set.
     */
    private void setAdapterData() {
        data.clear();
        if (images != null) {
            // pictures are grouped in pairs, one row per handler
            for (int i = 0; i < images.getPictures().size(); i++) {
                CategoryViewHandler obj = new CategoryViewHandler();
                obj.Add(images.getPictures().get(i));
                obj.setCatType(CategoryViewHandler.TYPE.SINGLE);
                try {

                    // With an odd count the final get(++i) throws and is caught, so the last
                    // handler holds one picture. For example, with 3 pictures, i reaches 3 inside
                    // get(3), then becomes 4 and the loop ends.
                    obj.Add(images.getPictures().get(++i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                obj.setCatType(CategoryViewHandler.TYPE.DOUBLE);
                data.add(obj);
            }

            // The adapter receives the search URL, current page and keyword along with the rows.
            adapter.setData(data, Constants.MAIN_PATH + "tag/search", pageStart, keyword);
            // ArrayList.clone gives AppController a separate list, so the data.clear() at the
            // start of the next rebuild does not empty it.
            AppController.getInstance().setImagesHandler((ArrayList<CategoryViewHandler>) data.clone());

        }else {
            // With no images (a new search before any reply arrives) the adapter gets an empty
            // list and AppController's handler is cleared.
            adapter.setData(new ArrayList<CategoryViewHandler>(), Constants.MAIN_PATH + "tag/search", pageStart, keyword);
            AppController.getInstance().setImagesHandler(null);

        }

    }

    private void setupViews() {
        listView.setAdapter(adapter);
    }

    private void showBannerAd() {
        if (!this.bp.isPurchased(Constants.SKU_REMOVE_ADS) && AppController.getInstance().isBannerAd) {
            AdRequest request = new AdRequest.Builder().addTestDevice("6911EE00223CBD6E9B121499E20BEF22").build();
            this.mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adWrapper.setVisibility(View.VISIBLE);
                }
            });
            this.mAdView.loadAd(request);
        }
    }

    /**
     * Shows the progress view, which also blocks load() from requesting another page until this
     * reply or error hides it again.
     */
    public void getData(final String tag, final int pageNo) {
        showProgress();
        String url = Constants.MAIN_PATH + "tag/search";
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            ObjectMapper om = new ObjectMapper();
                            om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                            Pictures obj = om.readValue(response, Pictures.class);
                            // A null images means the first page of a search, which is stored as
                            // is; later pages are appended to the existing list in order.
                            if (images == null) {
                                images = obj;
                            } else {
                                List<Picture> list = images.getPictures();
                                list.addAll(obj.getPictures());
                                images.setPictures(list);
                            }
                            // Parsing failures are caught and logged, leaving images and the rows
                            // as they were.
                            setAdapterData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when parsing failed, so paging is never left blocked by a
                        // visible progress view.
                        hideProgress();
                        AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Tag-items").setLabel("Completed").build());
                        // The empty view is restored only once a reply has arrived, so "no
                        // results" cannot show while a request is still pending.
                        listView.setEmptyView(tvEmpty);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                hideProgress();
                String message = "Check your connection and try again.";
                // Without a connection the user is told to check it; with one, the failure is
                // reported as a server error.
                if (Utils.isInternetAvaliable(SearchActivity.this)) {
                    message = "The server encountered a temporary error. Please retry after sometime.";
                }
                Snackbar.make(listView, message, Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry uses the current pageStart, which equals the failed page because
                        // pageStart is always set before getData is called.
                        getData(tag, pageStart);
                    }
                }).setActionTextColor(Color.RED).show();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Tag-items").setLabel("Error").build());
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("Search").setLabel(error.getMessage()).build());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Every search request carries the value from Utils.getKeyHash in a "Hashkey"
                // header.
                headers.put("Hashkey", Utils.getKeyHash(SearchActivity.this));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as POST form fields; page numbers start at 1.
                params.put("PageNo", String.valueOf(pageNo));
                params.put("keyword", tag);
                return params;
            }
        };
        // Detaches and hides the empty view while the request is pending.
        listView.setEmptyView(null);
        tvEmpty.setVisibility(View.GONE);
        // Requests are tagged "string_req" in the shared queue. The one still pending from an
        // earlier search is cancelled, so its reply never mixes into the new results.
        if (searchRequest != null) {
            searchRequest.cancel();
        }
        searchRequest = strReq;
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Returns the live accumulated result, not a copy; it is null before the first reply of a
     * search.
     */
    public Pictures getImages() {
        return images;
    }

    /**
     * Returns the same list that setAdapterData clears and refills.
     */
    public ArrayList<CategoryViewHandler> getTagItems() {
        return data;
    }

    public void getWidgetReferances() {
        mToolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.listView);
        tvEmpty = findViewById(R.id.tvEmpty);
        llProgress = findViewById(R.id.llProgress);
        tvTitle = findViewById(R.id.tvTitle);
        etSearch = findViewById(R.id.etSearch);
        flSearchView = findViewById(R.id.flSearchView);
    }

    /**
     * The GONE state set here is what load() checks before requesting another page.
     */
    void hideProgress() {
        if (this.llProgress != null) {
            this.llProgress.setVisibility(View.GONE);
        }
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        // Set before any view is created, so getInstance returns this activity during the rest of
        // setup.
        instance = this;
        getWidgetReferances();
        mAdView = findViewById(R.id.adView);
        adWrapper = findViewById(R.id.adWrapper);

        // load() is the adapter's request for more rows; it reads pageStart, images and keyword
        // from this activity.
        adapter = new AllSearchImageAdapter(this) {
            @Override
            public void load() {
                // load the next page only when the current one was full and nothing is loading
                if (pageStart * 20 <= images.getPictures().size()) {
                    if (llProgress != null && llProgress.getVisibility() == View.GONE) {
                        // With pageStart 2 and 40 pictures loaded, 2 * 20 <= 40 holds and page 3
                        // is requested; with 35 pictures the last page was short, so nothing more
                        // is fetched.
                        pageStart++;
                        getData(keyword, pageStart);
                    }
                }
            }
        };
        initToolbar();

        setupViews();
        tvTitle.setText("Search");
        // Starts hidden so that the gate in load() is open for the first search.
        hideProgress();
        flSearchView.setVisibility(View.VISIBLE);

        etSearch.setThreshold(THRESHOLD);
        autoCompleteAdapter = new SearchAutoCompleteAdapter(this);
        etSearch.setAdapter(new SearchAutoCompleteAdapter(SearchActivity.this));
        etSearch.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
        etSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // Any failure while handling the chosen suggestion is logged and sent to
                    // Crashlytics instead of crashing.
                    Tag tag = (Tag) adapterView.getItemAtPosition(position);
                    hideKeyboard(etSearch);
                    etSearch.setText(tag.getTag()); // set text on auto complete text

                    // Moves the cursor to the end of the inserted tag text.
                    int pos = etSearch.length();
                    Selection.setSelection(etSearch.getText(), pos);
                    AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("search").setAction("Tag").setLabel(tag.getTag()).build());

                    // Resets paging and empties the list before the new request, so old results
                    // never mix with the new ones.
                    pageStart = 1;
                    images = null;
                    setAdapterData();

                    // The trimmed keyword is kept so that later pages from load() search for the
                    // same term.
                    keyword = tag.getTag().trim();
                    getData(keyword, pageStart);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Other editor actions return false, leaving them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                hideKeyboard(etSearch);
                autoCompleteAdapter.stopLoading();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("search").setAction("keyword").setLabel(etSearch.getText().toString().trim()).build());
                pageStart = 1;
                images = null;
                setAdapterData();

                keyword = etSearch.getText().toString().trim();
                getData(keyword, pageStart);
                // Closes any suggestion list still open once the search has started.
                etSearch.dismissDropDown();
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mAdView != null) {
            this.mAdView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here, and it closes the screen; every other item goes to
        // the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.mAdView != null) {
            this.mAdView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is reported as "Image~SearchActivity".
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        if (this.mAdView != null) {
            this.mAdView.resume();
        }
    }

    void showProgress() {
        if (this.llProgress != null) {
            this.llProgress.setVisibility(View.VISIBLE);
        }
    }
}
