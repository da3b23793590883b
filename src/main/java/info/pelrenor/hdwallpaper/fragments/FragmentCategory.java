/*
 * Shows a paged list of categories fetched from the server, two categories per list row. getData
 * posts a page number with a hash header; its response listener parses the JSON into Categories,
 * appends it to earlier pages, rebuilds the rows with setAdapterData and advances pageStart. The
 * adapter's load callback asks for the next page, gated by the progress view being hidden, while
 * becoming visible or resuming either starts the first request or re-shows loaded data. A static
 * instance lets other code reach the loaded categories through getCategories.
 */
package info.pelrenor.hdwallpaper.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.snackbar.Snackbar;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.MainViewActivity;
import info.pelrenor.hdwallpaper.adapters.AllCateogriesAdapter;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Categories;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentCategory extends Fragment {

    private static final String TAG = "FragmentCategorylog";

    /**
     * Overwritten in onCreate, so it refers to the most recently created fragment; getInstance
     * builds one with the plain constructor only when none exists.
     */
    private static FragmentCategory instance;

    public static FragmentCategory getInstance() {
        if (instance == null) {
            instance = new FragmentCategory();
        }
        return instance;
    }

    private ListView listView;
    private FrameLayout mWaveSwipeRefreshLayout;
    private AllCateogriesAdapter adapter;
    /**
     * Null until the first page parses; that null is how the lifecycle callbacks tell that nothing
     * has been loaded.
     */
    private Categories categories = null;
    /**
     * Next page to request, starting at 1; it moves on only after a page parses, so retries reuse
     * the same number.
     */
    private int pageStart = 1;
    // Set while a page request is in flight, so showing the tab again sends no second one.
    private boolean isLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager adds it to the container.
        View rootView = inflater.inflate(R.layout.fragment_category, null);
        return rootView;
    }

    private void setAdapterData() {
        // A fresh list on every call, so the adapter gets a new object and nothing shared is
        // cleared.
        ArrayList<CategoryViewHandler> data = new ArrayList<>();
        // Categories are grouped in pairs, one pair per row.
        for (int i = 0; i < categories.getCategories().size(); i++) {
            CategoryViewHandler item = new CategoryViewHandler();
            item.Add(categories.getCategories().get(i));
            item.setCatType(CategoryViewHandler.TYPE.SINGLE);
            // For an odd count the final get throws and is caught, leaving one category in the
            // last row; three categories give rows (0,1) and (2).
            try {
                item.Add(categories.getCategories().get(++i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            item.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(item);
        }
        adapter.setData(data);
    }

    /**
     * Sends one page request whose result arrives later through the listeners; progress stays
     * visible and isLoading stays set until one of them runs.
     */
    public void getData(int pageNo) {
        showProgress();
        isLoading = true;
        String url = Constants.MAIN_PATH + "category/get_all_categories";
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Unknown JSON fields are skipped rather than failing the parse.
                    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    // Reading the response
                    if (categories == null) {
                        categories = objectMapper.readValue(response, Categories.class);
                    } else {
                        Categories tempData = objectMapper.readValue(response, Categories.class);
                        categories.getCategories().addAll(tempData.getCategories());
                    }
                    setAdapterData();
                    // Skipped when parsing throws, so the failed page is the one asked for next.
                    pageStart++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs after the catch too, so a bad response still reopens the progress gate and
                // logs a completed event.
                isLoading = false;
                hideProgress();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Categories").setLabel("Completed").build());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                isLoading = false;
                hideProgress();
                String errorMessage = "Check your connection and try again.";
                // A connection being present means the failure is blamed on the server; otherwise
                // the user is told to check the connection.
                if (Utils.isInternetAvaliable(MainViewActivity.getInstance())) {
                    errorMessage = "The server encountered a temporary error. Please retry after sometime.";
                }

                // The Snackbar stays until dismissed; Retry re-requests pageStart, which the
                // failure left unchanged.
                Snackbar.make(mWaveSwipeRefreshLayout, errorMessage,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getData(pageStart);
                            }
                        })
                        .setActionTextColor(Color.RED).show();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Categories").setLabel("Error").build());
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("Categories").setLabel(error.getMessage()).build());
            }
        }){

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    // The hash is computed afresh for each request.
                    String hashKey = Utils.getKeyHash(MainViewActivity.getInstance());
                    headers.put("Hashkey", hashKey);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The only body parameter is the page number passed to getData, which Volley
                    // form-encodes for the POST.
                    params.put("PageNo", String.valueOf(pageNo));
                    return params;
                }
            };
        AppController.getInstance().addToRequestQueue(req, "string_req");
    }

    private LinearLayout llProgress;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        mWaveSwipeRefreshLayout =
                (FrameLayout) view.findViewById(R.id.main_swipe);
        // Besides showing progress, this view's visibility is the gate load checks before paging.
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner is shown before data exists, which also blocks load until the first response
        // hides it.
        if (categories == null) {
            showProgress();
        }
        adapter = new AllCateogriesAdapter(getActivity()) {
            @Override
            public void load() {
                // Pages continue only while each loaded page held 20 categories: after one page
                // pageStart is 2, so 20 categories allow page 2 and 19 do not.
                if ((pageStart - 1) * 20 <= categories.getCategories().size()) {
                    // A visible spinner means a request is already running; a null view blocks
                    // paging too.
                    if (llProgress != null && llProgress.getVisibility() == View.GONE) {
                        getData(pageStart);
                    }
                }
            }
        };
        listView.setAdapter(adapter);
    }

    void showProgress() {
        if (llProgress != null) {
            llProgress.setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (llProgress != null) {
            llProgress.setVisibility(View.GONE);
        }
    }

    public Categories getCategories() {
        return categories;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Loads the first page when shown, or refreshes the list from loaded data.
     *
     * @param isVisibleToUser whether the fragment is visible to the user
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if(categories == null) {
                if (!isLoading) {
                    getData(pageStart);
                }
            }else{
                setAdapterData();
            }
        }
    }

    @Override
    public void onResume() {
        // The screen name is set before the screen-view hit is built and sent, so the hit carries
        // it.
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + this.getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
        // Rebuilds the rows on resume from the categories already in memory.
        if (categories != null) {
            setAdapterData();
        }
    }
}
