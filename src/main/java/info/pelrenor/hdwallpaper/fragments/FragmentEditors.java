/*
 * Shows a paged list of pictures from one fixed category, two pictures per list row. getData posts
 * the page number and categoryId with a hash header; the response listener parses Pictures,
 * appends them to earlier pages, rebuilds the rows with setAdapterData and advances pageStart.
 * Each rebuild hands the rows to the adapter and a copy to the app controller. The adapter's load
 * callback requests further pages while the progress view is hidden, and becoming visible or
 * resuming either starts the first request or re-shows loaded pictures.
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
import info.pelrenor.hdwallpaper.adapters.AllEditorsImagesAdapter;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.models.v2.Pictures;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentEditors extends Fragment {

    private static final String TAG = "editorsFragmentLog";
    private AllEditorsImagesAdapter adapter;
    /**
     * Returned by getCategoryItems; setAdapterData clears and refills this same list, so callers
     * holding it see every rebuild.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<>();
    /**
     * Replaced in onCreate, so it names the latest created fragment; getInstance constructs one
     * only when none exists.
     */
    private static FragmentEditors instance;
    /**
     * Next page number, starting at 1 and advanced only after a page parses, so a failed page is
     * requested again.
     */
    private int pageStart = 1;
    // Set while a page request is in flight, so showing the tab again sends no second one.
    private boolean isLoading;

    public static FragmentEditors getInstance() {
        if (instance == null) {
            instance = new FragmentEditors();
        }
        return instance;
    }

    private ListView listView;
    private FrameLayout mWaveSwipeRefreshLayout;

    /**
     * Null until the first page parses; the callbacks treat null as nothing loaded.
     */
    private Pictures images;
    /**
     * Category id sent as the ID parameter and passed to the adapter with every rebuild.
     */
    private int categoryId = 63;

    public ArrayList<CategoryViewHandler> getCategoryItems() {
        return data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, null);
        return rootView;
    }

    private void setAdapterData() {
        // Rows are rebuilt from all loaded pictures each time, so repeated calls never duplicate
        // rows.
        data.clear();
        // Pictures are grouped in pairs, one pair per row.
        for (int i = 0; i < images.getPictures().size(); i++) {
            CategoryViewHandler item = new CategoryViewHandler();
            item.Add(images.getPictures().get(i));
            item.setCatType(CategoryViewHandler.TYPE.SINGLE);
            // With an odd count the final get throws, is caught, and the last row keeps one
            // picture; seven pictures give three pairs and a row holding picture 6.
            try {
                item.Add(images.getPictures().get(++i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            item.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(item);
        }
        // The adapter also gets the endpoint, the next page number and the category id as text.
        adapter.setData(data, Constants.MAIN_PATH + "category/get_category", pageStart, String.valueOf(categoryId));
        // A shallow copy goes to the app controller, so clearing data on the next rebuild leaves
        // its list intact.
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
     * Sends one page request whose result arrives later through the listeners; progress stays
     * visible and isLoading set until one of them runs.
     */
    public void getData(int pageNo) {
        String url = Constants.MAIN_PATH + "category/get_category";
        showProgress();
        isLoading = true;
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Properties absent from Pictures are ignored rather than failing the parse.
                    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    // Reading the response
                    Pictures tempData = objectMapper.readValue(response, Pictures.class);
                    if (images == null) {
                        images = tempData;
                    } else {
                        // Later pages are appended to the existing list in arrival order, and the
                        // same list is set back on the model.
                        List<Picture> picturesList = images.getPictures();
                        picturesList.addAll(tempData.getPictures());
                        images.setPictures(picturesList);
                    }
                    setAdapterData();
                    // Skipped when parsing throws, so the failed page number is the one requested
                    // next.
                    pageStart++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached even after a parse failure, so the progress gate reopens and a completed
                // event is logged.
                isLoading = false;
                hideProgress();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Editors Pick").setLabel("Completed").build());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                isLoading = false;
                hideProgress();
                String errorMessage = "Check your connection and try again.";
                // With a connection the error is put on the server; without one the user is asked
                // to check it.
                if (Utils.isInternetAvaliable(MainViewActivity.getInstance())) {
                    errorMessage = "The server encountered a temporary error. Please retry after sometime.";
                }

                // The indefinite Snackbar stays until dismissed; Retry asks again for pageStart,
                // which a failure leaves unchanged.
                Snackbar.make(mWaveSwipeRefreshLayout, errorMessage,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getData(pageStart);
                            }
                        })
                        .setActionTextColor(Color.RED).show();
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ListLoad").setAction("Editors Pick").setLabel("Error").build());
                AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("ERROR").setAction("EditorsPick").setLabel(error.getMessage()).build());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The hash header is computed again for every request.
                String hashKey = Utils.getKeyHash(MainViewActivity.getInstance());
                headers.put("Hashkey", hashKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("PageNo", String.valueOf(pageNo));
                // Volley form-encodes both params, the page passed in and the fixed category id,
                // as the POST body.
                params.put("ID", String.valueOf(categoryId));
                return params;
            }
        };
        // Disables Volley's response cache so each page comes from the server.
        req.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(req, "string_req");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        mWaveSwipeRefreshLayout =
                (FrameLayout) view.findViewById(R.id.main_swipe);
        // This view's visibility is both the spinner and the gate load checks before paging.
        llProgress = (LinearLayout) view.findViewById(R.id.llProgress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner is shown before any data, which also holds load back until the first
        // response hides it.
        if (images == null) {
            showProgress();
        }
        adapter = new AllEditorsImagesAdapter(getActivity()) {
            @Override
            public void load() {
                // Paging continues only while every loaded page was full at 20 pictures; after
                // three pages pageStart is 4, so 60 pictures allow page 4 while 55 stop it.
                if ((pageStart - 1) * 20 <= images.getPictures().size()) {
                    // A visible spinner means a request is already in flight; a null view blocks
                    // paging as well.
                    if (llProgress != null && llProgress.getVisibility() == View.GONE) {
                        getData(pageStart);
                    }
                }
            }
        };
        listView.setAdapter(adapter);
    }

    private LinearLayout llProgress;

    public Pictures getImages() {
        return images;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this object as the static instance that getInstance returns.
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
            if(images == null) {
                if (!isLoading) {
                    getData(pageStart);
                }
            }else{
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
        if (images != null) {
            setAdapterData();
        }
    }
}
