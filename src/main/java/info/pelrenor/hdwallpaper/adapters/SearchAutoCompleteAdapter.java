/*
 * Supplies the search box's suggestions. The widget's filter calls performFiltering on the filter
 * thread, which asks the server for tags matching the typed text. publishResults then swaps the
 * result into resultList and notifies the list. getView and convertResultToString both show a tag
 * by its text, so the dropdown row matches the text placed in the box when it is picked.
 * stopLoading only touches the host screen's spinner and leaves the list alone.
 */
package info.pelrenor.hdwallpaper.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.models.v2.Tag;
import info.pelrenor.hdwallpaper.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Suggestions of the search box: the tags whose text matches what was typed, asked from the
 * server on the filter thread and shown by their text.
 */
public class SearchAutoCompleteAdapter extends BaseAdapter implements Filterable {

    /**
     * Used to inflate rows and build the key-hash header, and, when it is an Activity, to let
     * stopLoading find the spinner.
     */
    private Context context;
    /**
     * Replaced, never edited, in publishResults; it starts empty, so getCount is 0 before the
     * first answer.
     */
    private List<Tag> resultList = new ArrayList<Tag>();

    public SearchAutoCompleteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Tag getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of simple_dropdown_item_1line is a TextView, which the cast below relies
            // on.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getTag());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at 0, so publishResults empties the list.
                if (constraint != null) {
                    List<Tag> tags = findTags(constraint.toString());
                    filterResults.values = tags;
                    // publishResults uses count to choose between showing the tags and clearing
                    // them.
                    filterResults.count = tags.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero tags, including a failed request that findTags turns into an empty list,
                // take the else branch: the list is emptied and the data set is invalidated rather
                // than changed.
                if (results != null && results.count > 0) {
                    resultList = (List<Tag>) results.values;
                    notifyDataSetChanged();
                } else {
                    resultList = new ArrayList<Tag>();
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This text is what goes into the box when a suggestion is picked.
                return ((Tag) resultValue).getTag();
            }
        };
    }

    /**
     * Hides the screen's suggestion spinner, for when a search starts without waiting for them.
     */
    public void stopLoading() {
        if (context instanceof Activity) {
            // The spinner is looked up on each call, and a screen without one is skipped.
            View indicator = ((Activity) context).findViewById(R.id.pb_loading_indicator);
            if (indicator != null) {
                indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the filter thread and blocks until the server answers; any failure gives no tags.
     * The request is performed right here, not through the shared queue, whose answers come on the
     * main thread: where filtering runs on the main thread (Robolectric), waiting for them hung.
     */
    private List<Tag> findTags(final String keyword) {
        // The listeners are null because the request never goes through a queue that would call
        // them; the answer is read from performRequest below.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Constants.MAIN_PATH + "tag/autocomplete", null, null) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The same Hashkey header the list screens send.
                headers.put("Hashkey", Utils.getKeyHash(context));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The typed text is sent as the form field keyword.
                params.put("keyword", keyword);
                return params;
            }
        };
        try {
            // The call is synchronous: BasicNetwork sends the request over HurlStack on this
            // thread and throws on failure, which lands in the catch below.
            NetworkResponse answer = new BasicNetwork(new HurlStack()).performRequest(strReq);
            // The body is decoded with the charset from the response headers, falling back to
            // Volley's default when none is given.
            String response = new String(answer.data, HttpHeaderParser.parseCharset(answer.headers));
            ObjectMapper om = new ObjectMapper();
            om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // The answer must be a JSON array of tags; anything else throws and yields an empty
            // list.
            return om.readValue(response, new TypeReference<List<Tag>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Tag>();
        }
    }
}
