/*
 * Fetches the monthly download list from the server page by page and shows it two pictures per row
 * in a ListView. Every page's pictures are kept in one accumulated Pictures object. getData posts
 * a page number, merges the parsed reply into recentsMain and calls setAdapterData, which rebuilds
 * the rows, hands them to the adapter and gives a copy to AppController. The adapter's load
 * callback, created in onActivityCreated, asks for the next page. setUserVisibleHint and onResume
 * either start the first request or redraw rows already held.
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

import androidx.annotation.Nullable;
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

public class FragmentMonthly extends Fragment {
    private static final String TAG = "recentFragmentLog";

    /**
     * Holds the latest instance; onCreate overwrites it, so it follows whichever object the
     * framework actually created.
     */
    private static FragmentMonthly instance;

    private ListView listView;

    private AllRecentImageAdapter adapter;

    private FrameLayout mWaveSwipeRefreshLayout;

    private LinearLayout llProgress;
    /**
     * Next page to request; starts at 1 and rises only after a reply has been parsed and merged,
     * so a failed request is retried with the same number.
     */
    private int pageStart = 1;
    // Set while a page request is in flight, so showing the tab again sends no second one.
    private boolean isLoading;

    /**
     * Null until the first page arrives; later pages are appended to its picture list rather than
     * replacing it.
     */
    private Pictures recentsMain = null;

    public FragmentMonthly() {
    }

    public static FragmentMonthly getInstance() {
        if (instance == null) {
            // Built through Fragment.instantiate with the main activity as context, and only when
            // no instance exists yet.
            instance = (FragmentMonthly) FragmentMonthly.instantiate(MainViewActivity.getInstance(),
                    FragmentMonthly.class.getName());
        }
        return instance;
    }

    /**
     * Row list shared with the adapter and with getRecentItems; setAdapterData clears and refills
     * it in place.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<CategoryViewHandler>();

    private void setAdapterData() {
        data.clear();

        // Each pass consumes two pictures because the body advances i again. With five pictures,
        // i=0 pairs 0 and 1, and i=2 pairs 2 and 3. At i=4 it takes 4, then get(5) throws and is
        // caught, and the loop ends with three rows.
        for (int i = 0; i < recentsMain.getPictures().size(); i++) {
            CategoryViewHandler handler = new CategoryViewHandler();

            handler.Add(recentsMain.getPictures().get(i));
            handler.setCatType(CategoryViewHandler.TYPE.SINGLE);

            try {
                // With an odd count, the last row's second picture is missing here; the exception
                // is printed and the row keeps one picture.
                handler.Add(recentsMain.getPictures().get(++i));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the try on both paths, so every row added is typed DOUBLE, including one
            // left with a single picture.
            handler.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(handler);
        }

        // This adapter also receives the endpoint and the current page number.
        adapter.setData(data, Constants.MAIN_PATH + "picture_detail/get_month_download", pageStart);

        // ArrayList.clone is shallow, so the next data.clear() does not empty AppController's
        // list, though both share the same row objects.
        AppController.getInstance().setImagesHandler((ArrayList<CategoryViewHandler>) data.clone());
    }

    public void getData(final int pageNo) {
        // A visible progress bar also blocks the adapter's load callback, which fires only while
        // llProgress is GONE.
        showProgress();
        isLoading = true;
        String url = Constants.MAIN_PATH + "picture_detail/get_month_download";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {

                    ObjectMapper mapper = new ObjectMapper();
                    // Unknown JSON fields are ignored instead of failing the whole page.
                    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    // The first reply becomes the model. Later replies are parsed separately and
                    // only their pictures are appended, so the first reply's other fields stay.
                    if (recentsMain == null)
                        recentsMain = mapper.readValue(response, Pictures.class);
                    else {
                        Pictures temp = mapper.readValue(response, Pictures.class);
                        recentsMain.getPictures().addAll(temp.getPictures());
                    }

                    setAdapterData();
                    // Reached only after a successful merge; if parsing throws, the same page is
                    // requested next time.
                    pageStart++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Outside the try, so a bad reply still clears the loading state and hides
                // progress, and the Completed event is sent either way.
                isLoading = false;
                hideProgress();

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ListLoad")
                        .setAction("Monthly")
                        .setLabel("Completed")
                        .build());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                VolleyLog.d(TAG, "Error: " + error.getMessage());
                isLoading = false;
                hideProgress();

                // The message depends on whether the device reports any connection.
                String errorMsg = Utils.isInternetAvaliable(MainViewActivity.getInstance()) ? "The server encountered a temporary error. Please retry after sometime." : "Check your connection and try again.";

                // The indefinite snackbar is anchored on the layout bound in onViewCreated. Retry
                // passes the unchanged pageStart, so it asks again for the page that failed.
                Snackbar.make(mWaveSwipeRefreshLayout, errorMsg, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getData(pageStart);
                            }
                        })
                        .setActionTextColor(Color.RED)
                        .show();

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ListLoad")
                        .setAction("Monthly")
                        .setLabel("Error")
                        .build());

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ERROR")
                        .setAction("Monthly")
                        .setLabel(error.getMessage())
                        .build());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request carries the key hash from Utils in a Hashkey header.
                headers.put("Hashkey", Utils.getKeyHash(MainViewActivity.getInstance()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // pageNo is captured when getData is called, so the body keeps that number even if
                // pageStart changes before Volley reads it.
                params.put("PageNo", String.valueOf(pageNo));
                return params;
            }
        };

        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Returns the live list, not a copy; its contents change on each setAdapterData.
     */
    public ArrayList<CategoryViewHandler> getRecentItems() {
        return data;
    }

    public Pictures getRecents() {
        return recentsMain;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        mWaveSwipeRefreshLayout = (FrameLayout) view.findViewById(R.id.main_swipe);
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Progress shows on creation only when no page has been loaded yet.
        if (recentsMain == null)
            showProgress();

        adapter = new AllRecentImageAdapter(getActivity(), AllRecentImageAdapter.TYPE.MONTHLY) {
            @Override
            public void load() {
                // Asks for another page only while the loaded count suggests more exist, at 20 per
                // page, and only when no progress is showing. After two pages pageStart is 3, so
                // at least 40 pictures are needed. If the second page brought 15, then 40 > 35 and
                // loading stops. It reads recentsMain, so it relies on the first page having
                // arrived.
                if ((pageStart - 1) * 20 <= recentsMain.getPictures().size() && llProgress != null && llProgress.getVisibility() == View.GONE) {
                    getData(pageStart);
                }
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this object as the shared instance, including when the framework recreates it.
        instance = this;
    }

    @Override
    public void onResume() {
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();

        // Rebuilds rows from data already held; nothing is fetched here.
        if (recentsMain != null)
            setAdapterData();

    }

    void showProgress() {
        // llProgress is null until onViewCreated binds it, so both helpers check before touching
        // it.
        if (llProgress != null)
            llProgress.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        if (llProgress != null)
            llProgress.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // With no data yet, a request is sent unless one is already in flight; once data
            // exists, rows are rebuilt instead.
            if (recentsMain == null) {
                if (!isLoading)
                    getData(pageStart);
            } else {
                setAdapterData();
            }
        }
    }
}
