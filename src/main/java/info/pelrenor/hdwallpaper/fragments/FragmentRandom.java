/*
 * Loads a paged list of random pictures from the server and lays them out two per row in a
 * ListView. Each page is merged into one Pictures object. getData posts the page number and
 * appends the parsed reply to randomMain. setAdapterData then rebuilds the rows, passes them to
 * the adapter and stores a copy in AppController. The adapter made in onActivityCreated calls back
 * through load for further pages. Becoming visible or resuming either starts the first request or
 * redraws what is already held.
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
import info.pelrenor.hdwallpaper.adapters.AllRandomImageAdapter;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Pictures;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FragmentRandom extends Fragment {
    private static final String TAG = "RandomFragmentLog";
    /**
     * Static handle to the latest object; onCreate replaces it, so it points at the instance the
     * framework really uses.
     */
    private static FragmentRandom instance;

    private ListView listView;

    private AllRandomImageAdapter adapter;

    private FrameLayout mWaveSwipeRefreshLayout;

    private LinearLayout llProgress;
    /**
     * Page number for the next request; starts at 1 and moves on only after a reply is parsed, so
     * a failure leaves it pointing at the same page.
     */
    private int pageStart = 1;
    // Set while a page request is in flight, so showing the tab again sends no second one.
    private boolean isLoading;
    /**
     * Stays null until a first reply arrives, after which each new page's pictures are appended to
     * it.
     */
    private Pictures randomMain = null;

    public FragmentRandom() {
    }

    public static FragmentRandom getInstance() {
        if (instance == null) {
            // Created with the plain constructor when none exists yet.
            instance = new FragmentRandom();
        }
        return instance;
    }

    /**
     * Reused row list: the adapter and getRandomItems see the same object, which setAdapterData
     * empties and refills.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<CategoryViewHandler>();

    private void setAdapterData() {
        data.clear();

        // The loop index moves twice per pass, once in the body and once in the header. For three
        // pictures, i=0 yields row 0+1, and i=2 takes 2 and fails on get(3). That exception is
        // caught, leaving two rows.
        for (int i = 0; i < randomMain.getPictures().size(); i++) {
            CategoryViewHandler handler = new CategoryViewHandler();

            handler.Add(randomMain.getPictures().get(i));
            handler.setCatType(CategoryViewHandler.TYPE.SINGLE);

            try {
                // Throws on the last pass when the picture count is odd; the failure is only
                // printed.
                handler.Add(randomMain.getPictures().get(++i));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Executed whether or not the second picture was added, so a one-picture last row is
            // still marked DOUBLE.
            handler.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(handler);
        }

        // Unlike the recent and monthly lists, this adapter receives only the rows, with no
        // endpoint or page.
        adapter.setData(data);

        // The clone is a shallow copy, so clearing data later leaves AppController's list intact
        // while both refer to the same row objects.
        AppController.getInstance().setImagesHandler((ArrayList<CategoryViewHandler>) data.clone());
    }

    public void getData(final int pageNo) {
        // Making progress visible also stops the adapter's load callback, which requires
        // llProgress to be GONE.
        showProgress();
        isLoading = true;
        String url = Constants.MAIN_PATH + "random/get_random";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {

                    ObjectMapper mapper = new ObjectMapper();
                    // Fields in the JSON that Pictures lacks are skipped rather than raising an
                    // error.
                    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    // The first page is kept whole; each later page contributes only its picture
                    // list.
                    if (randomMain == null)
                        randomMain = mapper.readValue(response, Pictures.class);
                    else {
                        Pictures temp = mapper.readValue(response, Pictures.class);
                        randomMain.getPictures().addAll(temp.getPictures());
                    }

                    setAdapterData();
                    // Skipped when parsing throws, leaving the page number for the next attempt
                    // unchanged.
                    pageStart++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Done after the try, so loading is cleared even for an unreadable reply, and the
                // Completed event is still sent.
                isLoading = false;
                hideProgress();

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ListLoad")
                        .setAction("Random")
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

                // Chooses between a server message and a connection message, based on the device's
                // connectivity check.
                String errorMsg = Utils.isInternetAvaliable(MainViewActivity.getInstance()) ? "The server encountered a temporary error. Please retry after sometime." : "Check your connection and try again.";

                // Stays until dismissed; Retry requests pageStart again, which is still the failed
                // page.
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
                        .setAction("Random")
                        .setLabel("Error")
                        .build());

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ERROR")
                        .setAction("Random")
                        .setLabel(error.getMessage())
                        .build());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Each request sends the key hash from Utils under a Hashkey header.
                headers.put("Hashkey", Utils.getKeyHash(MainViewActivity.getInstance()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Uses the captured pageNo argument, not the field, as the form value.
                params.put("PageNo", String.valueOf(pageNo));
                return params;
            }
        };

        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Hands out the live row list, which changes whenever setAdapterData runs.
     */
    public ArrayList<CategoryViewHandler> getRandomItems() {
        return data;
    }

    public Pictures getRandoms() {
        return randomMain;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_random, null);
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

        // On creation, progress shows only when nothing has been loaded yet.
        if (randomMain == null)
            showProgress();

        adapter = new AllRandomImageAdapter(getActivity()) {
            @Override
            public void load() {
                // Asks for more only while each requested page appears full, taking 20 per page,
                // and only when progress is hidden. With pageStart 4, it needs 60 or more
                // pictures; 58 means the third page was short, so nothing more is asked. It needs
                // randomMain to be non-null.
                if ((pageStart - 1) * 20 <= randomMain.getPictures().size() && llProgress != null && llProgress.getVisibility() == View.GONE) {
                    getData(pageStart);
                }
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes this object the static instance, even when the framework builds a new one.
        instance = this;
    }

    @Override
    public void onResume() {
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();

        // Redraws rows from stored pictures without a network call.
        if (randomMain != null)
            setAdapterData();

    }

    void showProgress() {
        // llProgress is unset until onViewCreated, so both helpers guard against null.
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
            // The first visible showing with no data fetches unless a request is pending;
            // afterwards only the rows are redrawn.
            if (randomMain == null) {
                if (!isLoading)
                    getData(pageStart);
            } else {
                setAdapterData();
            }
        }
    }
}
