/*
 * Requests the recent pictures list from the server in numbered pages, merges them into one
 * Pictures object and shows them two to a row in a ListView. getData posts the page number and
 * parses the reply into recentsMain, adding to it after the first page. setAdapterData rebuilds
 * the rows, gives them to the adapter with the endpoint and page, and stores a copy in
 * AppController. The adapter built in onActivityCreated calls load to fetch more.
 * setUserVisibleHint and onResume start the first fetch or redraw rows already held.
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

public class FragmentRecent extends Fragment {
    private static final String TAG = "recentFragmentLog";
    /**
     * Latest instance; onCreate sets it, so it tracks the object the framework created rather than
     * only one made by getInstance.
     */
    private static FragmentRecent instance;

    private ListView listView;

    private AllRecentImageAdapter adapter;

    private FrameLayout mWaveSwipeRefreshLayout;

    private LinearLayout llProgress;
    /**
     * Page to request next; begins at 1 and advances only once a reply has been merged, so errors
     * leave it on the same page.
     */
    private int pageStart = 1;
    // Set while a page request is in flight, so showing the tab again sends no second one.
    private boolean isLoading;
    /**
     * Null before the first reply; after that each new page's pictures are added to its list.
     */
    private Pictures recentsMain = null;

    public FragmentRecent() {
    }

    public static FragmentRecent getInstance() {
        if (instance == null) {
            // Created with the plain constructor when no instance exists yet.
            instance = new FragmentRecent();
        }
        return instance;
    }

    /**
     * Single row list, also seen by the adapter and getRecentItems; setAdapterData rebuilds it in
     * place.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<CategoryViewHandler>();

    private void setAdapterData() {
        data.clear();

        // Two pictures per pass, since the body increments i before the header does. For four
        // pictures, i=0 gives 0 and 1, and i=2 gives 2 and 3, so there are two rows. For five, a
        // third row gets picture 4 alone after get(5) fails.
        for (int i = 0; i < recentsMain.getPictures().size(); i++) {
            CategoryViewHandler handler = new CategoryViewHandler();

            handler.Add(recentsMain.getPictures().get(i));
            handler.setCatType(CategoryViewHandler.TYPE.SINGLE);

            try {
                // An odd total makes this throw on the last pass; the exception is printed and the
                // row keeps its one picture.
                handler.Add(recentsMain.getPictures().get(++i));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Applied after the try regardless of its outcome, so every row ends up typed DOUBLE.
            handler.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(handler);
        }

        // The adapter receives the rows, the recents endpoint and the current page number.
        adapter.setData(data, Constants.MAIN_PATH + "recents/get_recents", pageStart);

        // A shallow clone: clearing data later does not touch AppController's list, but both hold
        // the same row objects.
        AppController.getInstance().setImagesHandler((ArrayList<CategoryViewHandler>) data.clone());
    }

    public void getData(final int pageNo) {
        // While progress is visible, the adapter's load callback sends nothing, since it checks
        // for GONE.
        showProgress();
        isLoading = true;
        String url = Constants.MAIN_PATH + "recents/get_recents";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {

                    ObjectMapper mapper = new ObjectMapper();
                    // Unknown JSON fields are tolerated instead of failing the parse.
                    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    // Only the first reply is kept as the model; later replies add their pictures
                    // to it.
                    if (recentsMain == null)
                        recentsMain = mapper.readValue(response, Pictures.class);
                    else {
                        Pictures temp = mapper.readValue(response, Pictures.class);
                        recentsMain.getPictures().addAll(temp.getPictures());
                    }

                    setAdapterData();
                    // Not reached if parsing throws, so the next request repeats this page.
                    pageStart++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Placed after the try so a failed parse still clears loading and hides progress;
                // the Completed event is sent either way.
                isLoading = false;
                hideProgress();

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ListLoad")
                        .setAction("Recent")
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

                // Shows a server message when a connection is reported, and a connection message
                // otherwise.
                String errorMsg = Utils.isInternetAvaliable(MainViewActivity.getInstance()) ? "The server encountered a temporary error. Please retry after sometime." : "Check your connection and try again.";

                // The indefinite snackbar's Retry calls getData with pageStart, which still names
                // the page that failed.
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
                        .setAction("Recent")
                        .setLabel("Error")
                        .build());

                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("ERROR")
                        .setAction("Recent")
                        .setLabel(error.getMessage())
                        .build());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The key hash from Utils goes with every request as a Hashkey header.
                headers.put("Hashkey", Utils.getKeyHash(MainViewActivity.getInstance()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The form value comes from the captured pageNo argument, not from the field.
                params.put("PageNo", String.valueOf(pageNo));
                return params;
            }
        };

        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * The list returned is live and is refilled by each setAdapterData.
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

        // Progress appears on creation only when nothing has been fetched yet.
        if (recentsMain == null)
            showProgress();

        adapter = new AllRecentImageAdapter(getActivity(), AllRecentImageAdapter.TYPE.RECENT) {
            @Override
            public void load() {
                // Loads more only while the count suggests full pages of 20 and progress is
                // hidden. With pageStart 2, one page is loaded, so 20 or more pictures are needed.
                // A first page of 12 gives 20 > 12, and no further page is requested. It uses
                // recentsMain, so the first page must already be loaded.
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

        // Rebuilds rows from pictures already held, without a request.
        if (recentsMain != null)
            setAdapterData();

    }

    void showProgress() {
        // llProgress is null until onViewCreated assigns it, hence the check in both helpers.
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
            // With no data, a visible tab triggers a fetch unless one is in flight; with data,
            // rows are rebuilt.
            if (recentsMain == null) {
                if (!isLoading)
                    getData(pageStart);
            } else {
                setAdapterData();
            }
        }
    }
}
