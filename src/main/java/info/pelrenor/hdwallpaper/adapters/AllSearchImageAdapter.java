/*
 * Feeds a list view with rows of one or two search-result thumbnails, and shows a native ad frame
 * on every Nth row. setData swaps in the row list, URL and keyword. getView inflates a row, loads
 * its thumbnails with Picasso and wires each cell to open the full-screen pager. It also decides
 * whether the row's ad frame is requested, reused from cache or hidden. Loaded ads are cached by
 * row position in adMap; lastshow and the shared nativeAd field steer each ad row between a new
 * request and the cached branch, and showAd binds whatever nativeAd holds. Drawing the last row
 * calls the abstract load.
 */
package info.pelrenor.hdwallpaper.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import info.pelrenor.hdwallpaper.R;
import info.pelrenor.hdwallpaper.activities.SearchActivity;
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply only load(); row drawing, click handling and ad handling all live here.
 */
public abstract class AllSearchImageAdapter extends BaseAdapter {

    /**
     * Rows to draw. Each entry holds one or two Picture objects and a SINGLE or DOUBLE type;
     * setData replaces the whole list at once.
     */
    private ArrayList<CategoryViewHandler> data;

    private Context context;
    /**
     * Passed unchanged to the viewer as the URL extra on each click; null until setData runs.
     */
    private String url;
    /**
     * Ad row handled most recently. It starts at 0, which never equals an ad row because those
     * need position > 0, so the first ad row drawn always starts a request.
     */
    private int lastshow = 0;
    /**
     * Ad that showAd binds, shared by all rows: a load callback or a cache lookup overwrites it
     * just before showAd reads it.
     */
    private NativeAd nativeAd;
    /**
     * Loaded ads keyed by row position. An entry is written only in onAdLoaded, so a pending or
     * failed request leaves no key.
     */
    private SparseArray<NativeAd> adMap;
    private String adId;
    private String keyword;

    public AllSearchImageAdapter(Context context) {
        data = new ArrayList<CategoryViewHandler>();
        this.context = context;
        adId = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";
        adMap = new SparseArray<>();
        // Starting empty means a click before setData sends an empty string rather than null.
        keyword="";
    }


    /**
     * Replaces the whole list and redraws. keyword is kept and sent to the viewer as
     * TAG_CATEGORY_ID. The type argument is not stored.
     */
    public void setData(ArrayList<CategoryViewHandler> data, String url, int type, String keyword) {
        // The caller's list object itself is kept, not copied; getCount and getView read it
        // directly.
        this.data = data;
        this.url = url;
        this.keyword = keyword;

        // Makes the list view query getCount and getView again for the new rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();

    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row index doubles as the id, so an id names a position, not a particular picture,
        // across setData calls.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final View finalV;

        // Each call inflates a new row. The layout holds both picture cells and the ad frame, and
        // the ad logic below sets the frame's visibility.
        finalV = LayoutInflater.from(context).inflate(R.layout.item_image_double, null);

        DoubleViewHolder holder = new DoubleViewHolder();

        holder.ivImageOne = (SquareImageView) finalV.findViewById(R.id.ivImageOne);
        holder.ivImageTwo = (SquareImageView) finalV.findViewById(R.id.ivImageTwo);

        holder.tvCategoryNameOne = (TextView) finalV.findViewById(R.id.tvCategoryNameOne);
        holder.tvCategoryNameTwo = (TextView) finalV.findViewById(R.id.tvCategoryNameTwo);
        holder.tvCategoryNoItemOne = (TextView) finalV.findViewById(R.id.tvCategoryNoItemOne);
        holder.tvCategoryNoItemTwo = (TextView) finalV.findViewById(R.id.tvCategoryNoItemTwo);

        holder.llLine = (LinearLayout) finalV.findViewById(R.id.llLine);
        holder.rlImageTwo = (RelativeLayout) finalV.findViewById(R.id.rlImageTwo);
        holder.rlImageOne = (RelativeLayout) finalV.findViewById(R.id.rlImageOne);

        holder.llCountBG1 = (LinearLayout) finalV.findViewById(R.id.llCountBG1);
        holder.llCountBG2 = (LinearLayout) finalV.findViewById(R.id.llCountBG2);



        // Each handler describes one row, so position is a row index, not a picture index.
        CategoryViewHandler handler = data.get(position);

        // SINGLE rows load the small thumbnail resized to 512x512; any other type loads the 360
        // thumbnail at 360x360.
        if(handler.getCatType()== CategoryViewHandler.TYPE.SINGLE) {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_small/" + ((Picture) handler.firstImage()).getImagePath()).resize(512, 512).into(holder.ivImageOne);
        }else {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_360/" + ((Picture) handler.firstImage()).getImagePath()).resize(360, 360).into(holder.ivImageOne);
        }
        // The first picture's download count fills the first counter for every row type.
        holder.tvCategoryNoItemOne.setText(((Picture) handler.firstImage()).getTotalDownloads());


        // Only DOUBLE rows fill a second cell. Any other type sets the divider and second cell to
        // GONE, taking them out of the layout.
        if (handler.getCatType() == CategoryViewHandler.TYPE.DOUBLE) {

            // If reading or loading the second picture throws (for example a null second image or
            // a failed cast), the trace is printed and the second cell becomes INVISIBLE. That
            // hides it but keeps its space, unlike the GONE used for other row types.
            try {
                holder.tvCategoryNoItemTwo.setText(((Picture) handler.secondImage()).getTotalDownloads());
                Picasso.with(context).load(Constants.IMAGE_MAIN_PATH + "application/upload/picture/thumb_360/" + ((Picture) handler.secondImage()).getImagePath()).resize(360, 360).into(holder.ivImageTwo);
            }catch (Exception e){
                e.printStackTrace();
                holder.rlImageTwo.setVisibility(View.INVISIBLE);
            }

        }else {
            holder.llLine.setVisibility(View.GONE);
            holder.rlImageTwo.setVisibility(View.GONE);
        }

        // Both cells send the same row position; ISFIRST tells which picture was tapped. Tapping
        // the right cell of row 3, for example, sends POSITION 3 and ISFIRST false.
        holder.rlImageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The search activity's current rows are handed to AppController before the
                // activity starts. The intent itself carries only the position, flag, URL, item
                // type and keyword.
                AppController.getInstance().setImagesHandler(SearchActivity.getInstance().getTagItems());

                Intent intent = new Intent(context, FullImageViewWithPager.class);
                intent.putExtra(FullImageViewWithPager.POSITION, position);
                intent.putExtra(FullImageViewWithPager.ISFIRST, true);
                intent.putExtra(FullImageViewWithPager.URL, url);
                // "keyword" marks the launch as coming from search; the tag adapter sends "tag" in
                // the same extra.
                intent.putExtra(FullImageViewWithPager.ITEM_TYPE, "keyword");
                intent.putExtra(FullImageViewWithPager.TAG_CATEGORY_ID, keyword);
                context.startActivity(intent);
            }
        });

        holder.rlImageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppController.getInstance().setImagesHandler(SearchActivity.getInstance().getTagItems());

                Intent intent = new Intent(context, FullImageViewWithPager.class);
                intent.putExtra(FullImageViewWithPager.POSITION, position);
                intent.putExtra(FullImageViewWithPager.ISFIRST, false);
                intent.putExtra(FullImageViewWithPager.URL, url);
                intent.putExtra(FullImageViewWithPager.ITEM_TYPE, "keyword");
                intent.putExtra(FullImageViewWithPager.TAG_CATEGORY_ID, keyword);
                context.startActivity(intent);
            }
        });


        // Ads need both conditions: not removed, and native ads enabled. Otherwise the frame is
        // hidden.
        if (!AppController.isRemovedAd && AppController.getInstance().isNativeAd) {
            // Ad rows are the positive multiples of nativeAdCount. With nativeAdCount 5, rows 5,
            // 10 and 15 get an ad slot and row 0 never does.
            if (position > 0 && position%AppController.getInstance().nativeAdCount==0){
                // A row with a cached ad is marked as last handled, which routes it to the cached
                // branch instead of a new request. For example, after row 5 has loaded and row 10
                // is drawn, lastshow is 10; scrolling back to row 5 finds key 5, sets lastshow to
                // 5 and reuses the cached ad.
                if(adMap.size()>0 && adMap.indexOfKey(position)>=0){
                    lastshow=position;
                }
                // A new ad is made only when this row is not the last one handled. lastshow is set
                // right after, so redrawing the same row goes to showAd with the ad cached for it,
                // none while its load is pending or failed, and does not start another request.
                if(lastshow!=position) {
                    nativeAd = new NativeAd(context, adId);
                    // The callbacks capture this call's finalV and position, so a result is bound
                    // into the row view that made the request and cached under that row.
                    nativeAd.setAdListener(new NativeAdListener() {
                        @Override
                        public void onMediaDownloaded(Ad ad) {

                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            // Hides the ad frame of the row view that made the failed request.
                            finalV.findViewById(R.id.flAdMain).setVisibility(
                                    View.GONE);
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {

                            // The field is assigned first because showAd reads nativeAd, not an
                            // argument.
                            nativeAd = (NativeAd) ad;
                            adMap.put(position, nativeAd);
                            showAd(finalV);
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            // Sends an ad-click event to the default analytics tracker.
                            AppController.getInstance().getDefaultTracker()
                                    .send(new HitBuilders.EventBuilder()
                                            .setCategory("Ads")
                                            .setAction("FBAds")
                                            .setLabel("Native Recent Click")
                                            .build());
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                    // loadAd returns before any ad arrives; the result comes later through the
                    // listener set above.
                    nativeAd.loadAd();
                    lastshow=position;
                }else{
                    // SparseArray.get gives null for a missing key, and showAd treats null as no
                    // ad and hides the frame.
                    nativeAd = adMap.get(position);
                    showAd(finalV);
                }

            }else{
                finalV.findViewById(R.id.flAdMain).setVisibility(
                        View.GONE);
            }

        }else{
            finalV.findViewById(R.id.flAdMain).setVisibility(
                    View.GONE);
        }
        // Drawing the last row, or any index past it, calls load. With 20 rows, drawing row 19
        // calls it, and so does each redraw of row 19.
        if(position>=getCount()-1){
            load();
        }
        return finalV;
    }


    /**
     * Hook the subclass fills in; getView calls it whenever the last row is drawn.
     */
    public abstract void load();
    /**
     * Bundles the view lookups made for a single getView call.
     */
    private class DoubleViewHolder {

        RelativeLayout rlImageOne;
        LinearLayout llLine;
        RelativeLayout rlImageTwo;
        SquareImageView ivImageOne;
        SquareImageView ivImageTwo;
        TextView tvCategoryNameOne;
        TextView tvCategoryNameTwo;
        TextView tvCategoryNoItemOne;
        TextView tvCategoryNoItemTwo;
        LinearLayout llCountBG1;
        LinearLayout llCountBG2;
    }

    /**
     * Binds the shared nativeAd into the ad frame inside finalV, or hides the frame when nativeAd
     * is null.
     */
    private void showAd(View finalV) {
        final NativeAdLayout flAdMain = (NativeAdLayout) finalV.findViewById(R.id.flAdMain);

        LinearLayout adChoicesContainer = (LinearLayout) finalV.findViewById(R.id.adChoiceContainer);

        AdIconView nativeAdIcon = (AdIconView) finalV.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) finalV.findViewById(R.id.nativeAdTitle);
        MediaView nativeAdMedia = (MediaView) finalV.findViewById(R.id.nativeAdMedia);
        TextView nativeAdSocialContext = (TextView) finalV.findViewById(R.id.nativeAdSocialContext);
        TextView nativeAdBody = (TextView) finalV.findViewById(R.id.nativeAdBody);
        Button nativeAdCallToAction = (Button) finalV.findViewById(R.id.nativeAdCallToAction);

        // This bold face is replaced by the regular face whenever an ad is bound below.
        nativeAdCallToAction.setTypeface(AppController.bariolBold);

        if (nativeAd != null) {
            nativeAdCallToAction.setTypeface(AppController.bariolRegular);
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdBody.setText(nativeAd.getAdBodyText());

            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            // The options view is tied to this ad and frame. Clearing the container first leaves
            // exactly one options view in it.
            AdOptionsView adChoicesView = new AdOptionsView(context, nativeAd, flAdMain);
            adChoicesView.setIconColor(Color.WHITE);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adChoicesView, 0);


            flAdMain.setVisibility(
                    View.VISIBLE);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdBody);
            clickableViews.add(nativeAdIcon);
            clickableViews.add(nativeAdSocialContext);
            clickableViews.add(nativeAdCallToAction);
            clickableViews.add(nativeAdTitle);
            // Taps on the body, icon, social context, button and title are routed to the ad, with
            // nativeAdMedia as its media view.
            nativeAd.registerViewForInteraction(flAdMain, nativeAdMedia, nativeAdIcon, clickableViews);

            // A "Native" event is sent on each bind, including when a cached ad is bound again on
            // redraw.
            AppController.getInstance().getDefaultTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("Ads")
                            .setAction("FBAds")
                            .setLabel("Native")
                            .build());
        }else{
            flAdMain.setVisibility(
                    View.GONE);
        }
    }

}
