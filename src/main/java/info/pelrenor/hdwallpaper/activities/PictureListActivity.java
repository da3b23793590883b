package info.pelrenor.hdwallpaper.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;

import info.pelrenor.hdwallpaper.R;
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

/**
 * A screen of the pictures that one endpoint lists for one ID (a category or a tag), fetched 20 a
 * page and shown two per row. A tap opens the viewer, which pages on through the same list.
 */
public abstract class PictureListActivity extends BaseActivity {
    private static final String TAG = "PictureListActivityLog";

    /**
     * Package-visible so TagActivity can hand these rows out; rebuilt in place by setAdapterData.
     */
    ArrayList<CategoryViewHandler> data = new ArrayList<>();

    /**
     * Next page to ask for; raised only after a page parses, so a retry asks for the failed page.
     */
    private int pageStart = 1;

    private String url;
    private String id;
    /**
     * Null until the first page parses; later pages are appended to its list.
     */
    private Pictures images;
    private LinearLayout llProgress;
    private ListView listView;
    private TextView tvEmpty;

    /**
     * The list's adapter; its load() calls loadNextPage() when the list end is reached.
     */
    protected abstract ListAdapter createAdapter();

    /**
     * Hands the rows, the endpoint, the next page and the ID to the adapter.
     */
    protected abstract void setAdapterRows(ArrayList<CategoryViewHandler> rows, String url, int pageStart, String id);

    /**
     * Rebuilds the rows from every picture loaded so far, two per row (the last row may hold one).
     */
    private void setAdapterData() {
        data.clear();
        for (int i = 0; i < images.getPictures().size(); i++) {
            CategoryViewHandler obj = new CategoryViewHandler();
            obj.Add(images.getPictures().get(i));
            obj.setCatType(CategoryViewHandler.TYPE.SINGLE);
            try {
                // On an odd count the last get(++i) throws and that row keeps one picture.
                obj.Add(images.getPictures().get(++i));
            } catch (Exception e) {
                e.printStackTrace();
            }
            obj.setCatType(CategoryViewHandler.TYPE.DOUBLE);
            data.add(obj);
        }
        // pageStart is still the page just loaded here, as getData raises it only afterwards.
        setAdapterRows(data, url, pageStart, id);
    }

    /**
     * Posts the page number and ID; each page is appended to images and the rows rebuilt.
     */
    public void getData(final int pageNo) {
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            ObjectMapper om = new ObjectMapper();
                            om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            Pictures obj = om.readValue(response, Pictures.class);
                            if (images == null) {
                                images = obj;
                            } else {
                                List<Picture> list = images.getPictures();
                                list.addAll(obj.getPictures());
                                images.setPictures(list);
                            }
                            setAdapterData();
                            pageStart++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Progress is hidden even when parsing failed, otherwise loadNextPage
                        // would stay blocked.
                        hideProgress();
                        listView.setEmptyView(tvEmpty);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                hideProgress();
                String string = "Check your connection and try again.";
                // The message tells a missing connection from a server fault.
                if (Utils.isInternetAvaliable(PictureListActivity.this)) {
                    string = "The server encountered a temporary error. Please retry after sometime.";
                }
                Snackbar.make(listView, string, Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retries with pageStart, which is still the page that failed.
                        getData(pageStart);
                    }
                }).setActionTextColor(Color.RED).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Hashkey", Utils.getKeyHash(PictureListActivity.this));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // pageNo is fixed when the request is built; pages count from 1.
                params.put("PageNo", String.valueOf(pageNo));
                params.put("ID", id);
                return params;
            }
        };
        // Each page is fetched from the server, never from Volley's cache.
        strReq.setShouldCache(false);
        // The empty text is attached only after a reply, so it never shows while loading.
        listView.setEmptyView(null);
        tvEmpty.setVisibility(View.GONE);
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * llProgress visibility doubles as the busy flag that load() checks.
     */
    void hideProgress() {
        llProgress.setVisibility(View.GONE);
    }

    void showProgress() {
        llProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Next page only when the last one was full and nothing is loading.
     */
    protected void loadNextPage() {
        // Example: after two pages pageStart is 3, so a third is asked only when at least 40
        // pictures are loaded; a short second page of 15 leaves 35 and stops paging. Must not run
        // before the first page has parsed, since images is still null then.
        if ((pageStart - 1) * 20 <= images.getPictures().size() && llProgress.getVisibility() == View.GONE) {
            getData(pageStart);
        }
    }

    /**
     * Shows the list that endpoint gives for the ID in the idExtra extra, titled by the nameExtra
     * extra.
     */
    protected void onCreate(Bundle savedInstanceState, String endpoint, String idExtra, String nameExtra) {
        // Subclasses call this instead of super.onCreate; it runs BaseActivity's onCreate, which
        // creates the billing processor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        listView = findViewById(R.id.listView);
        tvEmpty = findViewById(R.id.tvEmpty);
        llProgress = findViewById(R.id.llProgress);
        initBackToolbar((Toolbar) findViewById(R.id.toolbar));

        // endpoint has no leading slash, since MAIN_PATH already ends in one.
        url = Constants.MAIN_PATH + endpoint;
        id = getIntent().getStringExtra(idExtra);
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra(nameExtra));
        tvEmpty.setText("No pictures found.");
        // The adapter must exist before getData, as the reply hands rows to it.
        listView.setAdapter(createAdapter());
        getData(pageStart);
    }
}
