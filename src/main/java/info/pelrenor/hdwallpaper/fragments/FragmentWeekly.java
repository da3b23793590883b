/*
 * Shows a paged list of weekly pictures. Each page is fetched by a POST that carries a PageNo and
 * is parsed with Jackson into Pictures, then merged into recentsMain. setAdapterData then regroups
 * every picture held into two-per-row handlers for the list adapter and publishes a copy through
 * AppController. The first fetch starts when the tab becomes visible. Later pages are requested
 * from the adapter's load callback, which asks only while the progress view is hidden. pageStart
 * advances only after a response parses, so a failed page is retried with the same number from the
 * Snackbar action.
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

public class FragmentWeekly extends Fragment {

    /**
     * Holds the fragment created most recently, either by getInstance or by the framework through
     * onCreate, which overwrites it.
     */
    private static FragmentWeekly instance;
    private static final String TAG = "recentFragmentLog";

    /**
     * Next page number to request; it starts at 1 and rises by one only after a response has been
     * parsed and shown.
     */
    private int pageStart = 1;
    // Set while a page request is in flight, so showing the tab again sends no second one.
    private boolean isLoading;

    /**
     * Stays null until the first page parses; the null checks in setUserVisibleHint,
     * onActivityCreated and onResume use it to choose between fetching and rebuilding rows.
     */
    private Pictures recentsMain = null;
    /**
     * Row list the adapter shows; setAdapterData clears and refills it in place, and
     * getRecentItems hands out this same list.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<CategoryViewHandler>();

    private LinearLayout llProgress;
    private FrameLayout mWaveSwipeRefreshLayout;
    private ListView listView;

    private AllRecentImageAdapter adapter;


    public FragmentWeekly() {
    }

    /**
     * Creates the fragment through Fragment.instantiate, with MainViewActivity's instance as
     * context, only when none is held yet; later calls return the held one.
     */
    public static FragmentWeekly getInstance() {
        if (instance == null) {
            instance = (FragmentWeekly) FragmentWeekly.instantiate(MainViewActivity.getInstance(), FragmentWeekly.class.getName());
        }
        return instance;
    }

    private void setAdapterData(){
        data.clear();
        // Pictures are grouped two per row
        for (int i = 0; i < recentsMain.getPictures().size(); i++) {
            CategoryViewHandler parentViewHandler = new CategoryViewHandler();
            parentViewHandler.Add(recentsMain.getPictures().get(i));
            parentViewHandler.setCatType(CategoryViewHandler.TYPE.SINGLE);
            try {
                // The index is advanced inside the body to pull the row's second picture, so the
                // loop header's own increment then moves on to the next pair. Example: 5 pictures
                // give rows (0,1), (2,3) and (4); for the last row, get(5) throws, the exception
                // is printed and the row keeps one picture.
                i++;
                parentViewHandler.Add(recentsMain.getPictures().get(i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The type is set to DOUBLE after the try in each case, replacing SINGLE, so a
            // one-picture last row is also DOUBLE; FullImageViewWithPager checks secondImage for
            // null before adding it.
            parentViewHandler.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(parentViewHandler);

        }
        // The adapter gets the endpoint and the current page number along with the rows.
        adapter.setData(data,Constants.MAIN_PATH+"picture_detail/get_week_download",pageStart);
        // A shallow clone is published, so clearing data on the next rebuild leaves
        // AppController's list intact; FullImageViewWithPager flattens this list back into single
        // pictures.
        AppController.getInstance().setImagesHandler((ArrayList<CategoryViewHandler>) data.clone());
    }

    public void getData(final int pageNo) {
        // Progress is shown and isLoading is set before the request is queued; both listeners
        // clear them again.
        showProgress();
        isLoading = true;
        String tag_string_req = "string_req";
        String url = Constants.MAIN_PATH+"picture_detail/get_week_download";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                    // The first page becomes recentsMain itself; each later page's pictures are
                    // appended, so setAdapterData always regroups every picture held, not just the
                    // new page.
                    if(recentsMain==null){
                        recentsMain = mapper.readValue(response, Pictures.class);
                    } else {
                        Pictures main = mapper.readValue(response, Pictures.class);
                        recentsMain.getPictures().addAll(main.getPictures());
                    }
                    setAdapterData();
                    // Reached only when parsing succeeded, so a bad response leaves pageStart on
                    // the page that failed.
                    pageStart++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Hiding the progress view also lets the adapter's load callback ask again, since
                // it checks that the view is GONE.
                isLoading = false;
                hideProgress();
                AppController.getInstance().getDefaultTracker().send(new  HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Weekly").setLabel("Completed").build());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                isLoading = false;
                hideProgress();
                String message = "Check your connection and try again.";
                // The connection message is the default; when Utils reports the network as
                // available, the failure is put down to the server instead.
                if(Utils.isInternetAvaliable(MainViewActivity.getInstance())){
                    message = "The server encountered a temporary error. Please retry after sometime.";
                }
                Snackbar snackbar = Snackbar.make(mWaveSwipeRefreshLayout, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // pageStart was not advanced by the failure, so Retry asks for the
                                // same page again.
                                getData(pageStart);
                            }
                        }).setActionTextColor(Color.RED);

                snackbar.show();
                AppController.getInstance().getDefaultTracker().send(new  HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Weekly").setLabel("Error").build());
                AppController.getInstance().getDefaultTracker().send(new  HitBuilders.EventBuilder().setCategory("ERROR").setAction("Weekly").setLabel(error.getMessage()).build());
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Each request carries a Hashkey header computed by Utils from MainViewActivity's
                // instance.
                headers.put("Hashkey", Utils.getKeyHash(MainViewActivity.getInstance()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // PageNo is the number captured when getData was called, sent as a form parameter
                // of the POST.
                params.put("PageNo", String.valueOf(pageNo));
                return params;
            }

        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any instance getInstance stored, so getInstance returns the fragment the
        // framework actually created.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        mWaveSwipeRefreshLayout = view.findViewById(R.id.main_swipe);
        // showProgress and hideProgress check llProgress for null, so a fetch begun before these
        // views exist does not touch them.
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(recentsMain == null)
            showProgress();
        adapter = new AllRecentImageAdapter(getActivity(), AllRecentImageAdapter.TYPE.WEEKLY){
            @Override
            public void load(){
                // Asks for another page only while every page held is full and no fetch is showing
                // progress. Example: after two pages pageStart is 3, so the check is 40 <= size;
                // with 40 pictures page 3 is requested, but a short second page leaving 38 stops
                // paging.
                if((pageStart-1) * 20 <=(recentsMain.getPictures().size())) {
                    if(llProgress!=null&&llProgress.getVisibility()==View.GONE)
                        getData(pageStart);
                }
            }
        };
        listView.setAdapter(adapter);

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if(recentsMain==null) {
                // The first time the tab becomes visible it fetches, unless that fetch is still in
                // flight. After that it only rebuilds rows from the cached pictures.
                if (!isLoading) {
                    getData(pageStart);
                }
            } else {
                // Rebuilding also republishes this tab's rows to AppController, so the full image
                // viewer opened next sees them.
                setAdapterData();
            }

        }
    }

    /**
     * Progress visibility doubles as the gate read by the adapter's load callback.
     */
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

    public ArrayList<CategoryViewHandler> getRecentItems(){
        return data;
    }
    public Pictures getRecents(){
        return recentsMain;
    }

    @Override
    public void onResume() {
        // The screen name is set before the screen view hit is sent, so the hit is reported under
        // it.
        AppController.getInstance().getDefaultTracker().setScreenName("Image~" + getClass().getSimpleName());
        AppController.getInstance().getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
        // Rows are rebuilt on each resume once data exists; before the first page there is nothing
        // to regroup.
        if (recentsMain != null) {
            setAdapterData();
        }

    }
}
