/*
 * Shows a paged list of pictures fetched from the server's all-download endpoint, two pictures per
 * list row. getData posts a page number, and its response listener parses the JSON into Pictures,
 * appends it to what was already loaded, rebuilds the rows with setAdapterData and advances
 * pageStart. The adapter's load callback requests the next page, while tab visibility and resume
 * re-show the rows from memory. The progress view's visibility and isLoading both mark a request
 * in flight, and a static instance gives other code access to the loaded pictures and rows.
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

import com.android.volley.AuthFailureError;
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
import info.pelrenor.hdwallpaper.adapters.AllRecentImageAdapter;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Pictures;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentAllTime extends Fragment {

    private static final String TAG = "recentFragmentLog";
    private AllRecentImageAdapter adapter;
    /**
     * Row list shared with callers of getRecentItems; setAdapterData clears and refills this same
     * object, so a held reference sees each rebuild.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<>();
    /**
     * Points at the most recently created fragment, because onCreate overwrites it; getInstance
     * only creates one when none exists yet.
     */
    private static FragmentAllTime instance;
    /**
     * Next page number to request; it starts at 1 and advances only after a response parses, so a
     * failed or unreadable page is requested again with the same number.
     */
    private int pageStart = 1;
    // Set while a page request is in flight, so showing the tab again sends no second one.
    private boolean isLoading;

    public static FragmentAllTime getInstance() {
        if (instance == null) {
            // Built through Fragment.instantiate with the main activity as context, which calls
            // the no-argument constructor.
            instance = (FragmentAllTime) Fragment.instantiate(MainViewActivity.getInstance(), FragmentAllTime.class.getName());
        }
        return instance;
    }

    private ListView listView;
    private FrameLayout mWaveSwipeRefreshLayout;

    /**
     * Stays null until the first page parses; the callbacks use null to mean nothing is loaded,
     * and later pages are appended to its list.
     */
    private Pictures recentsMain = null;

    public Pictures getRecents() {
        return recentsMain;
    }

    public ArrayList<CategoryViewHandler> getRecentItems() {
        return data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the fragment manager attaches the view to its container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_recent, null);
        return rootView;
    }

    private void setAdapterData() {
        // The rows are rebuilt from all loaded pictures, so repeated calls do not duplicate rows.
        data.clear();
        // Pictures are grouped in pairs, one pair per row.
        for (int i = 0; i < recentsMain.getPictures().size(); i++) {
            CategoryViewHandler item = new CategoryViewHandler();
            item.Add(recentsMain.getPictures().get(i));
            item.setCatType(CategoryViewHandler.TYPE.SINGLE);
            // With an odd count the last get throws IndexOutOfBoundsException, which is caught, so
            // that row keeps one picture; five pictures give rows (0,1), (2,3) and (4).
            try {
                item.Add(recentsMain.getPictures().get(++i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            item.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(item);
        }
        // The adapter receives the endpoint and the next page number along with the rows.
        adapter.setData(data, Constants.MAIN_PATH + "picture_detail/get_all_download", pageStart);
        // A shallow copy goes to the app controller, so the next data.clear() here does not empty
        // the list it holds.
        AppController.getInstance().setImagesHandler((ArrayList<CategoryViewHandler>) data.clone());
    }

    void hideProgress() {
        if (llProgress != null) {
            llProgress.setVisibility(View.GONE);
        }
    }

    void showProgress() {
        if (llProgress != null) {
            llProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests one page and leaves progress shown and isLoading set until either listener runs;
     * the result arrives later through the listeners, not as a return value.
     */
    public void getData(int pageNo) {
        showProgress();
        isLoading = true;
        String url = Constants.MAIN_PATH + "picture_detail/get_all_download";
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Fields in the JSON that Pictures does not declare are ignored instead of
                    // failing the parse.
                    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    // Reading the response
                    if (recentsMain == null) {
                        recentsMain = objectMapper.readValue(response, Pictures.class);
                    } else {
                        Pictures tempData = objectMapper.readValue(response, Pictures.class);
                        recentsMain.getPictures().addAll(tempData.getPictures());
                    }
                    setAdapterData();
                    // Advanced only after a successful parse and rebuild; a parse failure lands in
                    // the catch and leaves the page number unchanged.
                    pageStart++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached whether or not parsing succeeded, so the progress gate reopens and the
                // completed event is sent in both cases.
                isLoading = false;
                hideProgress();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("AllTime").setLabel("Completed").build());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                isLoading = false;
                hideProgress();
                String errorMessage = "Check your connection and try again.";
                // The message blames the server when the device reports a connection, and the
                // connection otherwise.
                if (Utils.isInternetAvaliable(MainViewActivity.getInstance())) {
                    errorMessage = "The server encountered a temporary error. Please retry after sometime.";
                }

                // The indefinite Snackbar stays until dismissed; Retry calls getData with
                // pageStart, which a failure never advanced, so the same page is asked for again.
                Snackbar.make(mWaveSwipeRefreshLayout, errorMessage,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getData(pageStart);
                            }
                        })
                        .setActionTextColor(Color.RED).show();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("AllTime").setLabel("Error").build());
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("AllTime").setLabel(error.getMessage()).build());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The hash header is computed again for every request from the main activity.
                String hashKey = Utils.getKeyHash(MainViewActivity.getInstance());
                headers.put("Hashkey", hashKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // pageNo is the argument given to getData; Volley form-encodes these params as the
                // POST body.
                params.put("PageNo", String.valueOf(pageNo));
                return params;
            }
        };
        // Turns off Volley's response cache so each page is fetched from the server.
        req.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(req, "string_req");
    }

    private LinearLayout llProgress;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        mWaveSwipeRefreshLayout =
                (FrameLayout) view.findViewById(R.id.main_swipe);
        // Its visibility is both the spinner and the gate that load checks before requesting
        // another page.
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the spinner before any data exists, which also keeps load from requesting pages
        // until the first response hides it.
        if (recentsMain == null) {
            showProgress();
        }
        adapter = new AllRecentImageAdapter(getActivity(), AllRecentImageAdapter.TYPE.ALLTIME) {
            @Override
            public void load() {
                // Asks for more only when every page so far was full at 20 pictures; after two
                // pages pageStart is 3, so 40 or more pictures continue paging while 35 stop it.
                if ((pageStart - 1) * 20 <= recentsMain.getPictures().size()) {
                    // A visible spinner means a request is already in flight, so no second one is
                    // sent; a missing view also blocks loading.
                    if (llProgress != null && llProgress.getVisibility() == View.GONE) {
                        getData(pageStart);
                    }
                }
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Only the first page is requested here, and only when none is in flight; with data
            // loaded the rows are rebuilt from memory.
            if (recentsMain == null) {
                if (!isLoading) {
                    getData(pageStart);
                }
            } else {
                setAdapterData();
            }
        }
    }

    /**
     * Refreshes the list from the loaded pictures when the fragment resumes.
     */
    @Override
    public void onResume() {
        // The screen name is set before the screen-view hit is built, so the hit carries it.
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + this.getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
        // Rebuilds rows on resume so the adapter and the app controller copy match the loaded
        // pictures.
        if (recentsMain != null) {
            setAdapterData();
        }
    }
}
