/*
 * Shows pictures two per row and puts a native ad from the Facebook Audience Network into rows at
 * a fixed interval. getView binds each CategoryViewHandler row, picks the thumbnail size from the
 * row type and wires both cells to open FullImageViewWithPager at that row and slot. Ads are
 * requested in getView, kept per row position in adMap and drawn by showAd, which reads the shared
 * nativeAd field, so getView or the load callback always sets that field just before calling
 * showAd. setData supplies the rows plus the url and Id passed on to the viewer, and binding the
 * last row calls the abstract load() so a subclass can fetch more.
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
import info.pelrenor.hdwallpaper.constants.Constants;
import info.pelrenor.hdwallpaper.controller.AppController;
import info.pelrenor.hdwallpaper.imageviewer.FullImageViewWithPager;
import info.pelrenor.hdwallpaper.model.support.CategoryViewHandler;
import info.pelrenor.hdwallpaper.models.v2.Picture;
import info.pelrenor.hdwallpaper.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class AllEditorsImagesAdapter extends BaseAdapter {

    /**
     * Each entry is one row of one or two Picture objects; the same list is handed to
     * AppController when a cell is tapped.
     */
    private ArrayList<CategoryViewHandler> data = new ArrayList<>();
    private Context context;

    /**
     * Shared by every row: it holds whichever ad was last loaded or taken from the cache, and
     * showAd binds whatever it holds at the moment it runs.
     */
    private NativeAd nativeAd;
    private String adId = "YOUR_FB_NATIVE_PLACEMENT_ID";
    /**
     * Maps a row position to the ad that finished loading for it, so scrolling back to that row
     * shows the same ad without a new request.
     */
    private SparseArray<NativeAd> adMap;
    /**
     * Position of the ad row most recently requested or reused; getView starts a new request only
     * when the current ad row differs from it.
     */
    private int lastshow = 0;

    /**
     * Passed unchanged into every viewer intent; Id starts empty until setData runs.
     */
    private String url, Id = "";

    public AllEditorsImagesAdapter(Context context) {
        this.context = context;
        adId = "YOUR_FB_NATIVE_PLACEMENT_ID";
        adMap = new SparseArray<>();
    }


    /**
     * Binds the ad currently held in nativeAd into the given row, or hides the ad container when
     * there is none. getView sets the field to this row's ad before calling it.
     */
    private void showAd(View itemView) {
        NativeAdLayout nativeAdLayout = (NativeAdLayout) itemView.findViewById(R.id.flAdMain);
        LinearLayout adChoicesContainer = (LinearLayout) itemView.findViewById(R.id.adChoiceContainer);
        AdIconView nativeAdIcon = (AdIconView) itemView.findViewById(R.id.nativeAdIcon);
        TextView nativeAdTitle = (TextView) itemView.findViewById(R.id.nativeAdTitle);
        MediaView nativeAdMedia = (MediaView) itemView.findViewById(R.id.nativeAdMedia);
        TextView nativeAdSocialContext = (TextView) itemView.findViewById(R.id.nativeAdSocialContext);
        TextView nativeAdBody = (TextView) itemView.findViewById(R.id.nativeAdBody);
        Button nativeAdCallToAction = (Button) itemView.findViewById(R.id.nativeAdCallToAction);

        nativeAdCallToAction.setTypeface(AppController.bariolBold);

        if(nativeAd!=null){
            nativeAdCallToAction.setTypeface(AppController.bariolRegular);
            // Set the Text.
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdBody.setText(nativeAd.getAdBodyText());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

            // Clearing the container first keeps a single options view when the same row is bound
            // again.
            AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, nativeAdLayout);
            adOptionsView.setIconColor(Color.WHITE);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView,0);

            nativeAdLayout.setVisibility(View.VISIBLE);

            // These views become tappable for the ad; registering also ties the ad to
            // nativeAdLayout and nativeAdMedia.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdBody);
            clickableViews.add(nativeAdIcon);
            clickableViews.add(nativeAdSocialContext);
            clickableViews.add(nativeAdCallToAction);
            clickableViews.add(nativeAdTitle);
            nativeAd.registerViewForInteraction(nativeAdLayout,nativeAdMedia,nativeAdIcon,clickableViews);
            // This event is sent on every bind of a row that has an ad, including rebinds of a
            // cached ad.
            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Ads").setAction("FBAds").setLabel("Native").build());

        }else{
            // No ad is held (still loading, failed or never requested), so the ad block takes no
            // space in the row.
            nativeAdLayout.setVisibility(View.GONE);
        }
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
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, so the ad container starts visible again and each
        // branch below must decide whether to show or hide it.
        final View itemView = LayoutInflater.from(context).inflate(R.layout.item_image_double, null);

        DoubleViewHolder doubleViewHolder = new DoubleViewHolder();
        doubleViewHolder.ivImageOne = (SquareImageView) itemView.findViewById(R.id.ivImageOne);
        doubleViewHolder.ivImageTwo = (SquareImageView) itemView.findViewById(R.id.ivImageTwo);
        doubleViewHolder.tvCategoryNameOne = (TextView) itemView.findViewById(R.id.tvCategoryNameOne);
        doubleViewHolder.tvCategoryNameTwo = (TextView) itemView.findViewById(R.id.tvCategoryNameTwo);

        doubleViewHolder.tvCategoryNoItemOne = (TextView) itemView.findViewById(R.id.tvCategoryNoItemOne);
        doubleViewHolder.tvCategoryNoItemTwo = (TextView) itemView.findViewById(R.id.tvCategoryNoItemTwo);

        doubleViewHolder.llLine = (LinearLayout) itemView.findViewById(R.id.llLine);
        doubleViewHolder.rlImageTwo = (RelativeLayout) itemView.findViewById(R.id.rlImageTwo);
        doubleViewHolder.rlImageOne = (RelativeLayout) itemView.findViewById(R.id.rlImageOne);


        doubleViewHolder.llCountBG1 = (LinearLayout) itemView.findViewById(R.id.llCountBG1);
        doubleViewHolder.llCountBG2 = (LinearLayout) itemView.findViewById(R.id.llCountBG2);


        final CategoryViewHandler handler = data.get(position);

        // SINGLE rows load the small thumbnail scaled to 512x512, while every other row type loads
        // the 360 thumbnail scaled to 360x360.
        if (handler.getCatType() == CategoryViewHandler.TYPE.SINGLE) {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH+"application/upload/picture/thumb_small/"+((Picture) handler.firstImage()).getImagePath()).resize(512, 512).into(doubleViewHolder.ivImageOne);
        } else {
            Picasso.with(context).load(Constants.IMAGE_MAIN_PATH+"application/upload/picture/thumb_360/"+((Picture) handler.firstImage()).getImagePath()).resize(360, 360).into(doubleViewHolder.ivImageOne);
        }
        // If the second picture cannot be read or cast, that cell becomes INVISIBLE and keeps its
        // space; rows that are not DOUBLE drop the divider and second cell entirely.
        if (handler.getCatType() == CategoryViewHandler.TYPE.DOUBLE) {
            try {
                doubleViewHolder.tvCategoryNoItemTwo.setText(((Picture) handler.secondImage()).getTotalDownloads());
                Picasso.with(context).load(Constants.IMAGE_MAIN_PATH+"application/upload/picture/thumb_360/"+((Picture) handler.secondImage()).getImagePath()).resize(360, 360).into(doubleViewHolder.ivImageTwo);
            } catch (Exception e) {
                e.printStackTrace();
                doubleViewHolder.rlImageTwo.setVisibility(View.INVISIBLE);
            }

        } else {
            doubleViewHolder.llLine.setVisibility(View.GONE);
            doubleViewHolder.rlImageTwo.setVisibility(View.GONE);
        }


        // The first cell shows its picture's download total; the count backgrounds are hidden
        // further down.
        doubleViewHolder.tvCategoryNoItemOne.setText(((Picture) handler.firstImage()).getTotalDownloads());

        doubleViewHolder.rlImageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Before the viewer opens, the shared image handler is set to this adapter's own
                // rows (FragmentEditors' or CategoryActivity's) so the viewer pages through the same
                // items. POSITION is the row index and ISFIRST picks the slot within the row.
                AppController.getInstance().setImagesHandler(data);

                Intent intent = new Intent(context, FullImageViewWithPager.class);
                intent.putExtra(FullImageViewWithPager.POSITION, position);
                intent.putExtra(FullImageViewWithPager.ISFIRST, true);
                intent.putExtra(FullImageViewWithPager.URL, url);
                intent.putExtra(FullImageViewWithPager.ITEM_TYPE, "category");
                intent.putExtra(FullImageViewWithPager.TAG_CATEGORY_ID, Id);

                context.startActivity(intent);
            }
        });

        // Same hand-off as the first cell, but ISFIRST is false so the viewer opens on the second
        // picture of this row.
        doubleViewHolder.rlImageTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getInstance().setImagesHandler(data);

                Intent intent = new Intent(context, FullImageViewWithPager.class);
                intent.putExtra(FullImageViewWithPager.POSITION, position);
                intent.putExtra(FullImageViewWithPager.ISFIRST, false);
                intent.putExtra(FullImageViewWithPager.URL, url);
                intent.putExtra(FullImageViewWithPager.ITEM_TYPE, "category");
                intent.putExtra(FullImageViewWithPager.TAG_CATEGORY_ID, Id);

                context.startActivity(intent);
            }
        });

        // Ads show only while ads have not been removed and native ads are switched on; otherwise
        // the ad block is hidden in this row.
        if (!AppController.isRemovedAd && AppController.getInstance().isNativeAd){
            // With nativeAdCount 4, rows 4, 8, 12 and so on carry an ad and row 0 never does;
            // nativeAdCount must not be zero or the modulo throws.
            if (position > 0 && position % AppController.getInstance().nativeAdCount == 0) {
                // Reuse the ad already cached for this position, if any
                if (adMap.size() > 0 && adMap.indexOfKey(position) >= 0) {
                    lastshow = position;
                }
                // Trace with nativeAdCount 4: row 4 first bind has no cache and lastshow 0, so a
                // request starts and lastshow becomes 4; row 8 then starts its own request.
                // Scrolling back to row 4 finds it in adMap, sets lastshow to 4 and shows the
                // cached ad; had row 4's load failed, lastshow 8 differs and a new request starts.
                if(lastshow != position) {
                    nativeAd = new NativeAd(context, adId);
                    nativeAd.setAdListener(new NativeAdListener() {
                        @Override
                        public void onMediaDownloaded(Ad ad) {

                        }

                        @Override
                        public void onError(Ad ad, AdError error) {
                            // The callback hides the container in the row view captured when the
                            // request began.
                            itemView.findViewById(R.id.flAdMain).setVisibility(View.GONE);
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // The loaded ad is stored in the shared field before showAd runs,
                            // because showAd reads nativeAd rather than this parameter.
                            nativeAd = (NativeAd) ad;
                            adMap.put(position, nativeAd);
                            showAd(itemView);

                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            AppController.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Ads").setAction("FBAds").setLabel("Native Recent Click").build());
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                    nativeAd.loadAd();
                    // Recording the position right after starting the request means a rebind of
                    // the same row takes the cache branch instead of sending a second request.
                    lastshow = position;
                }else{
                    // Reached for a cached ad, or when the same row is rebound; the ad cached for
                    // this row is shown, none while its load is pending or failed.
                    nativeAd = adMap.get(position);
                    showAd(itemView);
                }

            } else {
                itemView.findViewById(R.id.flAdMain).setVisibility(View.GONE);
            }
        }else{
            itemView.findViewById(R.id.flAdMain).setVisibility(View.GONE);
        }

        // Both count backgrounds are hidden for every row, after the counts were set above.
        doubleViewHolder.llCountBG2.setVisibility(View.GONE);
        doubleViewHolder.llCountBG1.setVisibility(View.GONE);

        // Binding the last row, for example position 9 of 10, calls load(); it can fire again on
        // later binds before new rows arrive.
        if (position >= (getCount() - 1)) {
            load();
        }

        return itemView;
    }

    /**
     * The list is kept as given, not copied, and url and Id are kept for the viewer intents built
     * when a cell is tapped.
     */
    public void setData(ArrayList<CategoryViewHandler> data, String url, int count, String Id) {
        this.data = data;
        this.url = url;
        this.Id = Id;
        this.notifyDataSetChanged();
    }



    /**
     * Called from getView when the last row is bound, so subclasses can fetch the next rows.
     */
    public abstract void load();

    /**
     * Holds the views of a single row only during one getView call and is not stored on the row.
     */
    private class DoubleViewHolder {
        SquareImageView ivImageOne, ivImageTwo;
        TextView tvCategoryNameOne, tvCategoryNoItemOne, tvCategoryNameTwo, tvCategoryNoItemTwo;
        LinearLayout llLine, llCountBG1, llCountBG2;
        RelativeLayout rlImageOne, rlImageTwo;
    }

}
